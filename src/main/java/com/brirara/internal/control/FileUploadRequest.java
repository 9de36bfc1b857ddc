/*
 * Signed multipart POST that uploads one file together with ordered string arguments and passes
 * the raw reply to an HttpCallback. The base request calls genEntity for the body and calls
 * onResponse with the result, which goes unchanged to the callback.
 */
package com.brirara.internal.control;

import com.brirara.internal.request.BaseRequest;
import com.brirara.internal.request.OrderedArgList;
import com.brirara.internal.request.multipart.FilePart;
import com.brirara.internal.request.multipart.MultipartHttpEntity;
import com.brirara.internal.request.multipart.Part;
import com.brirara.internal.request.multipart.StringPart;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.params.HttpParams;

public class FileUploadRequest extends BaseRequest {
	
	private   String 				path;
	private 	String 			  filePath;
	private 	String 			  fileName;
	private 	String 			  contentType;
	private   HttpParams        hp;
	private   HttpCallback hc;
	
	
	public FileUploadRequest(String path, OrderedArgList args ,String filePath , String fileName,String contentType, HttpCallback hc) {
		this.path = path;
		this.hc = hc;
		// Stored in the base class as mArgs, which genEntity reads to build the string parts.
		super.setArgs(args);
		this.fileName = fileName;
		this.filePath = filePath;
		this.contentType = contentType;
	}
	
	
	@Override
	public boolean signed() {
		return true;
	}

	@Override
	public String method() {
		return "POST";
	}

	@Override
	public String path() {
		return path;
	}
	@Override
	public long timeout() {
		return 60000;
	}
	
	@Override
	protected HttpEntity genEntity() throws UnsupportedEncodingException {
		// Arguments as string parts, the file as the last part
		Part[] parts = new Part[mArgs == null ? 1 : mArgs.getArgs().size()+1];
		// Two arguments give a three-slot array: slots 0 and 1 hold string parts in argument
		// order, and slot 2 holds the file; with null arguments the file fills slot 0 alone.
		if (mArgs != null) {
			for (int i = 0; i < mArgs.getArgs().size(); i++) {
				NameValuePair nvp = mArgs.getArgs().get(i);
				parts[i] = new StringPart(nvp.getName(), nvp.getValue(),"utf-8");
				 parts[i].setContentType(null);
				 parts[i].setTransferEncoding(null);
			}
		}
		// A missing file is only printed, leaving the last slot null while the entity is still
		// built and returned.
		try {
			File file = new File(filePath);
			parts[parts.length-1] = new FilePart(fileName, file.getName(),file);
			parts[parts.length-1].setContentType(contentType);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		MultipartHttpEntity entity = new MultipartHttpEntity(parts);
	    return entity;

	}
	
	@Override
	public void onResponse(int responseCode, byte[] body) {
		hc.onResponse(responseCode, body);
	}
	

}
