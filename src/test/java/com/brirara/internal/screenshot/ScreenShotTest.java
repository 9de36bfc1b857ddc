/*
 * Tests the screenshot feature under Robolectric with native graphics, so bitmaps are really drawn
 * and decoded. gameScreen puts a text scene on screen and makes external storage mounted; a
 * capture is saved under DCIM/Wo and opens ScreenShotDialog, caught by nextShareDialog. The share
 * tests drive that dialog: the text counter, the platform boxes, the binding web page answered
 * through answer, and uploads seen through server.uploads and nextUpload. page keeps the last
 * dialog activity so a test can check that it finished.
 */
package com.brirara.internal.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.brirara.SdkTestCase;
import com.brirara.api.BriraRa;
import com.brirara.api.resource.ScreenShotHelp;
import com.brirara.internal.BriraRaInternal;
import com.brirara.internal.ui.NewIntroFlow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collections;

import standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenShotTest extends SdkTestCase {

    @Before
    public void gameScreen() {
        // Storage must read as mounted, or a capture ends in the no-sdcard toast checked at the
        // end of the screenshot test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(Environment.getExternalStorageDirectory(), "DCIM").mkdir();
        TextView scene = new TextView(game);
        scene.setText("第一关 得分 1200");
        scene.setTextSize(30);
        game.setContentView(scene);
        // Throws away any activity start already queued, so nextShareDialog only sees starts the
        // test itself causes.
        shadowOf(game).getNextStartedActivity();
    }

    static int id(String name) {
        return BriraRaInternal.getInstance().getResource("@id/" + name);
    }

    private Intent nextShareDialog() throws Exception {
        // Peeks first so the wait does not consume the intent, then takes it and checks that it
        // opens ScreenShotDialog.
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent i = shadowOf(game).getNextStartedActivity();
        assertEquals(ScreenShotDialog.class.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void floatingButtonShowsWhileTheGameIsInFrontAndATapTakesAScreenshot() throws Exception {
        RunningTaskInfo task = new RunningTaskInfo();
        task.baseActivity = task.topActivity = new ComponentName(game, "org.example.game.Main");
        // A single task with the game's component on top makes the game count as the app in front.
        shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        new ScreenShotHelp(() -> game);
        // Building ScreenShotHelp must start FloatingWindowService; its start intent is used to
        // build the service by hand.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FloatingWindowService.class.getName(), start.getComponent().getClassName());
        ServiceController<FloatingWindowService> service = Robolectric.buildService(FloatingWindowService.class, start);
        FloatingWindowService s = service.create().startCommand(0, 1).get();
        try {
            waitFor(() -> s.layout.isAttachedToWindow());
            View button = s.layout.getChildAt(0);
            // Down and up 90 ms apart with a move of 3 px and 2 px must count as a tap and open
            // the share dialog.
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
            button.dispatchTouchEvent(MotionEvent.obtain(0, 90, MotionEvent.ACTION_UP, 103, 198, 0));
            String file = nextShareDialog().getStringExtra("file");
            assertTrue(new File(file).isFile());

            // Another activity on top must detach the floating button.
            task.topActivity = new ComponentName(game, NewIntroFlow.class.getName());
            waitFor(() -> !s.layout.isAttachedToWindow());

            // Once the service is destroyed the button stays away, the game in front or not.
            task.topActivity = task.baseActivity;
            waitFor(() -> s.layout.isAttachedToWindow());
            service.destroy();
            waitFor(() -> !s.layout.isAttachedToWindow());
            // Waits 600 ms and checks again, so a re-attach made after destroy would still be
            // caught.
            Thread.sleep(600);
            assertFalse(s.layout.isAttachedToWindow());
        } finally {
            // Unbinding in finally releases the service even when an assertion fails.
            service.unbind();
        }
    }

    @Test
    public void screenshotIsSavedInTheAlbumAndOpensTheShareDialog() throws Exception {
        ScreenShotHelp.ScreenShot(game);
        Intent i = nextShareDialog();
        File file = new File(i.getStringExtra("file"));
        // The shot is saved in DCIM/Wo under external storage.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "DCIM/Wo"), file.getParentFile());
        Bitmap shot = BitmapFactory.decodeFile(file.getPath());
        // The bitmap has the decor view's width, so it covers the whole window.
        assertEquals(game.getWindow().getDecorView().getWidth(), shot.getWidth());

        Robolectric.buildActivity(ScreenShotDialog.class, i).setup();
        // Opening the dialog toasts the saved path and shows the share Dialog.
        assertEquals("图片已保存在" + i.getStringExtra("file"), ShadowToast.getTextOfLatestToast());
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        ScreenShotHelp.ScreenShot(game);
        // With storage removed the capture cannot be saved; the toast comes later, hence the wait.
        waitFor(() -> ShadowToast.showedToast("无法访问sdcard"));
    }

    /**
     * Writes a 40 × 30 PNG where captures go, so dialog and upload tests need no real capture; its
     * width is checked after the upload.
     */
    private String shot() throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), "DCIM/Wo/shot.png");
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f.getPath();
    }

    private ActivityController<ScreenShotDialog> page;

    /** Opens the share page on a screenshot and waits for the game info when logged in. */
    private Dialog share() throws Exception {
        // is_game is passed as the string "true".
        page = Robolectric.buildActivity(ScreenShotDialog.class,
                new Intent().putExtra("file", shot()).putExtra("is_game", "true")).setup();
        Dialog d = ShadowDialog.getLatestDialog();
        if (BriraRaInternal.getInstance().isUserLoggedIn()) {
            // When logged in, the text box fills only once the game info has arrived; logged out
            // there is nothing to wait for.
            waitFor(() -> text(d, "of_screen_ed").length() > 0);
        }
        return d;
    }

    static String text(Dialog d, String view) {
        return ((TextView) d.findViewById(id(view))).getText().toString();
    }

    static CheckBox box(Dialog d, String view) {
        return (CheckBox) d.findViewById(id(view));
    }

    @Test
    public void shareSendsThePictureWithTheGameTextToTheCheckedPlatforms() throws Exception {
        logIn("shot-share");
        Dialog d = share();
        // The default text names the game from the server's game info.
        assertEquals("我正在玩《示例游戏》，快来和我一起玩吧！", text(d, "of_screen_ed"));
        assertTrue(box(d, "xweibo_cb").isChecked());
        assertFalse(box(d, "tweibo_cb").isChecked());
        // The weibo box starts checked; this click unchecks it, so the upload below sends an empty
        // platform list.
        box(d, "xweibo_cb").performClick();
        ((EditText) d.findViewById(id("of_screen_ed"))).setText("第一关通关了!");
        // The limit counts 240 half-width units: six full-width characters (12) plus "!" (1) use
        // 13, leaving 227, shown as 113 characters after rounding down.
        assertEquals("113字", text(d, "of_screen_word"));

        // Counting uploads first lets nextUpload return only the one this click makes.
        int before = server.uploads().size();
        d.findViewById(id("of_screen_bt")).performClick();
        StandInServer.Upload up = nextUpload(before);
        // The picture goes up in the screenshot field with the typed message and the game id.
        assertEquals("screenshot", up.field);
        assertEquals("第一关通关了!", up.fields.get("message"));
        assertEquals("", up.fields.get("platform"));
        assertEquals(GAME_ID, up.fields.get("game_id"));
        waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
        // A successful share ends the dialog activity.
        assertTrue(page.get().isFinishing());
    }

    @Test
    public void theCounterShowsCharactersLeftOf240HalfWidthUnits() throws Exception {
        EditText ed = (EditText) share().findViewById(id("of_screen_ed"));
        // "abc" uses 3 units, leaving 237, which rounds down to 118 characters.
        ed.setText("abc");
        assertEquals("118字", text(ShadowDialog.getLatestDialog(), "of_screen_word"));
        // 120 full-width characters fill all 240 units exactly.
        String full = "赢".repeat(120);
        ed.setText(full);
        assertEquals("0字", text(ShadowDialog.getLatestDialog(), "of_screen_word"));
        ed.setSelection(120);
        // Appending at the end of a full box is refused, so the text stays as it was.
        ed.getText().append("了");
        assertEquals(full, ed.getText().toString());
        // Set by code, the cursor stands at the start: the text is cut at its end.
        ed.setText(full + "了了");
        assertEquals(full, ed.getText().toString());
    }

    @Test
    public void aRefusedGameInfoRequestIsShownAndTheShareButtonRepeatsIt() throws Exception {
        logIn("shot-expired");
        // Replacing the token makes the server refuse the game info request, which shows the
        // failure toast.
        BriraRa.getCurrentUser().authtoken = "expired";
        page = Robolectric.buildActivity(ScreenShotDialog.class,
                new Intent().putExtra("file", shot()).putExtra("is_game", "true")).setup();
        waitFor(() -> "请求失败，请稍候重试".equals(ShadowToast.getTextOfLatestToast()));
        int toasts = ShadowToast.shownToastCount();
        ShadowDialog.getLatestDialog().findViewById(id("of_screen_bt")).performClick();
        // A share click without game info repeats the request, which gives exactly one more toast.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }

    @Test
    public void loggedOutAsksToLogInAndABlockedWordIsRefused() throws Exception {
        Dialog d = share();
        d.findViewById(id("of_screen_bt")).performClick();
        // Logged out, the share button only asks the user to log in.
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        int toasts = ShadowToast.shownToastCount();
        box(d, "tweibo_cb").performClick();
        // Logged out, a platform box cannot be checked, and the click costs one toast.
        assertFalse(box(d, "tweibo_cb").isChecked());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());

        logIn("shot-blocked");
        d = share();
        box(d, "xweibo_cb").performClick();
        ((EditText) d.findViewById(id("of_screen_ed"))).setText("一起来赌博吧");
        int before = server.uploads().size();
        d.findViewById(id("of_screen_bt")).performClick();
        waitFor(() -> "分享失败，您输入的内容含有屏蔽词".equals(ShadowToast.getTextOfLatestToast()));
        // A text with a blocked word is refused before any upload, and the page stays open.
        assertEquals(before, server.uploads().size());
        assertFalse(page.get().isFinishing());
    }

    private static void answer(String platform, String token) throws Exception {
        WebView web = (WebView) ShadowDialog.getLatestDialog().findViewById(id("of_screenshot_web"));
        // The binding page for a platform is loaded from the server at /bind/<platform>.
        assertEquals(server.url() + "/bind/" + platform, shadowOf(web).getLastLoadedUrl());
        // The page is fetched with a plain connection and read to its end, since the shadow
        // WebView itself loads nothing.
        try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
            in.readAllBytes();
        }
        Object browser = shadowOf(web).getJavascriptInterface("NativeBrowser");
        Method returnValue = browser.getClass().getMethod("returnValue", String.class);
        // returnValue must carry @JavascriptInterface, or the page's script could not call it.
        assertTrue(returnValue.isAnnotationPresent(JavascriptInterface.class));
        returnValue.setAccessible(true);
        // A null token sends the server's valid bind token for the platform; any other string is
        // sent as given.
        returnValue.invoke(browser, token == null ? server.bindToken(platform) : token);
    }

    @Test
    public void anUnboundPlatformIsBoundThroughItsPageAndTheShareGoesOn() throws Exception {
        logIn("shot-bind");
        Dialog d = share();
        // Weibo is checked by default but unbound, so the share click opens its binding page
        // first.
        d.findViewById(id("of_screen_bt")).performClick();
        answer("weibo", "not-a-token");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // An invalid token is reported in an alert, and nothing is uploaded.
        assertEquals("绑定失败，授权码无效", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        int before = server.uploads().size();
        d.findViewById(id("of_screen_bt")).performClick();
        answer("weibo", null);
        StandInServer.Upload up = nextUpload(before);
        assertTrue(server.bound(server.userId("shot-bind"), "weibo"));
        // After a good binding the share goes on, with every platform name followed by a comma.
        assertEquals("weibo,", up.fields.get("platform"));
        waitFor(() -> "分享成功".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertTrue(page.get().isFinishing());
    }

    @Test
    public void boxesOfUnboundPlatformsBindFirstAndThePlatformListFollowsTheBoxes() throws Exception {
        logIn("shot-platforms");
        Dialog d = share();
        for (String[] p : new String[][] {{"tweibo_cb", "tx"}, {"kaixin_cb", "kaixin"}}) {
            box(d, p[0]).performClick();
            // A box of an unbound platform stays unchecked until its binding page answers, and
            // only then becomes checked.
            assertFalse(box(d, p[0]).isChecked());
            answer(p[1], null);
            waitFor(() -> box(d, p[0]).isChecked());
        }
        box(d, "xweibo_cb").performClick();
        int before = server.uploads().size();
        d.findViewById(id("of_screen_bt")).performClick();
        // The list follows the boxes' order under the names the code sends; weibo is left out
        // because its box was unchecked.
        assertEquals("tencet,kaixin,", nextUpload(before).fields.get("platform"));

        Dialog again = share();
        // A newly opened dialog shows the boxes as they were last checked.
        assertTrue(box(again, "tweibo_cb").isChecked());
        assertTrue(box(again, "kaixin_cb").isChecked());
        assertFalse(box(again, "renren_cb").isChecked());
    }

    @Test
    public void aPictureOfTheAlbumIsUploadedAndTheCaptureBroadcastIsSent() throws Exception {
        logIn("shot-upload");
        shot();
        int before = server.uploads().size();
        // The path is given relative to DCIM; the picture is uploaded in the avatar field.
        CaptureUtil.uploadPic("Wo/shot.png");
        StandInServer.Upload up = nextUpload(before);
        assertEquals("avatar", up.field);
        assertEquals(40, BitmapFactory.decodeByteArray(up.data, 0, up.data.length).getWidth());

        CaptureUtil.captureScreen(game);
        // captureScreen sends a broadcast with the CAPTURE_SCREEN action, and it must be the first
        // broadcast of the test.
        assertEquals("com.android.CAPTURE_SCREEN",
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
    }
}
