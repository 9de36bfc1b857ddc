/*
 * Shows a short toast at the top centre of the screen, with no offset.
 */
package com.brirara.internal.notifications;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * 屏幕顶部的简短提示
 */
public class TopNotification {

	public static void show(Context context, String text) {
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
		toast.show();
	}
}
