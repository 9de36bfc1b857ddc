/*
 * Login screen with three ways in: name and password, a phone number looked up by NetCodeControl
 * sent with the SIM and device identifiers, or, in onCreate, a token saved in UserDB. Each path
 * shows the same loading dialog. On a 2xx response that brings a current user, it shows a welcome
 * notification, saves the user through setUser, checks the offline props package and finishes;
 * otherwise it toasts the server's exception message. init builds the dialog and binds the views,
 * and onCreate and onConfigurationChanged both call it before anything else. onActivityResult and
 * startPhotoZoom pick, photograph and crop a head picture.
 */
package com.brirara.internal.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brirara.actionCollection.DataFileManager;
import com.brirara.api.BriraRa;
import com.brirara.api.resource.User;
import com.brirara.internal.ImagePicker;
import com.brirara.internal.PreviewImge.PreviewImage;
import com.brirara.internal.BriraRaInternal;
import com.brirara.internal.control.BaseCallback;
import com.brirara.internal.control.NetCodeControl;
import com.brirara.internal.control.PropsControl;
import com.brirara.internal.db.UserDB;
import com.brirara.internal.notifications.TopNotification;
import com.brirara.api.resource.GoldHelper;
import com.brirara.internal.request.IRawRequestDelegate;
import com.brirara.internal.screenshot.SoftInputUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 启动页面
 * */
public class NewIntroFlow extends Activity {

	private EditText ed_username, ed_password;
	private Button bt_login, bt_easy_login, bt_registered;
	private ImageView img_getpassword;
	/**
	 * The login form; the token and phone-number logins hide it while their request runs.
	 */
	LinearLayout wo_ln;
	Bitmap cachedImage;
	private FrameLayout fm_getpassword;
	String Orientation;
	private Context context;
	/**
	 * Request code of the crop activity started by startPhotoZoom; onActivityResult matches on it
	 * to read the cropped bitmap.
	 */
	private static final int RESULT_REQUEST_CODE = 2;
	/**
	 * Filled from the lookup's "mob" value and sent as the phone number in netCodeLogin.
	 */
	private String mPhoneNumber;
	Dialog mLaunchLoadingView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(BriraRaInternal.getInstance().getResource(
				"@layout/wo_introflow"));
		// 显示当前的窗体view
		context = this;
		// init must come first, because it creates mLaunchLoadingView and binds wo_ln, which
		// tokenloginUser uses at once.
		init();
		// 本地保存了上次用户的token时直接用token登录
		HashMap<String, String> lastUser = UserDB.query();
		// Only a non-empty saved token starts the automatic login, and the saved user name goes
		// along as the token name.
		if (lastUser != null && !WebNav.isNULL(lastUser.get(UserDB.USER_TOKEN))) {
			tokenloginUser(lastUser.get(UserDB.USER_TOKEN), lastUser.get(UserDB.USER_NAME));
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Both orientations load the same layout. setContentView replaces every view, so init runs
		// again to rebind the fields and listeners and to rebuild the loading dialog.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// 横向
			setContentView(BriraRaInternal.getInstance().getResource(
					"@layout/wo_introflow"));
			// 显示当前的窗体view
			context = this;
			init();
		} else {
			// 竖向
			setContentView(BriraRaInternal.getInstance().getResource(
					"@layout/wo_introflow"));
			context = this;
			init();
		}
	}

	/**
	 * 无密码登录
	 */
	public void automatiLogin() {
		// Hides the login form while the request runs. The form returns only when the login
		// fails, and the dialog is dismissed after any response. The login is sent once the
		// lookup has answered; mPhoneNumber stays null unless it reports retCode "0".
		mLaunchLoadingView.show();
		wo_ln.setVisibility(View.GONE);
		NetCodeControl.getInstance().reqShNetCode(new BaseCallback() {
			@Override
			public void onSuccess(Object model) {
				HashMap<String, String> hashMap = (HashMap<String, String>) model;
				String retCode = hashMap.get("retCode");
				if (retCode.equals("0")) {
					mPhoneNumber = hashMap.get("mob");
					Log.e("cxs", "取号 mPhoneNumber ＝" + mPhoneNumber);
				}
				netCodeLogin();
			}

			@Override
			public void onFailed(Status status, String message) {
				Log.e("cxs", "取号message＝" + message);
				netCodeLogin();
			}
		});
	}

	/** 取号之后用号码和设备标识登录 */
	private void netCodeLogin() {
		// findIMSI and findIMEI each return null when the telephony permission is missing, so the
		// request may carry neither identifier.
		BriraRaInternal.getInstance().netCodeloginUser(mPhoneNumber,
				findIMSI(), findIMEI(), new IRawRequestDelegate() {

					@Override
					public void onResponse(int status, String response) {
						// Any 2xx status that brought a current user counts as success, so 204
						// without a user fails like 302 does.
						if (200 <= status && status < 300 && BriraRa.getCurrentUser() != null) {
							User currUser = BriraRa.getCurrentUser();
							if (null != currUser) {

								// The format string's placeholder is filled with the user's
								// display name, not the account or token name.
								String welcomebackString = String.format(
										BriraRaInternal
												.getRString(BriraRaInternal
														.getInstance()
														.getResource(
																"@string/of_welcome_back_format")),
										currUser.name);

								TopNotification.show(BriraRaInternal
										.getInstance().getContext(),
										welcomebackString);

							}
							// The user record is saved before the package check and before
							// finish(), so UserDB already holds this login when the screen closes.
							setUser(currUser.token_name, currUser.authtoken,
									currUser.username,
									currUser.offline_package_gold,
									currUser.gold_updated_at);
							current_offline_package_status(
									currUser.offline_packages_version,
									currUser.offline_packages_url,
									currUser.offline_packages_status);
							Log.e("cxs", "currUser.account_id="
									+ currUser.token_name);
							Log.e("cxs", "currUser.username="
									+ currUser.username);
							Log.e("cxs", "currUser.offline_package_gold="
									+ currUser.offline_package_gold);
							Log.e("cxs", "currUser.gold_updated_at="
									+ currUser.gold_updated_at);
							Log.e("cxs", "currUser.offline_package_version="
									+ currUser.offline_packages_version);
							Log.e("cxs", "currUser.offline_package_url="
									+ currUser.offline_packages_url);
							Log.e("cxs", "currUser.offline_package_status="
									+ currUser.offline_packages_status);
							finish();

						} else {
							// The error body is read as JSON holding exception.message. Any other
							// body only prints a stack trace and shows no message, but the form
							// still comes back below.
							try {
								JSONObject o = new JSONObject(response);
								JSONObject exception = o
										.getJSONObject("exception");
								String message = exception.getString("message");
								Toast.makeText(NewIntroFlow.this.context,
										message, Toast.LENGTH_SHORT).show();
							} catch (JSONException e) {
								e.printStackTrace();
							}
							wo_ln.setVisibility(View.VISIBLE);
						}
						mLaunchLoadingView.dismiss();
					}
				});
	}

	/**
	 * Logs in with the saved token; the caller passes the saved user name as token_name. Success
	 * and failure are handled the same way as in netCodeLogin.
	 */
	public void tokenloginUser(String authtoken, String token_name) {
		mLaunchLoadingView.show();
		wo_ln.setVisibility(View.GONE);
		BriraRaInternal.getInstance().tokenloginUser(authtoken,
				token_name, new IRawRequestDelegate() {
					@Override
					public void onResponse(int status, String response) {
						if (200 <= status && status < 300 && BriraRa.getCurrentUser() != null) {
							User currUser = BriraRa.getCurrentUser();
							if (null != currUser) {

								String welcomebackString = String.format(
										BriraRaInternal
												.getRString(BriraRaInternal
														.getInstance()
														.getResource(
																"@string/of_welcome_back_format")),
										currUser.name);

								TopNotification.show(BriraRaInternal
										.getInstance().getContext(),
										welcomebackString);

							}
							setUser(currUser.token_name, currUser.authtoken,
									currUser.username,
									currUser.offline_package_gold,
									currUser.gold_updated_at);
							current_offline_package_status(
									currUser.offline_packages_version,
									currUser.offline_packages_url,
									currUser.offline_packages_status);
							Log.e("cxs", "currUser.account_id="
									+ currUser.token_name);
							Log.e("cxs", "currUser.username="
									+ currUser.username);
							Log.e("cxs", "currUser.offline_package_gold="
									+ currUser.offline_package_gold);
							Log.e("cxs", "currUser.gold_updated_at="
									+ currUser.gold_updated_at);
							Log.e("cxs", "currUser.offline_package_version="
									+ currUser.offline_packages_version);
							Log.e("cxs", "currUser.offline_package_url="
									+ currUser.offline_packages_url);
							Log.e("cxs", "currUser.offline_package_status="
									+ currUser.offline_packages_status);
							finish();

						} else {
							try {
								JSONObject o = new JSONObject(response);
								JSONObject exception = o
										.getJSONObject("exception");
								String message = exception.getString("message");
								Toast.makeText(NewIntroFlow.this.context,
										message, Toast.LENGTH_SHORT).show();
							} catch (JSONException e) {
								e.printStackTrace();
							}
							wo_ln.setVisibility(View.VISIBLE);
						}
						mLaunchLoadingView.dismiss();
					}
				});
	}

	/**
	 * Sizes the loading dialog to the full screen width and to the height below the top of the
	 * visible frame. For example, widthPixels 1080, heightPixels 1920 and rect.top 72 give a 1080
	 * by 1848 dialog.
	 */
	private void setParams(ViewGroup.LayoutParams lay) {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		Rect rect = new Rect();
		View view = getWindow().getDecorView();
		view.getWindowVisibleDisplayFrame(rect);

		// rect.top is where the window's visible area starts, so the status bar height is left
		// out.
		lay.height = dm.heightPixels - rect.top;
		lay.width = dm.widthPixels;

	}

	public void init() {
		// Cancelling the loading dialog, for example with Back, finishes the whole activity, not
		// just the dialog. On a rerun (rotation) the old dialog is closed and the new one shows
		// in its place while a request is still running.
		boolean loading = mLaunchLoadingView != null && mLaunchLoadingView.isShowing();
		if (loading) {
			mLaunchLoadingView.dismiss();
		}
		mLaunchLoadingView = new Dialog(
				this,
				BriraRaInternal.getInstance().getResource("@style/Loading"));
		mLaunchLoadingView.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		mLaunchLoadingView.setCancelable(true);
		mLaunchLoadingView.setContentView(BriraRaInternal.getInstance().getResource("@layout/wo_login_loader"));

		ProgressBar progress = (ProgressBar) mLaunchLoadingView
				.findViewById(BriraRaInternal.getInstance().getResource(
						"@id/progress"));
		progress.setIndeterminate(true);
		progress.setIndeterminateDrawable(BriraRaInternal.getInstance().getContext().getResources().getDrawable(BriraRaInternal.getInstance().getResource("@drawable/wo_native_loader_progress")));

		// The dialog's window attributes are sized here, before the dialog is shown again below.
		ViewGroup.LayoutParams lay = mLaunchLoadingView.getWindow().getAttributes();
		setParams(lay);
		if (loading) {
			mLaunchLoadingView.show();
		}

		ed_username = (EditText) findViewById(BriraRaInternal.getInstance().getResource("@id/et_starting_login_name"));
		ed_password = (EditText) findViewById(BriraRaInternal.getInstance().getResource("@id/et_starting_login_password"));
		bt_login = (Button) findViewById(BriraRaInternal.getInstance().getResource("@id/bt_login"));
		bt_easy_login = (Button) findViewById(BriraRaInternal.getInstance().getResource("@id/bt_login_easy"));
		bt_registered = (Button) findViewById(BriraRaInternal.getInstance().getResource("@id/bt_registered"));
		img_getpassword = (ImageView)findViewById(BriraRaInternal.getInstance().getResource("@id/img_login_getpassword"));
		wo_ln = (LinearLayout) findViewById(BriraRaInternal.getInstance().getResource("@id/wo_starting_login_ln"));
		fm_getpassword = (FrameLayout) findViewById(BriraRaInternal.getInstance().getResource("@id/fm_login_getpassword"));
		// Hiding the keyboard and returning false keeps the editor's default action handling.
		ed_username.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				SoftInputUtils.showKeyboard(NewIntroFlow.this, false);
				return false;
			}
		});
		// 监听密码的输入框OnEditorActionListener
		ed_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				SoftInputUtils.showKeyboard(NewIntroFlow.this, false);
				return false;
			}
		});

		// 忘记密码按钮
		fm_getpassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(NewIntroFlow.this, FindPassword.class);
				startActivity(intent);
			}
		});
		// 登录
		bt_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Unlike the other two logins, this leaves the form visible behind the dialog, so
				// on failure only the dialog needs dismissing.
				mLaunchLoadingView.show();
				String username = ed_username.getText().toString();
				String password = ed_password.getText().toString();
				// The name and password are sent exactly as typed, even when empty; no local check
				// runs first.
				BriraRaInternal.getInstance().loginUser(username,
						password, "", new IRawRequestDelegate() {

							@Override
							public void onResponse(int status, String response) {
								// The same success rule as the other logins: a 2xx status without
								// a current user still takes the error branch.
								if (200 <= status && status < 300 && BriraRa.getCurrentUser() != null) {
									User currUser = BriraRa
											.getCurrentUser();
									if (null != currUser) {

										String welcomebackString = String
												.format(BriraRaInternal
														.getRString(BriraRaInternal
																.getInstance()
																.getResource(
																		"@string/of_welcome_back_format")),
														currUser.name);

										TopNotification.show(
												BriraRaInternal
														.getInstance()
														.getContext(),
												welcomebackString);

									}
									setUser(currUser.token_name,
											currUser.authtoken,
											currUser.username,
											currUser.offline_package_gold,
											currUser.gold_updated_at);
									current_offline_package_status(
											currUser.offline_packages_version,
											currUser.offline_packages_url,
											currUser.offline_packages_status);
									Log.e("cxs", "currUser.account_id="
											+ currUser.token_name);
									Log.e("cxs", "currUser.username="
											+ currUser.username);
									Log.e("cxs", "currUser.offline_package_gold="
											+ currUser.offline_package_gold);
									Log.e("cxs", "currUser.gold_updated_at="
											+ currUser.gold_updated_at);
									Log.e("cxs",
											"currUser.offline_package_version="
													+ currUser.offline_packages_version);
									Log.e("cxs", "currUser.offline_package_url="
											+ currUser.offline_packages_url);
									Log.e("cxs",
											"currUser.offline_package_status="
													+ currUser.offline_packages_status);
									finish();
								} else {
									try {
										JSONObject o = new JSONObject(response);
										JSONObject exception = o
												.getJSONObject("exception");
										String message = exception
												.getString("message");
										Toast.makeText(NewIntroFlow.this.context,
												message, Toast.LENGTH_SHORT)
												.show();
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								mLaunchLoadingView.dismiss();
							}
						});
			}
		});

		// 无密码登录
		bt_easy_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				automatiLogin();
			}
		});
		// 注册
		bt_registered.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(NewIntroFlow.this, Registered.class);
				startActivity(intent);
			}
		});

	}

	/*************************** 设置头像相关 ***************************/

	/**
	 * 处理相册选图、拍照和裁剪的返回结果
	 * 
	 * @param returnedIntent
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent returnedIntent) {
		BriraRaInternal.log("ForTest", "IntroFlow " + "requestCode="
				+ requestCode + "resultCode=" + resultCode + "returnedIntent="
				+ returnedIntent);
		// ImagePicker decides which request codes mean a gallery pick or a camera capture; the
		// crop result is matched by RESULT_REQUEST_CODE.
		if (ImagePicker.isGetPeopleImage(requestCode)) { // 是否来自于相册
			// 为空的情况
			if (returnedIntent == null) {
				return;
			}
			// The test is on the intent's string form, so ".bmp" anywhere in that text rejects the
			// image before cropping.
			if (returnedIntent.toString().contains(".bmp")) {
				Toast.makeText(context, "提示无法加载此图片", Toast.LENGTH_SHORT).show();
				return;
			}
			// Both image sources are sent to the crop screen, whose result comes back here under
			// RESULT_REQUEST_CODE.
			startPhotoZoom(returnedIntent.getData());
		} else if (ImagePicker.isTakePeoplePicture(requestCode)) { // 是否拍照头像地址
			// 用户拍照没有点击完成的情况
			if (resultCode != RESULT_OK) {
				// 如果用户按了取消，清空fileName的值，防止下次打开相机的时候自动载入
				ImagePicker.setfileNameNull();
				return;
			}
			String fileName = ImagePicker.getfileName();
			BriraRaInternal.log("ForTest", "fileName isTakePicture="
					+ fileName);
			// 为空的情况
			if (fileName == null) {
				return;
			}
			// 关于获取到fileName
			if (fileName.startsWith("/mnt")) {
				// Drops only the leading "/mnt", for example "/mnt/sdcard/a.jpg" becomes
				// "/sdcard/a.jpg".
				fileName = fileName.substring(4);
			}
			File file = new File(fileName);
			startPhotoZoom(Uri.fromFile(file));
		} else if (RESULT_REQUEST_CODE == requestCode) {
			if (returnedIntent != null) {
				Bundle extras = returnedIntent.getExtras();
				if (extras != null) {
					// Because startPhotoZoom sets return-data, the cropped bitmap arrives in the
					// "data" extra rather than as a file.
					Bitmap photo = extras.getParcelable("data");
					String userid = ImagePicker.register_userid();
					// Without a registered user id the crop is dropped and no preview dialog
					// appears.
					if (userid != null && !userid.equals("")) {
						PreviewImage.CreatHeadPictureDialog(this, photo, userid)
								.show();
					}
				}

			}

		}

	}

	/**
	 * 图像裁剪函数
	 * 
	 * @param uri
	 *            : 要裁剪的图片
	 */
	public void startPhotoZoom(Uri uri) {
		// Starts the crop activity; the picked or captured image is cut to a 1:1 square and scaled
		// to 320 by 320 pixels.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 320);
		intent.putExtra("outputY", 320);
		// Asks for the bitmap itself in the result extras, which onActivityResult reads as "data".
		intent.putExtra("return-data", true);
		startActivityForResult(intent, RESULT_REQUEST_CODE);
	}

	/*** 设置头像相关结束 ***/

	/**
	 * 设置用户基本资料
	 * */
	public void setUser(String user_name, String user_token,
			String user_account, String gold, String time) {
		// Writes the login into UserDB. For the same user as last time, the later of the server
		// and local update times wins. A newer server time stores the server gold and time.
		// Otherwise only identity and token are stored and the local gold is uploaded. A different
		// user gets the server values and an emptied props table. An empty gold value is stored as
		// "0".
		if (WebNav.isNULL(gold)) {
			gold = "0";
		}
		String lastUserName = UserDB.queryLastUserName();
		// Compared with the first argument, which every caller fills with the user's token_name.
		if (null != lastUserName && lastUserName.equals(user_name)) {
			// 老用户登录
			Log.e("cxs", "老用户上线");
			// Fallback for either missing time. If both are missing they parse equal, after() is
			// false, and the local gold is uploaded.
			String localtime = "2012-01-01 00:00:00";
			String updateTime = UserDB.queryUpdateTime();
			if (WebNav.isNULL(updateTime)) {
				updateTime = localtime;
			}
			// 本地时间由 DataFileManager.getFormatTimeString 写入，日期与时间之间是逗号
			updateTime = updateTime.replace(",", " ");
			if (WebNav.isNULL(time)) {
				time = localtime;
			}
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				Date localDate = sdf.parse(updateTime);// 转换时间格式
				Date serverdate = sdf.parse(time);// 转换时间格式
				// Only a strictly later server time counts; equal times take the else branch and
				// upload the local gold.
				if (serverdate.after(localDate)) { // 网络时间晚于本地时间
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("user_name", user_name);
					map.put("user_account", user_account);
					map.put("last_user_name", user_name);
					map.put("user_token", user_token);
					map.put("user_gold", gold);
					map.put("update_time", time);
					map.put("is_newdevice", "false");
					UserDB.insert(map);

				} else {

					HashMap<String, String> map = new HashMap<String, String>();
					map.put("user_name", user_name);
					map.put("user_account", user_account);
					map.put("last_user_name", user_name);
					map.put("user_token", user_token);
					map.put("is_newdevice", "false");
					UserDB.insert(map);
					GoldHelper.uploadGold(UserDB.queryGold());
				}

			} catch (Exception e) {
				// If either time fails to parse, only identity and token are stored and no gold is
				// uploaded.
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("user_name", user_name);
				map.put("user_account", user_account);
				map.put("last_user_name", user_name);
				map.put("user_token", user_token);
				map.put("is_newdevice", "false");
				UserDB.insert(map);
			}

		} else {
			Log.e("cxs", "新用户");
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("user_name", user_name);
			map.put("user_account", user_account);
			map.put("last_user_name", user_name);
			map.put("user_token", user_token);
			map.put("user_gold", gold);
			// A new user without a server time is stamped with the current local time from
			// DataFileManager.getFormatTimeString.
			if (WebNav.isNULL(time)) {
				time = DataFileManager.getFormatTimeString();
			}
			map.put("update_time", time);
			map.put("is_newdevice", "false");
			UserDB.insert(map);
			// 新用户登陆 清空道具库数据库
			UserDB.deleteAll_Props();

		}

	}

	/**
	 * 离线包的处理 服务器返回的版本离线包版本大于数据库的版本
	 * 
	 * @param version
	 * @param url
	 * @param state
	 */
	public void current_offline_package_status(final String version,
			final String url, final String state) {
		// state must not be null; any value other than "completed" leaves the package alone.
		if (state.equals("completed")) {
			/**
			 * 服务器返回状态是completed，说明离线包后台已经更新完毕
			 * 之后本地客户端在判断离线包本地版本是否小于服务器返回离线包版本，如果小于代表需要更新，
			 * 如果版本号相同则不需要再次更新
			 * */
			int mv = Integer.valueOf(UserDB.query_props_version());
			int lv = Integer.valueOf(version);
			// 判断离线包版本
			if (lv > mv) {
				PropsControl.getInstance().updateZip(url, new BaseCallback() {

					@Override
					public void onSuccess(Object model) {
						HashMap<String, String> hashMap = new HashMap<String, String>();
						// The version is recorded only after the download succeeds, so after a
						// failed update the next login's check still sees the older version and
						// downloads again.
						hashMap.put("props_version", version);
						UserDB.insert(hashMap);
					}

					@Override
					public void onFailed(Status status, String message) {
						BriraRaInternal.log("ForTest",
								"current_offline_package_status onFailed="
										+ message);
					}
				});
			}
		} else {
			return;
		}
	}

	// 取运营商IMSI
	private String findIMSI() {
		// Stays null when reading the subscriber id throws a SecurityException, because that
		// exception is caught and ignored.
		String imsi = null;
		try {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			imsi = tm.getSubscriberId();
		} catch (SecurityException e) {

		}
		return imsi;
	}

	// 取设备IMEI
	private String findIMEI() {
		// Likewise null when the device id cannot be read for lack of permission; netCodeLogin
		// sends it either way.
		String imei = null;
		try {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			imei = tm.getDeviceId();
		} catch (SecurityException e) {

		}
		return imei;
	}

};
