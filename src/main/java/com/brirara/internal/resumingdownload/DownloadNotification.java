/*
 * Shows one progress notification per app id, built from a remote layout resolved through
 * BriraRaInternal. init must run first: it sets the shared context and NotificationManager and
 * stores the notification under the app id. update later looks that notification up, rebuilds its
 * view with new progress and re-posts it under the same id.
 */
package com.brirara.internal.resumingdownload;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.brirara.internal.BriraRaInternal;
import com.brirara.internal.ui.WebNav;

import java.util.HashMap;

public class DownloadNotification {
	private static NotificationManager nm;
	private static Context mcontext;
	private static Notification n;
	/** 每个应用一个通知，更新时用它自己的 */
	private static HashMap<Integer, Notification> notifications = new HashMap<Integer, Notification>();

	public static final String PACKAGE_ADD_URI = "android.intent.action.PACKAGE_ADDED";
	public static final String PACKAGE_REMOVED_URI = "android.intent.action.PACKAGE_REMOVED";

	public static void init(HashMap<String, String> map,Context context) {
		mcontext = context;

		nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		n = new Notification();

		n.icon = BriraRaInternal.getInstance().getResource(
				"@android:drawable/stat_sys_download");

		RemoteViews ov = new RemoteViews(context.getPackageName(),
				BriraRaInternal.getInstance().getResource(
						"@layout/wo_download_progress_layout"));

		ov.setProgressBar(
				BriraRaInternal.getInstance().getResource(
						"@id/notification_progress"), 100, 0, false);

		ov.setTextViewText(
				BriraRaInternal.getInstance().getResource(
						"@id/notification_textview"), "初始化中");

		ov.setTextViewText(
				BriraRaInternal.getInstance().getResource(
						"@id/notification_app_name"), String.valueOf(map
						.get(WebNav.packageName+"app_name")));

		n.contentView = ov;

		// The app id, read under a key prefixed with WebNav.packageName, is both the notification
		// id and the PendingIntent request code, so each app gets its own notification and intent.
		int appid = Integer.valueOf(map.get(WebNav.packageName+"app_id"));

		 Intent completingIntent = new Intent(mcontext, WebNav.class);
		 completingIntent.setData(Uri.parse("package:" + ""));
		 completingIntent.putExtra("app_id", appid+"");

		// FLAG_UPDATE_CURRENT makes a repeated init for the same id replace the extras of the
		// existing PendingIntent.
		n.contentIntent = PendingIntent.getBroadcast(context, appid,
				completingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notifications.put(appid, n);
		nm.notify(appid, n);
	}

	/**
	 * progress is a whole-number string. "100" switches to the done text and icon, "-1" shows the
	 * failure text, and anything else is shown as a percentage. Every value is also parsed into
	 * the bar, so a non-numeric one throws.
	 */
	public static void update(String appname, String appid, String progress) {
		n = notifications.get(Integer.valueOf(appid));
		// A new RemoteViews is built each time rather than editing the old one, which is why every
		// field is set again here.
		RemoteViews ov = new RemoteViews(mcontext.getPackageName(),
				BriraRaInternal.getInstance().getResource(
						"@layout/wo_download_progress_layout"));
		ov.setProgressBar(BriraRaInternal.getInstance().getResource(
				"@id/notification_progress"), 100, Integer.valueOf(progress),
				false);
		ov.setTextViewText(BriraRaInternal.getInstance().getResource(
				"@id/notification_app_name"), appname);
		if (progress.equals("100")) {
			ov.setTextViewText(BriraRaInternal.getInstance().getResource(
					"@id/notification_textview"), "下载完成");
			n.icon = BriraRaInternal.getInstance().getResource(
					"@android:drawable/stat_sys_download_done");
		} else if (progress.equals("-1")) {
			ov.setTextViewText(BriraRaInternal.getInstance().getResource(
					"@id/notification_textview"), "下载失败");
		} else
			ov.setTextViewText(BriraRaInternal.getInstance().getResource(
					"@id/notification_textview"), progress + "%");
		n.contentView = ov;
		nm.notify(Integer.valueOf(appid), n);
	}
}
