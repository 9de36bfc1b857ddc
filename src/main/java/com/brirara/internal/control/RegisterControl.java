/*
 * Runs three account requests: sending a verification code, registering, and starting password
 * recovery. Each public method first checks `isFeintServerReachable()`; when that fails it reports
 * the failure at once and sends nothing. Otherwise it builds an anonymous `BaseRequest` with a
 * fixed path and HTTP method and launches it. All three read the response the same way in
 * `onResponseOffMainThread`: a body that parses as JSON gives `onSuccess(null)`, a 400 forwards
 * the server's `exception.message`, and anything else gives a generic failure. Every failure is
 * reported with `SERVER_EXCEPTION`.
 */
package com.brirara.internal.control;

import android.util.Log;

import com.brirara.internal.BriraRaInternal;
import com.brirara.internal.request.BaseRequest;
import com.brirara.internal.request.OrderedArgList;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterControl {

	/**
	 * Eager singleton built when the class loads, so `getInstance()` always returns this same
	 * object; the class keeps no per-call state.
	 */
	static RegisterControl instance = new RegisterControl();

	public static RegisterControl getInstance() {
		return instance;
	}

	/*
	 * 获取验证码
	 */
	public void getRegisteredCode(String phonenumber,
			final BaseCallback callback) {

		String path = "/xp/account/verify_code";

		// The phone number is the only argument, sent under the key `phonenumber`; the list is
		// handed to the `BaseRequest` constructor below.
		OrderedArgList args = new OrderedArgList();
		args.put("phonenumber", phonenumber);

		// The reachability check comes before any request is built into a launch, so with no
		// connection `onFailed` runs on the caller's thread and nothing is sent.
		if (!BriraRaInternal.getInstance().isFeintServerReachable()) {
			callback.onFailed(BaseCallback.Status.SERVER_EXCEPTION, "请确保您能够通过WIFI或手机无线上网，并再试一次");
			return;
		}
		new BaseRequest(args) {

			@Override
			public String path() {
				return "/xp/account/verify_code";
			}

			@Override
			public String method() {
				return "GET";
			}

			@Override
			public void onResponse(int responseCode, byte[] responseBody) {

			}

			// All result handling lives here because `onResponse` is empty, so the callback hears
			// about a launched request only through this method.
			@Override
			protected void onResponseOffMainThread(int responseCode,
					byte[] responseBody) {

				Log.e("cxs", "注册获取验证码 responseCode＝" + responseCode);

				// The success test includes both ends, so 200, 201 and 300 all count as success,
				// while 404 or 500 fall through to the failure branch.
				if (responseCode >= 200 && responseCode <= 300) {

					String jstring = new String(responseBody);
					try {
						// The body is parsed only to confirm that it is JSON. The parsed object is
						// not read, and `onSuccess` always gets null. A body that is not JSON,
						// such as an empty one, gives the parse-error failure instead.
						JSONObject json = new JSONObject(jstring);
						Log.e("cxs", "注册获取验证码＝" + jstring);
						callback.onSuccess(null);

					} catch (JSONException e) {
						callback.onFailed(BaseCallback.Status.SERVER_EXCEPTION, "数据解析错误");
						e.printStackTrace();
					}

				} else {
					// A 400 carries a server-side reason: a body like
					// {"exception":{"message":"X"}} forwards "X" unchanged. If either key is
					// missing, a `JSONException` turns the result into the parse-error message.
					if (responseCode == 400) {
						String jstring = new String(responseBody);
						try {
							JSONObject json = new JSONObject(jstring);

							JSONObject exception = json.getJSONObject("exception");
							String message = exception.getString("message");
							callback.onFailed(BaseCallback.Status.SERVER_EXCEPTION, message);
						} catch (JSONException e) {
							callback.onFailed(BaseCallback.Status.SERVER_EXCEPTION, "数据解析错误");
							e.printStackTrace();
						}
						// Returning here keeps the generic failure below from also firing, so the
						// callback gets exactly one `onFailed` for a 400.
						return;
					}
					// Reached for every other non-success code, for example 401, 404 or 500.
					callback.onFailed(BaseCallback.Status.SERVER_EXCEPTION, "请求失败，请稍候重试");
				}
			}

		}.launch();
	}

	/*
	 * 注册
	 */
	public void reqRegistered(String phonenumber, String code, String password,
			final BaseCallback callback) {

		String path = "/xp/account/register";

		OrderedArgList args = new OrderedArgList();
		// Registration sends the phone number under the key `username`, together with the
		// verification code and the password, as a POST.
		args.put("username", phonenumber);
		args.put("verify_code", code);
		args.put("password", password);

		if (!BriraRaInternal.getInstance().isFeintServerReachable()) {
			callback.onFailed(BaseCallback.Status.SERVER_EXCEPTION, "请确保您能够通过WIFI或手机无线上网，并再试一次");
			return;
		}
		new BaseRequest(args) {

			@Override
			public String path() {
				return "/xp/account/register";
			}

			@Override
			public String method() {
				return "POST";
			}

			@Override
			public void onResponse(int responseCode, byte[] responseBody) {

			}

			@Override
			protected void onResponseOffMainThread(int responseCode,
					byte[] responseBody) {

				Log.e("cxs", "注册 responseCode＝" + responseCode);

				if (responseCode >= 200 && responseCode <= 300) {

					String jstring = new String(responseBody);
					try {
						JSONObject json = new JSONObject(jstring);
						Log.e("cxs", "注册＝" + jstring);
						callback.onSuccess(null);

					} catch (JSONException e) {
						callback.onFailed(BaseCallback.Status.SERVER_EXCEPTION, "数据解析错误");
						e.printStackTrace();
					}

				} else {

					if (responseCode == 400) {
						String jstring = new String(responseBody);
						// Unlike the verification-code request, this logs the raw 400 body before
						// trying to parse it.
						Log.e("cxs", "注册＝" + jstring);
						try {
							JSONObject json = new JSONObject(jstring);

							JSONObject exception = json.getJSONObject("exception");
							String message = exception.getString("message");
							callback.onFailed(BaseCallback.Status.SERVER_EXCEPTION, message);
						} catch (JSONException e) {
							callback.onFailed(BaseCallback.Status.SERVER_EXCEPTION, "数据解析错误");
							e.printStackTrace();
						}
						return;
					}
					callback.onFailed(BaseCallback.Status.SERVER_EXCEPTION, "请求失败，请稍候重试");
				}
			}

		}.launch();
	}

	/*
	 * 找回密码
	 */
	public void reqFindPassword(String phonenumber, final BaseCallback callback) {

		String path = "/xp/account/forget_pwd.json";

		OrderedArgList args = new OrderedArgList();
		// Password recovery sends the phone number under the key `name`, and its path ends in
		// `.json`, unlike the other two.
		args.put("name", phonenumber);

		if (!BriraRaInternal.getInstance().isFeintServerReachable()) {
			callback.onFailed(BaseCallback.Status.SERVER_EXCEPTION, "请确保您能够通过WIFI或手机无线上网，并再试一次");
			return;
		}
		new BaseRequest(args) {

			@Override
			public String path() {
				return "/xp/account/forget_pwd.json";
			}

			@Override
			public String method() {
				return "POST";
			}

			@Override
			public void onResponse(int responseCode, byte[] responseBody) {

			}

			@Override
			protected void onResponseOffMainThread(int responseCode,
					byte[] responseBody) {

				Log.e("cxs", "找回密码 responseCode＝" + responseCode);

				if (responseCode >= 200 && responseCode <= 300) {

					String jstring = new String(responseBody);
					try {
						JSONObject json = new JSONObject(jstring);
						Log.e("cxs", "找回密码＝" + jstring);
						callback.onSuccess(null);

					} catch (JSONException e) {
						callback.onFailed(BaseCallback.Status.SERVER_EXCEPTION, "数据解析错误");
						e.printStackTrace();
					}

				} else {

					if (responseCode == 400) {
						String jstring = new String(responseBody);
						Log.e("cxs", "找回密码＝" + jstring);
						try {
							JSONObject json = new JSONObject(jstring);

							JSONObject exception = json.getJSONObject("exception");
							String message = exception.getString("message");
							callback.onFailed(BaseCallback.Status.SERVER_EXCEPTION, message);
						} catch (JSONException e) {
							callback.onFailed(BaseCallback.Status.SERVER_EXCEPTION, "数据解析错误");
							e.printStackTrace();
						}
						return;
					}
					callback.onFailed(BaseCallback.Status.SERVER_EXCEPTION, "请求失败，请稍候重试");
				}
			}

		}.launch();
	}

}
