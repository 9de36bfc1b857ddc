/*
 * Receives a raw HTTP status code and response body bytes.
 */
package com.brirara.internal.control;

public interface HttpCallback {
	
	public void onResponse(int code, byte[] responseBody);
}
