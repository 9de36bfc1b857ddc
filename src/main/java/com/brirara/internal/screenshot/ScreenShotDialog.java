/*
 * Shows a screenshot sharing dialog over a host activity. onCreate reads the image path, default
 * message and flags from the launching intent, then ScreenShotDialogShow builds the dialog,
 * downloading the image first when the path is an http: URL. For a logged-in user, the game info
 * reply sets which of four network check boxes start ticked and wires the share button. Pressing
 * share either sends the image and text through reqSetScreenShot or, when the first network is
 * unbound, opens CreatBindDialogShow, whose web page reports back through a JavaScript bridge.
 * Bindtype, is_xinlang, putmessage and m_file carry state between these callbacks, and view
 * changes from network callbacks are posted through a main-thread Handler.
 */
package com.brirara.internal.screenshot;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brirara.internal.BriraRaInternal;
import com.brirara.internal.control.BaseCallback;
import com.brirara.internal.control.GameInfo;
import com.brirara.internal.control.GameInfoControl;
import com.brirara.internal.control.ImageLoader;

public class ScreenShotDialog extends Activity {
	private Handler mHandler;
	/**
	 * Intent extra keys read in onCreate; whatever starts this activity must use these same
	 * strings.
	 */
	public static final String EX_FILE = "file";
	public static final String EX_TYPE = "type";
	public static final String EX_ISGAME = "is_game";
	public static final String EX_TYPES = "types";

	String filepath = "";
	String type = "";
	String isgame = "";
	private LoadingDialog loadingDialog;
	/**
	 * Progress shown while a share request runs; every share callback dismisses it again.
	 */
	private LoadingDialog fenxiangDialog;
	/**
	 * Null until reqGameInfo succeeds; the share button and the bind callbacks read it, and the
	 * share button only gets a handler that uses it after it is set.
	 */
	private GameInfo gameInfo;
	private CheckBox cb_xlweibo;
	private CheckBox cb_txweibo;
	private CheckBox cb_renren;
	private CheckBox cb_kaixin;
	/**
	 * Which network the open bind page is for: empty for the first (xlweibo) box, then "tx", "rr"
	 * or "kx". The bind reply reads it to mark that network's status true.
	 */
	private String Bindtype = "";
	/**
	 * Set when share is pressed while the first network is unbound, so a successful bind then
	 * sends the share without a second press.
	 */
	private boolean is_xinlang;
	/**
	 * Local path of a downloaded image: empty until the download finishes, null if it failed. It
	 * is sent instead of filepath when the source is an http URL.
	 */
	String m_file = "";
	private String types = "";
	/**
	 * Share text fixed when share is pressed; kept in a field so the share sent after a bind uses
	 * the same text.
	 */
	static String putmessage;
	/**
	 * Static, so readable without an instance: false while this activity is live with its dialog
	 * shown, true again once it is destroyed.
	 */
	public static boolean isfinish = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(BriraRaInternal.getInstance().getResource(
				"@layout/wo_screenshot_activity"));
		// Created on the main thread, so Runnables posted to it from network callbacks run there;
		// it must exist before any of the dialog's callbacks fire.
		mHandler = new Handler();
		filepath = getIntent().getStringExtra(EX_FILE);
		type = getIntent().getStringExtra(EX_TYPE);
		isgame = getIntent().getStringExtra(EX_ISGAME);
		types = getIntent().getStringExtra(EX_TYPES);
		BriraRaInternal.log("ForTest", "isgame＝" + isgame);
		// Both loading dialogs must exist before ScreenShotDialogShow, whose share handlers show
		// and dismiss them.
		init();
		final String appid = BriraRaInternal.getInstance().getAppID();
		// Without an app ID no dialog is shown and isfinish is not cleared.
		if (appid == null) return;
		// A missing extra becomes an empty string, so the startsWith checks in
		// ScreenShotDialogShow run on a string.
		if(TextUtils.isEmpty(filepath)){
			filepath = ""; 
		}
		ScreenShotDialogShow(ScreenShotDialog.this,
					filepath, appid).show();
		is_xinlang = false;
		isfinish = false;
	}

	public void init() {
		loadingDialog = new LoadingDialog(this, "截图中,请稍候...");
		loadingDialog.setCancelable(true);
		loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				ScreenShotDialog.this.finish();
			}
		});
		fenxiangDialog = new LoadingDialog(this, "分享中,请稍候...");
		// Cancelable without a listener: backing out hides only the progress, and the share
		// callbacks still run when the reply comes.
		fenxiangDialog.setCancelable(true);
	}

	public void updateScreenShot() {

	}
	
	/**
	 * Builds and returns the share dialog without showing it; the caller calls show(). An http:
	 * URL is downloaded and then displayed, an empty path leaves the image blank, and anything
	 * else is loaded as a local path. For a logged-in user the share button gets no handler until
	 * the game info reply arrives.
	 */
	public Dialog ScreenShotDialogShow(final Activity activity,
			final String filepath, final String appid) {
		// Reset so a share pressed before the download finishes sends an empty path rather than
		// one left from an earlier dialog.
		m_file = "";// 初始化
		// Created on the main thread so the download callback can post the image update back to
		// it.
		final Handler handler = new Handler();
		final Dialog dialog = new Dialog(activity, BriraRaInternal
				.getInstance().getResource("@style/Transparent"));
		dialog.setContentView(BriraRaInternal.getInstance().getResource(
				"@layout/wo_screenshot"));
		setDimAmount(dialog, 0.7f);
		final ImageView img = (ImageView) dialog
				.findViewById(BriraRaInternal.getInstance().getResource(
						"@id/of_screen_img"));
		BriraRaInternal.log("ForTest", "filepath＝" + filepath);
		if (filepath.startsWith("http:")) {
			ImageLoader.downLoad(filepath, new ImageLoader.DownloadCallback() {
				@Override
				public void onSuccess(final String mfilePath) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							img.setImageURI(Uri.parse(mfilePath));
							m_file = mfilePath;
							BriraRaInternal.log("ForTest", "m_file＝" + m_file);
							img.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									BriraRaInternal.log("ForTest", "shoot image onClick ");
								}
							});
						}
					});
				}

				@Override
				public void onFailed(int responseCode, String errorMessage) {
					BriraRaInternal.log("ForTest", "errorMessage＝" + errorMessage);
					// A null m_file is then what a share of an http image sends.
					m_file = null;
				}
			});
		} else if(filepath.equals("") || filepath == null ){
			BriraRaInternal.log("ForTest", "shoot image＝ null ");
		} else{
			// A local path is shown at once, with a toast naming where the image was saved.
			img.setImageURI(Uri.parse(filepath));
			Toast.makeText(activity, "图片已保存在"+filepath, Toast.LENGTH_LONG).show();
			img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BriraRaInternal.log("ForTest", "shoot image onClick ");
				}
			});
		}
		final TextView tx_word = (TextView) dialog.findViewById(BriraRaInternal
				.getInstance().getResource("@id/of_screen_word"));
		final EditText ed = (EditText) dialog.findViewById(BriraRaInternal
				.getInstance().getResource("@id/of_screen_ed"));
		ed.addTextChangedListener(new TextWatcher() {
			private CharSequence temp;
			private int selectionStart;
			private int selectionEnd;
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				temp = s;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// getStringLength counts non-ASCII characters as two units, so the 240-unit limit
				// is 120 Chinese or 240 ASCII characters. The label shows half the units left: 10
				// Chinese characters give 20 units and (240-20)/2 = 110.
				int zwcount = getStringLength(ed.getText().toString());
				tx_word.setText(String.valueOf(((240-zwcount)/2) + "字"));
				selectionStart = ed.getSelectionStart();
				selectionEnd = ed.getSelectionEnd();
				if (zwcount > 240) {
					// With the cursor at the start (text set by code, or after setText below) the
					// last character goes.
					if (selectionStart == 0) {
						selectionStart = selectionEnd = s.length();
					}
					// Removes the character before the cursor together with any selection. setText
					// runs this watcher again, so trimming repeats one character per pass until
					// the count is at most 240.
					s.delete(selectionStart - 1, selectionEnd);
					int tempSelection = selectionStart;
					ed.setText(s);
					// min keeps the cursor inside the text, which may now be shorter than the old
					// cursor position.
					ed.setSelection(Math.min(tempSelection, ed.length()));
				}
			}
		});
		// Cancelling the dialog finishes the activity too, just as the cancel button does.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				ScreenShotDialog.this.finish();
			}
		});
		Button bt_cancel = (Button) dialog.findViewById(BriraRaInternal
				.getInstance().getResource("@id/of_screen_bt_cancel"));
		bt_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				ScreenShotDialog.this.finish();
			}
		});
		final Button bt_fenxiang = (Button) dialog
				.findViewById(BriraRaInternal.getInstance().getResource(
						"@id/of_screen_bt"));
		cb_xlweibo = (CheckBox) dialog.findViewById(BriraRaInternal.getInstance().getResource(
						"@id/xweibo_cb"));
		cb_txweibo = (CheckBox) dialog.findViewById(BriraRaInternal.getInstance().getResource(
						"@id/tweibo_cb"));
		cb_renren = (CheckBox) dialog.findViewById(BriraRaInternal.getInstance().getResource(
						"@id/renren_cb"));
		cb_kaixin = (CheckBox) dialog.findViewById(BriraRaInternal.getInstance().getResource(
						"@id/kaixin_cb"));

		// Without a login every share control only shows a login prompt, and each box is forced
		// back to unticked; setChecked(false) runs the listener once more only when the state
		// actually changed.
		if (!BriraRaInternal.getInstance().isUserLoggedIn()) {
			bt_fenxiang.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show();
				}
			});
			cb_xlweibo.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {  
	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {  
	                cb_xlweibo.setChecked(false);
	                Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show();  
	            }  
	        }); 
			cb_txweibo.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {  
	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {  
	                cb_txweibo.setChecked(false);
	                Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show();  
	            }  
	        }); 
			cb_renren.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {  
	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {  
	                cb_renren.setChecked(false);
	                Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show();  
	            }  
	        }); 
			cb_kaixin.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {  
	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {  
	                cb_kaixin.setChecked(false);
	                Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show();  
	            }  
	        }); 
		} else {
				// The game info reply supplies the initial box states, the default message and the
				// bind URLs; as in the failure path, all view work is posted through mHandler.
				GameInfoControl.getInstance().reqGameInfo(appid,
						new BaseCallback() {
							@Override
							public void onSuccess(Object model) {
								BriraRaInternal.log("ForTest", "游戏信息请求成功");
								gameInfo = (GameInfo) model;
								mHandler.post(new Runnable() {
									public void run() {
										// A message from the intent takes priority over the game's
										// default text.
										if (TextUtils.isEmpty(type)) {
											ed.setText(gameInfo
													.getMessage());
										} else {
											ed.setText(type);
										}
										 	bt_fenxiang
											.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													// 输入为空时使用默认分享文案
													if(ed.getText().toString().trim().equals("") || ed.getText().toString().trim() == null){
														if (TextUtils.isEmpty(type)) {
															putmessage = gameInfo
																	.getMessage();
														} else {
															putmessage = type;
														}
													}else{
														putmessage = ed.getText().toString().trim();
													}

													BriraRaInternal.log("ForTest", "分享");
													// 新浪微博绑定
													if (!gameInfo
															.getWeibo_status()
															.equals("true")
															&& cb_xlweibo
																	.isChecked()) {
														// At share time only the first network is checked
														// for binding; the other three boxes can only stay
														// ticked once bound, because their listeners untick
														// them and open the bind page instead.
														CreatBindDialogShow(
																activity,
																gameInfo.getWeibo_url(),
																cb_xlweibo)
																.show();
														// Marks the pending bind as the first network and
														// tells the bind reply to send the share once
														// binding succeeds.
														Bindtype = "";
														is_xinlang = true;
													} else {
														// 分享
														fenxiangDialog.show();
														// For an http source the downloaded copy's path is
														// sent; otherwise filepath is sent as given.
														GameInfoControl
																.getInstance()
																.reqSetScreenShot(
																		filepath.startsWith("http")?m_file:filepath,
																		BriraRaInternal
																				.getInstance()
																				.getAppID(),
																		putmessage,
																		cb_xlweibo
																				.isChecked(),
																		cb_txweibo
																				.isChecked(),
																		cb_renren
																				.isChecked(),
																		cb_kaixin
																				.isChecked(),
																		isgame,
																		types,
																		new BaseCallback() {
																			@Override
																			public void onSuccess(
																					Object model) {
																				// Success closes the dialog and the activity;
																				// failure only hides the progress, so the user can
																				// press share again.
																				dialog.dismiss();
																				ScreenShotDialog.this
																						.finish();
																				Toast.makeText(
																						activity,
																						"分享成功",
																						Toast.LENGTH_SHORT)
																						.show();
																				fenxiangDialog
																						.dismiss();
																				;
																			}
																			@Override
																			public void onFailed(
																					Status status,
																					String message) {
																				Toast.makeText(
																						activity,
																						message,
																						Toast.LENGTH_SHORT)
																						.show();
																				fenxiangDialog
																						.dismiss();
																				;
																			}
																		});
													}
												}
											});
										// The first box always starts ticked, whatever its status;
										// its binding is handled when share is pressed.
										cb_xlweibo.setChecked(true);
										// 腾讯微博
										if (gameInfo.getTx_status().equals(
												"true")) {
											cb_txweibo.setChecked(true);
										} else {
											cb_txweibo.setChecked(false);
										}
										cb_txweibo
												.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
													public void onCheckedChanged(
															CompoundButton buttonView,
															boolean isChecked) {
														if (isChecked == true
																&& !gameInfo.tx_status
																		.equals("true")) {
															// Unticked until the bind succeeds; the bind reply
															// ticks it again through the checkBox it was given.
															cb_txweibo
																	.setChecked(false);
															CreatBindDialogShow(
																	activity,
																	gameInfo.getTx_url(),
																	cb_txweibo)
																	.show();
															Bindtype = "tx";
														}
													}
												});
										// 人人
										if (gameInfo.getRenren_status().equals(
												"true")) {
											cb_renren.setChecked(true);
										} else {
											cb_renren.setChecked(false);
										}
										cb_renren
												.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
													public void onCheckedChanged(
															CompoundButton buttonView,
															boolean isChecked) {
														if (isChecked == true
																&& !gameInfo.renren_status
																		.equals("true")) {
															cb_renren
																	.setChecked(false);
															CreatBindDialogShow(
																	activity,
																	gameInfo.getRenren_url(),
																	cb_renren)
																	.show();
															Bindtype = "rr";
														}
													}
												});
										// 开心
										if (gameInfo.getKaixing_status().equals(
												"true")) {
											cb_kaixin.setChecked(true);
										} else {
											cb_kaixin.setChecked(false);
										}
										cb_kaixin
												.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
													public void onCheckedChanged(
															CompoundButton buttonView,
															boolean isChecked) {
														if (isChecked == true
																&& !gameInfo.kaixing_status
																		.equals("true")) {
															cb_kaixin
																	.setChecked(false);
															CreatBindDialogShow(
																	activity,
																	gameInfo.getKaixin_url(),
																	cb_kaixin)
																	.show();
															Bindtype = "kx";
														}
													}
												});
									}
								});
							}

							@Override
							public void onFailed(Status status, final String message) {
								// 请求失败的回调不在主线程，提示和按钮都交给主线程
								mHandler.post(new Runnable() {
									public void run() {
								Toast.makeText(ScreenShotDialog.this, message,
										Toast.LENGTH_SHORT).show();
								// With no game info the share button only repeats the error
								// message.
								bt_fenxiang
										.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												Toast.makeText(activity,
														message,
														Toast.LENGTH_SHORT)
														.show();
											}
										});
									}
								});
							}

						});
		}
		return dialog;
	}

	/**
	 * Set the Dialog background dim amount 半透明
	 */
	public static void setDimAmount(Dialog dialog, float dimAmount) {
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.dimAmount = dimAmount;
		dialog.getWindow().setAttributes(lp);
	}

	/**
	 * Builds, without showing, a dialog whose WebView loads Url. The page reports the result by
	 * calling NativeBrowser.returnValue, which sends it with the current Bindtype to reqShareInfo
	 * and closes the dialog at once, before the reply. On success the matching gameInfo status
	 * becomes true and checkBox is ticked; if a share was waiting (is_xinlang), it is sent then.
	 */
	public Dialog CreatBindDialogShow(final Activity activity,
			final String Url, final CheckBox checkBox) {

		final Dialog dialog = new Dialog(activity, BriraRaInternal
				.getInstance().getResource("@style/Transparent"));
		dialog.setContentView(BriraRaInternal.getInstance().getResource(
				"@layout/wo_screenshot_bind"));
		WebView webView = (WebView) dialog.findViewById(BriraRaInternal
				.getInstance().getResource("@id/of_screenshot_web"));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSavePassword(false);
		webView.getSettings().setSaveFormData(false);
		// Page script reaches returnValue under the name NativeBrowser; the bridge calls it off
		// the main thread, so the success work is posted through mHandler.
		webView.addJavascriptInterface(new JSInterface() {
			@JavascriptInterface
			public void returnValue(final String returnresult) {
				BriraRaInternal.log("ForTest", "绑定returnValue= " + returnresult);
				GameInfoControl.getInstance().reqShareInfo(returnresult,
						Bindtype, new BaseCallback() {
							@Override
							public void onSuccess(Object model) {
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										BriraRaInternal.log("ForTest", "绑定成功 Bindtype="
												+ Bindtype);
										// Bindtype is read when the reply arrives, so opening
										// another bind page before then changes which status gets
										// set.
										if (Bindtype.equals("")) {
											gameInfo.setWeibo_status("true");
										} else if (Bindtype.equals("tx")) {
											gameInfo.setTx_status("true");
										} else if (Bindtype.equals("rr")) {
											gameInfo.setRenren_status("true");
										} else if (Bindtype.equals("kx")) {
											gameInfo.setKaixing_status("true");
										}
										checkBox.setChecked(true);
										if (is_xinlang) {
											// 分享
											fenxiangDialog.show();
											// Sends filepath and the putmessage fixed by the
											// earlier share press.
											GameInfoControl
													.getInstance()
													.reqSetScreenShot(
															filepath,
															BriraRaInternal
																	.getInstance()
																	.getAppID(),
															putmessage,
															cb_xlweibo
																	.isChecked(),
															cb_txweibo
																	.isChecked(),
															cb_renren
																	.isChecked(),
															cb_kaixin
																	.isChecked(),
															isgame,
															types,
															new BaseCallback() {
																@Override
																public void onSuccess(
																		Object model) {
																	
																	// In this path both outcomes close the activity and
																	// report through displayErrorDialog instead of a
																	// toast.
																	dialog.dismiss();
																	ScreenShotDialog.this.finish();
																	BriraRaInternal
																			.getInstance()
																			.displayErrorDialog(
																					"分享成功");
																	fenxiangDialog
																			.dismiss();
																}

																@Override
																public void onFailed(
																		Status status,
																		String message) {
																	fenxiangDialog.dismiss();
																	dialog.dismiss();
																	ScreenShotDialog.this.finish();
																	BriraRaInternal
															.getInstance()
															.displayErrorDialog(
																			message);
																}
															});
										}

									}
								});
							}

							@Override
							public void onFailed(Status status, String message) {
								// On failure the box stays unticked and its status unchanged, so
								// ticking it again reopens a bind page.
								BriraRaInternal.getInstance()
								.displayErrorDialog(message);
							}
						});
				dialog.dismiss();
			}
		}, "NativeBrowser");
		// Setting any WebViewClient makes the WebView load followed links itself instead of
		// passing them to a browser app.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
			}
		});
		webView.loadUrl(Url);
		setDimAmount(dialog, 0.7f);
		return dialog;
	}

	/**
	 * Empty base type; the bridged method is declared on the anonymous subclass passed to
	 * addJavascriptInterface.
	 */
	public class JSInterface {
	}

	/**
	 * Counts width in units: a character whose first encoded byte in the default charset is above
	 * 128 counts 2, any other 1. For "ab中" under UTF-8, 中 starts with byte 0xE4 (228), giving
	 * 1+1+2 = 4; an empty string gives 0.
	 */
	public static int getStringLength(String string) {
		int allLength = 0;
		int length = string.length();
		for (int i = 0; i < length; i++) {
			String ss = string.substring(i, i + 1);
			byte[] b = ss.getBytes();
			if ((b[0] & 0x000000FF) > 128) {
				allLength = allLength + 2;
			} else {
				allLength = allLength + 1;
			}
		}
		return allLength;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Set here so isfinish turns true however the activity was finished.
		isfinish = true;
	}
}
