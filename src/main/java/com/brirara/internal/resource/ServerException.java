package com.brirara.internal.resource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求失败的描述，toString 为 {"exception":{"class":...,"message":...}}，与服务器的失败结果同形
 */
public class ServerException {
	private final String exceptionClass;
	private final String message;

	public ServerException(String exceptionClass, String message) {
		this.exceptionClass = exceptionClass;
		this.message = message;
	}

	@Override
	public String toString() {
		try {
			JSONObject e = new JSONObject();
			e.put("class", exceptionClass);
			e.put("message", message);
			return new JSONObject().put("exception", e).toString();
		} catch (JSONException e) {
			return "{}";
		}
	}
}
