/*
 * Result callback for requests: onSuccess takes any result object, and onFailed takes a Status
 * category and a message.
 */
package com.brirara.internal.control;

public interface BaseCallback {
	
	public enum Status{
		SERVER_EXCEPTION,
		UNKONW_EXCEPTION, 
		PARSE_JSON_EXCEPTION, 
		PARSE_PIC_EXCEPTION, 
		USER_STATUS_EXCEPTION, 
		OPERATE_OFTEN,
		OPERATE_REPEAT,
		PARAMETER_EXCEPTION
	}
	
	public void onSuccess(Object obj);
	public void onFailed(Status status, String msg);
	
}
