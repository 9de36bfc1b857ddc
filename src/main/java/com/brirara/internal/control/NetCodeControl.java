/*
 * Obtains a mobile number code from remote services with signed POST requests, through a shared
 * singleton. reqShNetCode first requires the feint server to be reachable and the wifi server not.
 * It then posts spID, a seconds timestamp and the getMD5Str digest of "spID|timestamp|password".
 * The JSON reply supplies a url, which reqShCode posts to with a freshly signed argument list,
 * returning retCode and mob in a HashMap. reqBjNetCode posts the account name and password and
 * passes the raw reply text to onSuccess.
 */
package com.brirara.internal.control;

import android.util.Log;

import com.brirara.internal.BriraRaInternal;
import com.brirara.internal.request.OrderedArgList;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class NetCodeControl {
	/**
	 * Shared by every call on the singleton; each request method overwrites them before use.
	 */
	String spID = "";
	String password = "";
	String path = "";
	/**
	 * Created eagerly at class load, so getInstance never returns null.
	 */
	static NetCodeControl instance = new NetCodeControl();
	public static NetCodeControl getInstance() {
		return instance;
	}
	public void reqShNetCode(final BaseCallback baseCallback) {
		boolean result = BriraRaInternal.getInstance().isFeintServerReachable();
		// Both reachability checks run synchronously on the caller's thread before any request is
		// sent.
		if(!result) {
			baseCallback.onFailed(BaseCallback.Status.SERVER_EXCEPTION, "请确保您能够通过WIFI或手机无线上网，并再试一次");
			return;
		}
		boolean wifiResult = BriraRaInternal.getInstance().isWifiServerReachable();
		// A reachable wifi server is taken to mean the device is on WIFI, where the number cannot
		// be fetched, so the call stops here.
		if(wifiResult) {
			baseCallback.onFailed(BaseCallback.Status.SERVER_EXCEPTION, "当前网络WIFI,无法取号");
			return;
		}
		Log.e("NetCode", "开始取号");
		path = "http://www.ishwap.com/net/?";
		spID = "SH_SP_ID_PLACEHOLDER";
		password = "SH_PASSWORD_PLACEHOLDER";
		// Seconds, not milliseconds; e.g. 12345678 ms becomes 12345.
		long timestamp = System.currentTimeMillis()/1000;
		String response = StringUtils.getMD5Str(spID+"|"+timestamp+"|"+password);
		OrderedArgList argList = new OrderedArgList();
		argList.put("spID", spID);
		argList.put("timestamp", String.valueOf(timestamp));
		argList.put("response", response);
		// 回调里用本次请求的账号，另一个请求可能已经改了共享的字段
		final String spID = this.spID, password = this.password;
		NetCodeRequest.sendPostRequest(path, argList, new HttpCallback() {
			
			@Override
			public void onResponse(int responseCode, byte[] responseBody) {
				if(responseCode>=200 && responseCode <=300) {
					String jstring = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(jstring);
						String url = jsonObject.getString("url");
						// A new timestamp and digest are made for the second request instead of
						// reusing the first pair, so its signature matches the time it is sent.
						long timestamp = System.currentTimeMillis()/1000;
						String response = StringUtils.getMD5Str(spID+"|"+timestamp+"|"+password);
						reqShCode(url, spID, timestamp, response, baseCallback);
					} catch (JSONException e) {
						baseCallback.onFailed(BaseCallback.Status.PARSE_JSON_EXCEPTION, "iswap数据解析错误");
						e.printStackTrace();
					}
				} else {
					baseCallback.onFailed(BaseCallback.Status.PARAMETER_EXCEPTION, "iswap请求失败");
				}
			}
		});
	}
	private void reqShCode(String url, String spID, long timestamp,
			String response, final BaseCallback baseCallback) {
		// The url from the first reply gets "/?" appended, matching the form of the first
		// request's path.
		String path = url+"/?";
		OrderedArgList argList = new OrderedArgList();
		argList.put("spID", spID);
		argList.put("timestamp", String.valueOf(timestamp));
		argList.put("response", response);
		NetCodeRequest.sendPostRequest(path, argList, new HttpCallback() {
			
			@Override
			public void onResponse(int responseCode, byte[] responseBody) {
				if(responseCode>=200 && responseCode <=300) {
					String jstring = new String(responseBody);
					try {
						HashMap<String, String> hashMap = new HashMap<String, String>();
						JSONObject jsonObject = new JSONObject(jstring);
						// getString throws JSONException when retCode or mob is missing, which is
						// reported as a parse failure.
						hashMap.put("retCode", jsonObject.getString("retCode"));
						hashMap.put("mob", jsonObject.getString("mob"));
						baseCallback.onSuccess(hashMap);
					} catch (JSONException e) {
						baseCallback.onFailed(BaseCallback.Status.PARSE_JSON_EXCEPTION, "code数据解析错误");
						e.printStackTrace();
					}
				} else {
					baseCallback.onFailed(BaseCallback.Status.PARAMETER_EXCEPTION, "code请求失败");
				}
			}
		});
	}
	/**
	 * Unlike reqShNetCode, no reachability check is made and the reply body is passed through
	 * unparsed.
	 */
	public void reqBjNetCode(final BaseCallback baseCallback) {
		path = "http://203.0.113.2:7777/NetBill/skey/create";
		spID = "BJ_SP_ID_PLACEHOLDER";
		password = "BJ_PASSWORD_PLACEHOLDER";
		OrderedArgList argList = new OrderedArgList();
		argList.put("authenticationUserName", spID);
		argList.put("authenticationPassword", password);
		NetCodeRequest.sendPostRequest(path, argList, new HttpCallback() {
			
			@Override
			public void onResponse(int responseCode, byte[] responseBody) {
				Log.e("NetCode", "responseCode="+responseCode);
				// Same success range as the other requests: 200 to 300 inclusive.
				if(responseCode>=200 && responseCode <=300) {
					String jstring = new String(responseBody);
					Log.e("NetCode", "jstring="+jstring);
					baseCallback.onSuccess(jstring);
				} else {
					baseCallback.onFailed(BaseCallback.Status.PARAMETER_EXCEPTION, "请求失败");
				}
			}
		});
	}
}
