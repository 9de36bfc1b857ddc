package com.brirara.internal.resumingdownload;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Downloads one byte range [startPos, endPos) of a URL into the file from startPos on. startPos
 * advances with each write, so every retry resumes where the last attempt stopped.
 */
public class SplitterFetch implements Runnable {
	private DownloadManager dm;
	private boolean downloadOver = false;
	/**
	 * True means the worker thread is told to end (or none was started); start() clears it
	 * before launching one.
	 */
	private boolean stop = true;	
	/** The last worker thread started; a stopped one runs on until its read or pause ends. */
	private Thread worker = null;
	private String downLoadUrl;
	private long startPos;
	private long endPos;
	private int threadID;
	private FileRandomWriter fileWriter = null;
	
	public SplitterFetch(DownloadManager dm, String fileName, 
			String downLoadUrl, long startPos, long endPos, int threadID) throws IOException {
		this.dm = dm;
		this.downLoadUrl = downLoadUrl;
		this.startPos = startPos;
		this.endPos = endPos;
		this.threadID = threadID;
		fileWriter = new FileRandomWriter(fileName, startPos);
	}

	public void run() {
		// Retries after any failure, pausing one second between attempts, until the range is
		// covered or splitterStop() is called.
		while(startPos < endPos && !stop && !downloadOver){
			try {
				URL url = new URL(this.downLoadUrl);
				HttpURLConnection  httpConnection = (HttpURLConnection) url.openConnection();
				httpConnection.setRequestProperty("User-Agent", "NetFox");
				// Open-ended range from the current position, e.g. "bytes=40960-".
				String sProperty = "bytes="+startPos+"-";
				httpConnection.setRequestProperty("RANGE", sProperty);
				Log.e("cxs",sProperty);
				InputStream input = httpConnection.getInputStream();
				byte[] b = new byte[1024 * 8];
				int nRead;
				// A server that ignores the range answers 200 with the whole file: the bytes before
				// startPos are read past, not written.
				if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					for (long skip = startPos; skip > 0 && (nRead = input.read(b, 0, (int) Math.min(b.length, skip))) > 0; skip -= nRead);
				}
				while ((nRead = input.read(b, 0, b.length)) > -1  && this.startPos < this.endPos && !this.stop) {
					fileWriter.write(b, 0, nRead);
					startPos += nRead;
				}
				input.close();
				Log.e("cxs","Thread "+this.threadID+" is over!");
				if(startPos >= endPos){
					this.downloadOver = true;
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * An empty or inverted range is marked done without a thread. A repeat call while a thread
	 * runs does not start a second one; after a stop, the new thread starts once the stopped
	 * one has ended.
	 */
	public void start() {
		if(startPos >= endPos){
			this.downloadOver = true;
			return;
		}
		this.downloadOver = false;
		if(this.stop){
			try {
				if(worker != null){
					worker.join();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			this.stop = false;
			worker = new Thread(this);
			worker.start();
		}
		
	}
	
	public boolean isDownloadOver(){
		return this.downloadOver;
	}
	
	public void splitterStop() {
		this.stop = true;
	}
	
	public long getStartPos() {
		return this.startPos;
	}
	
	public long getEndPos() {
		return this.endPos;
	}
	
	
}
