/*
 * Builds a multipart/form-data body from text fields and one file and POSTs it to the game's
 * server. launch runs upload on a new thread. upload assembles the whole body in memory and writes
 * it in 10-byte chunks, reporting percent progress to the ImageLoadCallback. It reads the reply
 * into mResult and always ends by passing the status code and bytes to the HttpCallback. The base
 * URL comes from BriraRaInternal, so the SDK must be initialised before upload runs.
 */
package com.brirara.internal.control;

import android.util.Log;

import com.brirara.internal.BriraRaInternal;
import com.brirara.internal.request.OrderedArgList;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.apache.http.NameValuePair;

/**
 * Sends text fields plus one file as multipart/form-data over HttpURLConnection, reporting percent
 * progress while writing.
 */
public  class ProgressFileUploadRequest {
	private String       	path;
	private OrderedArgList arglist;
	private String 				   filepath;
	private HttpCallback hc;
	private String 				    filename;
	private byte[] 					 mResult = new byte[0];
	private URL                     mURL;
	protected HttpURLConnection     mConnecting;
	private int                     mResponseCode;
	/**
	 * Public, so a caller can set another base before launch; url() then keeps that value.
	 */
	public String					 sBaseServerURL;
	private Uploadimg.ImageLoadCallback imageLoadCallback;
	public ProgressFileUploadRequest(OrderedArgList arglist,
			String path, String filename, String filepath, Method method,
			HttpCallback hc,
			Uploadimg.ImageLoadCallback imageLoadCallback) {
		this.path = path;
		this.filepath = filepath;
		this.hc = hc;
		this.arglist = arglist;
		this.filename = filename;
		this.imageLoadCallback = imageLoadCallback;
	}
	private String path() {
		return this.path;
	}
	
	/**
	 * The server URL is fetched once and cached in sBaseServerURL; later calls only append the
	 * path.
	 */
	public String url() {
		if(sBaseServerURL == null){
			sBaseServerURL = BriraRaInternal.getInstance().getServerUrl() ;
		}
		return sBaseServerURL + path();
	}
	
	/**
	 * Runs upload on a new thread, so both callbacks fire off the calling thread.
	 */
	public void launch() {
		new Thread(new Runnable(){
					@Override
					public void run() {
						upload();
					}
				}).start();
	}
	
	/**
	 * Reads the file into a buffer sized by available(); an empty or unreadable file yields an
	 * empty array.
	 */
	public byte[] getFileData(){
		File file = null;
		FileInputStream fis = null;
		try
		{
			file = new File(filepath);
			fis = new FileInputStream(file);
			// A file whose available() is 0, or one that cannot be opened, yields the empty array.
			// One read call then fills the buffer sized by available().
			if(fis.available()>0){
				byte[] data = new byte[fis.available()];
				fis.read(data);
				return data;
			}
		}catch (Exception e)
		{
			Log.e("getFileData", e.getMessage());
		}finally
		{
			try
			{
				if (fis != null)
					fis.close();
				fis = null;
			} catch (Exception e)
			{
			}
			if (file != null)
				file = null;
		}
		return new byte[0];
	}
	
	/**
	 * END_DATA must stay CRLF, "--", BOUNDARY, "--", CRLF, so change both constants together.
	 */
	private static final String BOUNDARY = "---------------------------7d4a6d158c9";
	private static final byte[] END_DATA = "\r\n-----------------------------7d4a6d158c9--\r\n".getBytes();   
	 /**
	  * Synchronized so one instance never runs two uploads at once over the shared mURL,
	  * mConnecting and mResult fields.
	  */
	 public synchronized void upload() {
		 try {
			mURL = new URL(url());
			mConnecting = (HttpURLConnection) mURL.openConnection();
			mConnecting.setRequestMethod("POST");
            mConnecting.setDoOutput(true);
            mConnecting.setDoInput(true);
            StringBuffer sb = new StringBuffer();
            if (arglist != null) {
				// Each text field becomes its own part: a boundary line, a Content-Disposition
				// header with the name only, a blank line, the value and CRLF. getArgs() is
				// fetched again on every pass.
				for (int i = 0; i < arglist.getArgs().size(); i++) {
					NameValuePair nvp = arglist.getArgs().get(i);
					sb.append("--");  
		            sb.append(BOUNDARY);  
		            sb.append("\r\n");  
		            sb.append("Content-Disposition: form-data; name=");   			
		            sb.append("\"");
		            sb.append(nvp.getName());
		            sb.append("\"");  
		            sb.append("\r\n");  
		            sb.append("\r\n");  
		            sb.append(nvp.getValue());  
		            sb.append("\r\n");
				}
			}
			// The file part comes after all text fields, with the fixed field name uploaded_photo
			// and type image/jpg.
			sb.append("--");
            sb.append(BOUNDARY);  
            sb.append("\r\n");  
            sb.append("Content-Disposition: form-data; name=\"uploaded_photo\"; filename=\""+filename+"\""+"\r\n");
            sb.append("Content-Type: image/jpg\r\n\r\n");
			// String.getBytes uses the platform default charset for the headers and field values.
			byte[] data = sb.toString().getBytes();
			
			// A missing or empty file still sends the uploaded_photo part, just with no content
			// bytes.
			byte[] sendData = getFileData();
			int size = sendData.length;

            // The whole body is built in memory: header bytes, file bytes and END_DATA, which also
            // gives Content-Length.
            byte[] allData = new byte[data.length+size+END_DATA.length];
     		System.arraycopy(data, 0, allData, 0, data.length);
     		System.arraycopy(sendData, 0, allData, data.length, sendData.length);
     		System.arraycopy(END_DATA, 0, allData, data.length+sendData.length, END_DATA.length);

			mConnecting.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
	     	// Both headers must be set before getOutputStream opens the request body.
	     	mConnecting.setRequestProperty("Content-Length",String.valueOf(allData.length));

            OutputStream os = mConnecting.getOutputStream();
			try {
				int allDataLength = allData.length;
				int count = 0;
				
				// Write in small chunks to report upload progress
				while (count < allDataLength) {
					// Chunks are 10 bytes, the last one shorter; for a 25-byte body, progress
					// reports 40, 80 and 100.
					int t=10;
					if(count+10 > allDataLength){
						t = allDataLength - count;
					}
					os.write(allData, count, t);
					count += t;
					imageLoadCallback.Update(count*100/allDataLength);
				}
				os.flush();
			} finally
			{
				try
				{
					os.close();
				} catch (Exception e)
				{
				}
			}
			// getResponseCode blocks until the server answers and fills mResponseCode, which the
			// finally block reports.
			mResponseCode = mConnecting.getResponseCode();

			int len = mConnecting.getContentLength();
			// For codes of 400 and up, getInputStream throws and the outer catch takes it. hc then
			// gets the real code, with mResult still at its earlier value.
			InputStream is = mConnecting.getInputStream();
			// The buffer is sized by the reported Content-Length, and reading stops early if the
			// stream ends. Without a length (-1, e.g. chunked) it grows until the stream ends.
			mResult = new byte[len < 0 ? 4096 : len];

			try
			{
				// With Content-Length 10 and reads of 6 then 4 bytes, offset goes 0, 6, 10 and the
				// loop stops. If the stream ends after 6, the array keeps all 10 slots and the
				// last 4 stay zero. A length of 0 skips the loop and gives an empty result.
				int offset = 0;
				while (offset < mResult.length) {
					int n = is.read(mResult, offset, mResult.length - offset);
					if (n < 0) {
						break;
					}
					offset += n;
					if (len < 0 && offset == mResult.length) {
						mResult = Arrays.copyOf(mResult, offset * 2);
					}
				}
				// Without a length, a 5000-byte reply grows the buffer from 4096 to 8192, and this
				// copy trims it back to 5000.
				if (len < 0) {
					mResult = Arrays.copyOf(mResult, offset);
				}
			} finally
			{
				try
				{
					is.close();
				} catch (Exception e)
				{
				}
			}
		} catch (Exception e) {
			// The exception is only printed and not rethrown, so the caller learns of failure only
			// through hc.
			e.printStackTrace();
		}finally {
			// Runs whether or not the upload threw; after an early failure on a fresh instance, hc
			// gets code 0 and an empty body.
			hc.onResponse(mResponseCode, mResult);
		}
     }
	 /**
	  * Only calls the constructor; nothing is sent until launch or upload is called.
	  */
	 public static ProgressFileUploadRequest makeFileUploadRequest(
				OrderedArgList arglist, String path, String filename, String filepath, Method method,
				HttpCallback hc,
				Uploadimg.ImageLoadCallback imageLoadCallback) {
			return new ProgressFileUploadRequest(arglist, path, filename, filepath,
					method, hc, imageLoadCallback);
		}
}
