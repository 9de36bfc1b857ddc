/*
 * Tests DownloadNotification through Robolectric: init posts a notification and update rewrites
 * its text and progress bar. shown reads the notification posted under id 7 and inflates its
 * RemoteViews into real views, so the texts can be read by resource name. A second init for
 * another app must leave the first one's intent as it was.
 */
package com.brirara.internal.resumingdownload;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brirara.SdkTestCase;
import com.brirara.internal.BriraRaInternal;
import com.brirara.internal.ui.WebNav;

import java.util.HashMap;

import org.junit.Test;

public class DownloadNotificationTest extends SdkTestCase {

    private View shown() {
        NotificationManager nm = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(7);
        // apply inflates the RemoteViews into a view tree, since a posted Notification holds no
        // views of its own.
        return n.contentView.apply(game, new FrameLayout(game));
    }

    private String text(View v, String id) {
        // Ids are found by name through BriraRaInternal.getResource, as the layout's generated ids
        // are not used here.
        return ((TextView) v.findViewById(BriraRaInternal.getInstance().getResource(id))).getText().toString();
    }

    private void start() {
        start("星际农场", "7");
    }

    private void start(String name, String id) {
        // The app name and id are passed under keys prefixed with WebNav.packageName.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(WebNav.packageName + "app_name", name);
        map.put(WebNav.packageName + "app_id", id);
        DownloadNotification.init(map, game);
    }

    @Test
    public void initPostsTheNotificationAndUpdateShowsThePercentage() {
        start();
        View v = shown();
        assertEquals("星际农场", text(v, "@id/notification_app_name"));
        assertEquals("初始化中", text(v, "@id/notification_textview"));

        // The percentage is passed as a string; "42" must show as "42%" and set the bar to 42.
        DownloadNotification.update("星际农场", "7", "42");
        v = shown();
        assertEquals("42%", text(v, "@id/notification_textview"));
        ProgressBar bar = v.findViewById(BriraRaInternal.getInstance().getResource("@id/notification_progress"));
        assertEquals(42, bar.getProgress());

        // A second download does not take over the first one's notification.
        start("海岛餐厅", "8");
        DownloadNotification.update("星际农场", "7", "43");
        NotificationManager nm = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        // The content intent of notification 7 still carries app_id "7" after init ran for app
        // "8".
        assertEquals("7", shadowOf(shadowOf(nm).getNotification(7).contentIntent)
                .getSavedIntent().getStringExtra("app_id"));
    }

    @Test
    public void updateShowsTheEndStates() {
        start();
        // "100" and "-1" are not shown as percentages: each gives its own end text.
        DownloadNotification.update("星际农场", "7", "100");
        assertEquals("下载完成", text(shown(), "@id/notification_textview"));
        DownloadNotification.update("星际农场", "7", "-1");
        assertEquals("下载失败", text(shown(), "@id/notification_textview"));
    }
}
