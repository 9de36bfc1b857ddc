/*
 * Starts a floating-window service and takes screenshots, then opens a ScreenShotDialog activity
 * with the saved file's path. The constructor stores an activity provider in a static field that
 * onClick shares, and at once starts the service; until an instance has been built,
 * showFloatingWindow and onClick return without doing anything. ScreenShot instead takes its
 * activity as an argument and so works without an instance. Both capture paths name the file
 * "/screenshot" plus digits plus ".png", toast the message on capture failure, and only log a
 * CaptureException.
 */
package com.brirara.api.resource;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.brirara.internal.BriraRaInternal;
import com.brirara.internal.screenshot.CaptureUtil;
import com.brirara.internal.screenshot.FloatingWindowService;
import com.brirara.internal.screenshot.ScreenShotCallback;
import com.brirara.internal.screenshot.ScreenShotDialog;
import com.brirara.internal.screenshot.getActivityInstance;

import java.util.UUID;

public class ScreenShotHelp {

    /**
     * Static, so the provider given to the most recently built instance is the one every later
     * onClick uses.
     */
    static getActivityInstance getActivity;

    public ScreenShotHelp(getActivityInstance geActivity) {
        getActivity = geActivity;
        showFloatingWindow();
    }

    /**
     * 悬浮窗服务
     */
    public void showFloatingWindow() {
        if (getActivity == null) {
            return;
        }
        Activity activity = getActivity.getActivityInstance();
        // The intent names the service class directly and also sets an action string on it.
        Intent show = new Intent(activity, FloatingWindowService.class);
        show.setAction("com.brirara.internal.screenshot.FloatingWindowService");
        activity.startService(show);
    }

    /*
     * 悬浮窗按钮操作
     */
    public static void onClick() {
        try {
            if (getActivity == null) {
                return;
            }
            Activity activity = getActivity.getActivityInstance();

            String uuid = "";

            // 随机文件名
            long lUUID = UUID.randomUUID().getLeastSignificantBits();
            // The long is split on "-" so the name never carries a sign: -1234 gives ["", "1234"]
            // and takes "1234", while 5678 gives ["5678"] and takes that.
            String[] s = String.valueOf(lUUID).split("-");
            if (s.length > 1) {
                uuid = s[1];
            } else {
                uuid = s[0];
            }

            // On success the dialog gets the path under "file" and the string "true", not a
            // boolean, under "is_game"; ScreenShot sends a "type" text extra instead.
            CaptureUtil.capture2album(activity, "/screenshot" + uuid + ".png", new ScreenShotCallback() {

                @Override
                public void onSuccess(String filepath) {
                    Intent intent = new Intent();
                    intent.setClass(activity, ScreenShotDialog.class);

                    intent.putExtra("file", filepath);
                    intent.putExtra("is_game", "true");

                    activity.startActivity(intent);
                }

                @Override
                public void onFailed(String message) {
                    BriraRaInternal.log("ForTest", message);
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();

                }
            });

        }

        catch (CaptureUtil.CaptureException e) {
            // Only CaptureException is caught here; any other exception from the capture call
            // reaches the caller of onClick.
            Log.e("ClickableToast", e.getMessage());
            e.printStackTrace();
        }

    }

    /*
     * 截图方法
     */
    public static void ScreenShot(final Activity maActivity) {

        try {
            String uuid = "";

            // 随机文件名
            long lUUID = UUID.randomUUID().getLeastSignificantBits();
            String[] s = String.valueOf(lUUID).split("-");
            if (s.length > 1) {
                uuid = s[1];
            } else {
                uuid = s[0];
            }
            // Uses the activity passed in rather than the static provider, so no ScreenShotHelp
            // needs to exist first.
            CaptureUtil.capture2album(maActivity, "/screenshot" + uuid + ".png", new ScreenShotCallback() {
                @Override
                public void onSuccess(String filepath) {
                    Intent intent = new Intent();
                    intent.setClass(maActivity, ScreenShotDialog.class);
                    intent.putExtra("file", filepath);
                    // A fixed share message is sent under "type", and no "is_game" extra is set.
                    intent.putExtra("type", "我正在使用Wo+社区中心，你也快来吧");
                    maActivity.startActivity(intent);
                }

                @Override
                public void onFailed(String message) {
                    BriraRaInternal.log("ForTest", message);
                    Toast.makeText(maActivity, message, Toast.LENGTH_SHORT).show();
                }
            });

        }

        catch (CaptureUtil.CaptureException e) {
            // Capture errors are only logged; no toast is shown for them.
            Log.e("ClickableToast", e.getMessage());
            e.printStackTrace();
        }

    }
}
