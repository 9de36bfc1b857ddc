package com.brirara.internal.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import com.brirara.internal.BriraRaInternal;
import com.brirara.internal.ImagePicker;
import com.brirara.internal.PreviewImge.PreviewImage;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 社区网页：显示 webui 页面，页面与 SDK 之间通过 JavaScript 交互
 */
public class WebNav extends Activity {
	/** webui 目录，结尾没有 / */
	public static String rootPath;
	public static String packageName;
	public static int WIDTH;
	public static int HEIGHT;

	private static WebNav shown;
	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		setContentView(webView);
		File index = new File(rootPath, "index.html");
		if (index.exists()) {
			webView.loadUrl("file://" + index.getAbsolutePath());
		} else {
			webView.loadUrl(BriraRaInternal.getInstance().getServerUrl() + "/webui/index.html");
		}
		shown = this;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (shown == this) {
			shown = null;
		}
	}

	public static boolean isNULL(String s) {
		return s == null || s.equals("") || s.equals("null");
	}

	/** 在显示中的页面里执行 JavaScript */
	public static void executeJavascript(final String js) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (shown != null) {
					shown.webView.loadUrl("javascript:" + js);
				}
			}
		});
	}

	/** 相册选中的图片打开发送对话框 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != ImagePicker.REQUEST_INSTANT_MESSAGE_PICTURE || resultCode != RESULT_OK || data == null) {
			return;
		}
		try {
			Bitmap bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(data.getData()));
			PreviewImage.CreatPictureDialog(this, bitmap, rootPath + "/images/instant_message.jpg",
					ImagePicker.getreceiver_id(), getWindowManager().getDefaultDisplay()).show();
		} catch (FileNotFoundException e) {
			Log.e("cxs", "无法读取图片", e);
		}
	}
}
