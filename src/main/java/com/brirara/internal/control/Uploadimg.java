/*
 * Sends an image file as an instant message to a receiver and reports upload progress along the
 * way. `reqSetIcon` checks reachability and skips an empty path. It then builds a URL that
 * contains the current user's ID and launches a `ProgressFileUploadRequest`. Progress goes to an
 * `ImageLoadCallback`, and the response goes to an `HttpCallback` that pulls out the new message
 * ID. The static `uploadProfile` instead wraps a plain `FileUploadRequest` and hands it to
 * `BriraRaInternal.makeRequest`.
 */
package com.brirara.internal.control;

import com.brirara.internal.BriraRaInternal;
import com.brirara.internal.request.OrderedArgList;

import org.json.JSONException;
import org.json.JSONObject;

public class Uploadimg {

	/**
	 * Receives the progress values for the upload; the instance is passed straight to
	 * `ProgressFileUploadRequest`.
	 */
	public interface ImageLoadCallback {
		void Update(Integer progress);
	}

	boolean isload = true;
	float fload = 0;
	private static final String BOUNDARY = "---------------------------7d4a6d158c9";
	private static final byte[] END_DATA = "\r\n-----------------------------7d4a6d158c9--\r\n".getBytes();
	String twoHyphens = "--";
	String boundary = "****************fD4fH3gL0hK7aI6";
	String lineEnd = System.getProperty("line.separator");

	static Uploadimg instance = new Uploadimg();

	public static Uploadimg getInstance() {
		return instance;
	}

	/*
	 * 上传图片
	 */
	public void reqSetIcon(String picPath, String receiver_id,
			final BaseCallback callback, final ImageLoadCallback call) {

		// Reachability is checked before the path. With no network, `onFailed` fires even for an
		// empty path. With a network but a null or empty path, the method returns without calling
		// either callback.
		if (!BriraRaInternal.getInstance().isFeintServerReachable()) {
			callback.onFailed(BaseCallback.Status.SERVER_EXCEPTION, "请确保您能够通过WIFI或手机无线上网，并再试一次");
			return;
		}
		if (picPath == null || "".equals(picPath))
			return;

		// `getCurrentUser()` is dereferenced here, so a user must be signed in before this is
		// called.
		String path = "/xp/users/"
				+ BriraRaInternal.getInstance().getCurrentUser().userID()
				+ "/instant_messages";

		HttpCallback httpCallback = new HttpCallback() {

			@Override
			public void onResponse(int responseCode, byte[] responseBody) {

				if (responseCode >= 200 && responseCode <= 300) {
					String jstring = new String(responseBody);
					JSONObject json;
					try {
						json = new JSONObject(jstring);
						// Success needs a `message` object with an `id`. For example,
						// {"message":{"id":"42"}} calls `onSuccess("42")`; if either key is
						// missing, the parse-error failure is reported.
						JSONObject jsonObject = json.getJSONObject("message");
						BriraRaInternal.log("ForTest", "上传图片返回＝"
								+ json);
						String messageid = jsonObject.getString("id");
						callback.onSuccess(messageid);
					} catch (JSONException e) {
						callback.onFailed(BaseCallback.Status.SERVER_EXCEPTION, "数据解析出错");
						e.printStackTrace();
					}

				} else {
					// Every non-success code, 400 included, gets this same message; the response
					// body is not read.
					callback.onFailed(BaseCallback.Status.SERVER_EXCEPTION, "发送失败");
				}
			}
		};

		OrderedArgList args = new OrderedArgList();
		// Form fields are the bracketed receiver key and the app ID as `game_id`. The file itself
		// goes under `uploaded_photo`, with a null content type.
		args.put("instant_message[receiver_id]", receiver_id);
		args.put("game_id", BriraRaInternal.getInstance().getAppID());
		ProgressFileUploadRequest.makeFileUploadRequest(args, path,
				"uploaded_photo", picPath, null, httpCallback, call).launch();

	}

	public static void uploadProfile(String path, OrderedArgList args,
			String filePath, String fileName, String contentType,
			HttpCallback hc) {
		FileUploadRequest fur = new FileUploadRequest(path, args, filePath,
				fileName, contentType, hc);
		BriraRaInternal.makeRequest(fur);
	}

}
