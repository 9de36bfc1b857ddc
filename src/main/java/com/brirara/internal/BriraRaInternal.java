/*
 * Process-wide SDK state. initialize replaces a single static instance holding the host's context
 * and settings, and every other class reaches it through getInstance. The three log-in methods
 * differ only in the form fields they build. Each hands off to sendLogin, which adds game_id,
 * POSTs to the sessions path, and on success stores the parsed user. It then always passes the
 * status and body text to the caller's delegate. isUserLoggedIn just checks whether such a user
 * has been stored.
 */
package com.brirara.internal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.brirara.api.BriraRaSettings;
import com.brirara.api.resource.User;
import com.brirara.internal.request.BaseRequest;
import com.brirara.internal.request.IRawRequestDelegate;
import com.brirara.internal.request.OrderedArgList;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK内部单例：配置、当前用户、资源查找、网络状态和登录请求
 */
public class BriraRaInternal {

	public interface IUploadDelegate {
		void fileUploadedTo(String url, boolean success);
	}

	/**
	 * This is null until initialize runs. getInstance and the static getRString use it unchecked,
	 * so they must not run before BriraRa.initialize.
	 */
	private static BriraRaInternal instance;

	private final Context mContext;
	private final BriraRaSettings mSettings;
	private User mCurrentUser;

	private BriraRaInternal(Context context, BriraRaSettings settings) {
		mContext = context;
		mSettings = settings;
	}

	public static void initialize(Context context, BriraRaSettings settings) {
		// A second call replaces the instance and with it any current user.
		instance = new BriraRaInternal(context, settings);
	}

	public static BriraRaInternal getInstance() {
		return instance;
	}

	public Context getContext() {
		return mContext;
	}

	public String getAppID() {
		return mSettings.id;
	}

	public String getServerUrl() {
		return mSettings.serverUrl;
	}

	/** ANDROID_ID，没有时用保存在SharedPreferences中的UUID */
	public String getUDID() {
		// Falls back only when ANDROID_ID is null. The UUID is made once and committed under
		// "udid", so later calls return the same value.
		String udid = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (udid == null) {
			SharedPreferences sp = mContext.getSharedPreferences("BriraRa", Context.MODE_PRIVATE);
			udid = sp.getString("udid", null);
			if (udid == null) {
				udid = UUID.randomUUID().toString();
				sp.edit().putString("udid", udid).commit();
			}
		}
		return udid;
	}

	public User getCurrentUser() {
		return mCurrentUser;
	}

	public String getUserID() {
		return mCurrentUser == null ? null : mCurrentUser.userID();
	}

	public boolean isUserLoggedIn() {
		return mCurrentUser != null;
	}

	private NetworkInfo activeNetwork() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	/**
	 * Checks only that some network is connected; no request reaches the server.
	 */
	public boolean isFeintServerReachable() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	public boolean isWifiServerReachable() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** "@type/name" 查应用的资源，"@android:type/name" 查系统的资源，没有时为0 */
	public int getResource(String ref) {
		String pkg = mContext.getPackageName();
		String s = ref.substring(1);
		if (s.startsWith("android:")) {
			pkg = "android";
			s = s.substring("android:".length());
		}
		// For example, "@id/bt_login" looks up type "id", name "bt_login" in the app's package,
		// and "@android:string/ok" looks up type "string", name "ok" in package android. The first
		// character is dropped unchecked, and a ref without "/" makes parts[1] throw.
		String[] parts = s.split("/");
		return mContext.getResources().getIdentifier(parts[1], parts[0], pkg);
	}

	public static String getRString(int id) {
		return instance.mContext.getResources().getString(id);
	}

	public static void log(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void makeRequest(BaseRequest r) {
		r.launch();
	}

	public void displayErrorDialog(final String msg) {
		// Posted to the main looper so callers on any thread can use it. The dialog is built on
		// mContext, which BriraRa.initialize sets to the host Activity.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				new AlertDialog.Builder(mContext).setMessage(msg).setPositiveButton("确定", null).show();
			}
		});
	}

	public void loginUser(String name, String password, String third, IRawRequestDelegate d) {
		OrderedArgList args = new OrderedArgList();
		args.put("login", name);
		args.put("password", password);
		sendLogin(args, d);
	}

	public void tokenloginUser(String authtoken, String token_name, IRawRequestDelegate d) {
		OrderedArgList args = new OrderedArgList();
		args.put("token", authtoken);
		args.put("token_name", token_name);
		sendLogin(args, d);
	}

	public void netCodeloginUser(String mob, String imsi, String imei, IRawRequestDelegate d) {
		OrderedArgList args = new OrderedArgList();
		args.put("mob", mob);
		args.put("imsi", imsi);
		args.put("imei", imei);
		sendLogin(args, d);
	}

	/** 登录成功时解析 {"user":{...}} 为当前用户，无论结果都在主线程通知 d */
	private void sendLogin(OrderedArgList args, final IRawRequestDelegate d) {
		// Every log-in variant gets the host's game id from the settings here.
		args.put("game_id", getAppID());
		new BaseRequest(args) {
			@Override
			public String method() {
				return "POST";
			}

			@Override
			public String path() {
				return "/xp/sessions.json";
			}

			@Override
			public void onResponse(int responseCode, byte[] body) {
				// new String(byte[]) decodes with the platform default charset.
				String text = new String(body);
				// Only a 2xx reply is parsed. On any other code, or a body without a "user"
				// object, mCurrentUser keeps its earlier value, so a previous log-in stays in
				// place.
				if (responseCode >= 200 && responseCode < 300) {
					try {
						JSONObject u = new JSONObject(text).getJSONObject("user");
						User user = new User();
						user.id = u.optString("id");
						user.name = u.optString("name");
						user.token_name = u.optString("token_name");
						user.authtoken = u.optString("authtoken");
						user.username = u.optString("username");
						user.offline_package_gold = u.optString("offline_package_gold");
						user.gold_updated_at = u.optString("gold_updated_at");
						user.offline_packages_version = u.optString("offline_packages_version");
						user.offline_packages_url = u.optString("offline_packages_url");
						user.offline_packages_status = u.optString("offline_packages_status");
						mCurrentUser = user;
					} catch (JSONException e) {
						Log.e("cxs", "登录数据解析错误", e);
					}
				}
				// Runs for every code and after parse failures alike. The delegate must therefore
				// judge success from the code and read the parsed user through getCurrentUser.
				d.onResponse(responseCode, text);
			}
		}.launch();
	}
}
