/*
 * Issues the share-related server calls: fetching a game's binding status into a GameInfo,
 * uploading a screenshot with a message for selected platforms, and fetching a third-party share
 * link. Each method builds an OrderedArgList, sends it through a BaseRequest or FileUploadRequest,
 * and reports through a BaseCallback. Every failure here uses Status.SERVER_EXCEPTION, and status
 * codes 200 through 300 inclusive count as success.
 */
package com.brirara.internal.control;

import android.text.TextUtils;

import com.brirara.internal.BriraRaInternal;
import com.brirara.internal.request.BaseRequest;
import com.brirara.internal.request.OrderedArgList;
import com.brirara.internal.ui.WebNav;

import org.json.JSONException;
import org.json.JSONObject;

public class GameInfoControl {

	/**
	 * The class holds no instance state, so callers share this one instance through getInstance.
	 */
	static GameInfoControl instance = new GameInfoControl();

	public static GameInfoControl getInstance() {
		return instance;
	}

	public void reqGameInfo(final String gameID, final BaseCallback callback) {
		final String path = "/xp/screenshot_share/binding_status";
		OrderedArgList args = new OrderedArgList();
		args.put("game_id", gameID);
		// With no reachable server the callback fails synchronously on the calling thread and no
		// request is sent; reqShareInfo has no such check.
		if (!BriraRaInternal.getInstance().isFeintServerReachable()) {
			callback.onFailed(BaseCallback.Status.SERVER_EXCEPTION, "请确保您能够通过WIFI或手机无线上网，并再试一次");
		} else {
			new BaseRequest(args) {
				@Override
				public String method() {
					return "GET";
				}

				@Override
				public String path() {
					return path;
				}

				// Left empty because the callback is invoked from onResponseOffMainThread instead.
				@Override
				public void onResponse(int responseCode, byte[] body) {

				}

				@Override
				protected void onResponseOffMainThread(int responseCode,
						final byte[] body) {
					// The range is inclusive, so a 300 response is treated as success and parsed.
					if (responseCode >= 200 && responseCode <= 300) {
						String jstring = new String(body);
						try {
							JSONObject json = new JSONObject(jstring);
							BriraRaInternal.log("ForTest", "请求 游戏信息 ＝ " + json);
							GameInfo gameInfo = new GameInfo();
							// getString throws JSONException when a key is absent, so one missing
							// field turns the whole reply into the parse-error failure and
							// onSuccess is not called.
							gameInfo.setGame_name(json.getString("game_name"));
							gameInfo.setMessage(json.getString("message"));
							gameInfo.setKaixing_status(json
									.getString("kaixing_status"));
							gameInfo.setRenren_status(json
									.getString("renren_status"));
							gameInfo.setTx_status(json.getString("tx_status"));
							gameInfo.setWeibo_status(json
									.getString("weibo_status"));
							gameInfo.setRenren_url(json
									.getString("renren_url"));
							gameInfo.setKaixin_url(json
									.getString("kaixin_url"));
							gameInfo.setWeibo_url(json.getString("weibo_url"));
							gameInfo.setTx_url(json.getString("tx_url"));
							callback.onSuccess(gameInfo);

						} catch (JSONException e) {
							callback.onFailed(BaseCallback.Status.SERVER_EXCEPTION, "数据解析错误");
							e.printStackTrace();
						}

					} else {
						callback.onFailed(BaseCallback.Status.SERVER_EXCEPTION, "请求失败，请稍候重试");
					}
				}
			}.launch();
		}
	}

	public void reqSetScreenShot(String picPath, String game_id,
			String message, boolean is_xl, boolean is_tx, boolean is_rr,
			boolean is_kx, String isgame, String types, final BaseCallback callback) {
		if (!BriraRaInternal.getInstance().isFeintServerReachable()) {
			callback.onFailed(BaseCallback.Status.SERVER_EXCEPTION, "请确保您能够通过WIFI或手机无线上网，并再试一次");
		}else{
			// Only an empty string selects the default image under WebNav.rootPath; a null picPath
			// is passed on unchanged.
			if ("".equals(picPath)) {
				picPath = WebNav.rootPath + "/images/fenxiang1.png";
			}
			String path = "/xp/screenshot_share";
			HttpCallback httpCallback = new HttpCallback() {

				@Override
				public void onResponse(int responseCode, byte[] responseBody) {
					BriraRaInternal.log("ForTest", "请求 分享截图 responseCode＝ "
							+ responseCode);
					String jstring = new String(responseBody);
					BriraRaInternal.log("ForTest", "请求 分享截图 ＝ "
							+ jstring);
					// The body is logged but not parsed; success reports null, and 503 gets its
					// own failure message.
					if (responseCode >= 200 && responseCode <= 300) {
						callback.onSuccess(null);
					} else if(responseCode == 503){
						callback.onFailed(BaseCallback.Status.SERVER_EXCEPTION, "分享失败，您输入的内容含有屏蔽词");
					}else{
						callback.onFailed(BaseCallback.Status.SERVER_EXCEPTION, "分享失败");
					}

				}
			};
			OrderedArgList args = new OrderedArgList();
			args.put("message", message);
			// The types argument is always sent, as an empty string when null or empty.
			if (!TextUtils.isEmpty(types)) {
				args.put("types", types);
			} else {
				args.put("types", "");
			}
			// Builds a comma-terminated platform list in fixed order; for example, is_xl and is_rr
			// give "weibo,renren,", and no flags give an empty string.
			StringBuffer stringBuffer = new StringBuffer();
			if (is_xl) {
				stringBuffer.append("weibo" + ",");
			}
			if (is_tx) {
				stringBuffer.append("tencet" + ",");
			}
			if (is_rr) {
				stringBuffer.append("renren" + ",");
			}
			if (is_kx) {
				stringBuffer.append("kaixin" + ",");

			}
			BriraRaInternal.log("ForTest", "分享 =" + stringBuffer.toString()
					+ "---gameid =" + game_id + "--isgame=" + isgame);
			args.put("platform", stringBuffer.toString());
			// game_id is sent only when isgame is non-empty; otherwise an empty game_id is sent
			// whatever was passed.
			if (!TextUtils.isEmpty(isgame)) {
				args.put("game_id", game_id);
			} else {
				args.put("game_id", "");
			}

			// The file goes as the part named screenshot with content type image/jpeg, whatever
			// the file's real format.
			uploadProfile(path, args, picPath, "screenshot", "image/jpeg",
					httpCallback);
		}
	}

	/**
	 * Wraps the upload in a FileUploadRequest and passes it to BriraRaInternal.makeRequest.
	 */
	public static void uploadProfile(String path, OrderedArgList args, String filePath,
			String fileName, String contentType, HttpCallback hc) {

		FileUploadRequest fur = new FileUploadRequest(path, args, filePath, fileName, contentType, hc);
		BriraRaInternal.makeRequest(fur);
	}

	/**
	 * 获取第三方分享链接
	 * 
	 * @param callback
	 */
	public void reqShareInfo(String token, String type,
			final BaseCallback callback) {
		// The type is spliced into the path, so type weibo gives /xp/weibolink.json.
		final String path = "/xp/" + type + "link.json";
		OrderedArgList args = new OrderedArgList();
		args.put("token", token);
		new BaseRequest(args) {
			@Override
			public String method() {
				return "POST";
			}

			@Override
			public String path() {
				return path;
			}

			@Override
			public void onResponse(int responseCode, byte[] body) {

			}

			@Override
			protected void onResponseOffMainThread(int responseCode,
					final byte[] body) {
				if (responseCode >= 200 && responseCode <= 300) {
					String jstring = new String(body);
					try {
						JSONObject json = new JSONObject(jstring);
						BriraRaInternal.log("ForTest", "请求 绑定结果 ＝ "
								+ json);
						callback.onSuccess(json);
					} catch (JSONException e) {
						callback.onFailed(BaseCallback.Status.SERVER_EXCEPTION, "数据解析错误");
						e.printStackTrace();
					}

				} else {
					// Error bodies are read as {"exception":{"message":...}}; that message becomes
					// the failure text, and any other shape falls back to the parse-error message.
					String jstring = new String(body);
					try {
						JSONObject json = new JSONObject(jstring);
						JSONObject jobject = json.getJSONObject("exception");
						String str = jobject.getString("message");
						BriraRaInternal.log("ForTest", "请求 绑定结果 400＝ "
								+ str);
						callback.onFailed(BaseCallback.Status.SERVER_EXCEPTION, str);

					} catch (JSONException e) {
						callback.onFailed(BaseCallback.Status.SERVER_EXCEPTION, "数据解析错误");
						e.printStackTrace();
					}

				}
			}
		}.launch();

	}
}
