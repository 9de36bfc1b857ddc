/*
 * Exercises picture handling on top of the WebNav web page: a cropped avatar or picked image is
 * shown in a dialog, rotated, uploaded and reported to the page through a javascript: URL, and a
 * downloaded picture is shown, dragged, pinch-zoomed and saved to external storage. Native
 * graphics mode gives bitmaps real pixels, so widths after rotating, encoding and decoding can be
 * checked. page() sets the nav field that pick relies on, so page() must run before pick. External
 * storage is marked mounted before every test so the album save can write.
 */
package com.brirara.internal.PreviewImge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.brirara.SdkTestCase;
import com.brirara.internal.BriraRaInternal;
import com.brirara.internal.ImagePicker;
import com.brirara.internal.ui.NewIntroFlow;
import com.brirara.internal.ui.WebNav;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureTest extends SdkTestCase {
    /**
     * The last WebNav built by page(); pick launches the picker from it and feeds it the result.
     */
    private WebNav nav;

    @Before
    public void mountCard() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    static int id(String name) {
        return BriraRaInternal.getInstance().getResource("@id/" + name);
    }

    private WebView page() {
        nav = Robolectric.buildActivity(WebNav.class).setup().get();
        // The WebView is taken as the first child of the activity's content view.
        return (WebView) ((ViewGroup) nav.findViewById(android.R.id.content)).getChildAt(0);
    }

    static Bitmap shown(Dialog d) {
        // The bitmap currently drawn in the dialog's picture view, read through its
        // BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) d.findViewById(id("of_pictrue_img"))).getDrawable()).getBitmap();
    }

    @Test
    public void aCroppedAvatarIsRotatedUploadedAndThePageIsTold() throws Exception {
        logIn("pic-avatar");
        WebView web = page();
        NewIntroFlow intro = Robolectric.buildActivity(NewIntroFlow.class).setup().get();
        // Request code 2 with a 40 by 20 bitmap in the data extra is the cropped-avatar result.
        intro.onActivityResult(2, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)));
        Dialog d = ShadowDialog.getLatestDialog();
        // button1 turns the picture a quarter turn: the 40 wide picture now shows 20 wide.
        d.findViewById(id("button1")).performClick();
        assertEquals(20, shown(d).getWidth());

        // The upload count is taken first so nextUpload waits for the upload made by this click.
        int before = server.uploads().size();
        d.findViewById(id("of_picture_bt")).performClick();
        StandInServer.Upload up = nextUpload(before);
        assertEquals("avatar", up.field);
        // The uploaded bytes decode to width 20, so the rotated picture is what gets sent.
        assertEquals(20, BitmapFactory.decodeByteArray(up.data, 0, up.data.length).getWidth());
        // The page is told through a javascript: URL carrying the uploaded url, wrapped in try so
        // a page without the handler does not throw.
        String js = "javascript:try { OF.page.onProfilePictureChanged('" + up.url + "'); } catch (e) {}";
        waitFor(() -> js.equals(shadowOf(web).getLastLoadedUrl()));
        assertEquals("头像已更新", ShadowToast.getTextOfLatestToast());
        assertFalse(d.isShowing());
    }

    private static File picture(int w, int h) throws Exception {
        // A real PNG file on disk, since the picker result is a file Uri that is decoded again.
        File f = File.createTempFile("pick", ".png");
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    private Dialog pick(String receiver) throws Exception {
        ImagePicker.show_instantMessagePicture(nav, WebNav.rootPath, receiver);
        // The picker must have started an ACTION_PICK activity for result; that result is then
        // answered with the temp file's Uri.
        ShadowActivity.IntentForResult pick = shadowOf(nav).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(nav).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture(40, 20))));
        // Receiving the picked picture opens the preview dialog, taken as the latest dialog.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aPictureMessageIsRotatedSentWithProgressAndCancelReopensThePicker() throws Exception {
        logIn("pic-sender");
        server.addAccount("pic-friend", "x");
        String friend = server.userId("pic-friend");
        WebView web = page();
        Dialog d = pick(friend);
        d.findViewById(id("button1")).performClick();
        assertEquals(20, shown(d).getWidth());

        int before = server.uploads().size();
        d.findViewById(id("of_picture_bt")).performClick();
        // Sending shows a progress dialog, which must be open while the upload runs and closed
        // after it.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        StandInServer.Upload up = nextUpload(before);
        assertEquals("uploaded_photo", up.field);
        // The receiver's user id goes up as the instant_message[receiver_id] form field.
        assertEquals(friend, up.fields.get("instant_message[receiver_id]"));
        assertEquals(20, BitmapFactory.decodeByteArray(up.data, 0, up.data.length).getWidth());
        waitFor(() -> !d.isShowing());
        assertFalse(progress.isShowing());
        // The page gets the new message's numeric id through instantMessagePicture.
        assertTrue(shadowOf(web).getLastLoadedUrl().matches(
                "javascript:try \\{ OF.page.instantMessagePicture\\('\\d+'\\); \\} catch \\(e\\) \\{\\}"));

        // button3 on a second preview cancels it and starts the picker again, keeping the same
        // receiver id.
        pick(friend).findViewById(id("button3")).performClick();
        assertEquals(Intent.ACTION_PICK, shadowOf(nav).getNextStartedActivityForResult().intent.getAction());
        assertEquals(friend, ImagePicker.getreceiver_id());
    }

    /**
     * Uploads a 40 by 20 profile picture and returns the url the server gives it, so there is a
     * real picture to download.
     */
    private static String uploadedPicture() throws Exception {
        int before = server.uploads().size();
        ImagePicker.compressAndUpload(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888),
                "/xp/users/" + BriraRaInternal.getInstance().getUserID() + "/profile_picture", (url, ok) -> { });
        waitFor(() -> server.uploads().size() > before);
        return server.uploads().get(before).url;
    }

    private static void touch(ImageView v, int action, float... xy) {
        // xy holds x,y pairs, one per pointer, and pointer i gets id i; for example (50, 100, 250,
        // 100) makes two pointers at (50, 100) and (250, 100), and an odd trailing value is
        // ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** A touch at (20, 20) in the view, which lies at (100, 200) on the screen. */
    private static void tap(ImageView v, int action) {
        // offsetLocation moves only the event's own coordinates, not its raw ones, which is how
        // the view and screen positions come apart here.
        MotionEvent e = MotionEvent.obtain(0, 0, action, 120, 220, 0);
        e.offsetLocation(-100, -200);
        v.dispatchTouchEvent(e);
    }

    @Test
    public void aPictureIsShownDraggedZoomedAndSavedToTheAlbum() throws Exception {
        logIn("pic-viewer");
        // A picture id the server does not have ends in the download-failed toast.
        PreviewImage.CreatPictureDialogShow(game, server.url() + "/pictures/999999", null).show();
        waitFor(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
        Dialog d = PreviewImage.CreatPictureDialogShow(game, uploadedPicture(), null);
        d.show();
        ImageView img = (ImageView) d.findViewById(id("of_pictrue_img"));
        waitFor(() -> img.getDrawable() != null);
        float[] m = new float[9];
        img.getImageMatrix().getValues(m);
        // The 40 wide picture is centred: translate x is (WIDTH - 40) / 2.
        assertEquals((WebNav.WIDTH - 40) / 2, m[Matrix.MTRANS_X], 0);

        touch(img, MotionEvent.ACTION_DOWN, 10, 10);
        // Dragging one pointer from (10, 10) to (40, 50) shifts translate x by 30.
        touch(img, MotionEvent.ACTION_MOVE, 40, 50);
        touch(img, MotionEvent.ACTION_UP, 40, 50);
        img.getImageMatrix().getValues(m);
        assertEquals((WebNav.WIDTH - 40) / 2 + 30, m[Matrix.MTRANS_X], 0);
        touch(img, MotionEvent.ACTION_DOWN, 100, 100);
        // A second pointer goes down at index 1, 100 pixels from the first; spreading them to 200
        // apart doubles the scale to 2.
        touch(img, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100);
        touch(img, MotionEvent.ACTION_MOVE, 50, 100, 250, 100);
        img.getImageMatrix().getValues(m);
        assertEquals(2, m[Matrix.MSCALE_X], 0.001);

        // A tap on the picture, away from the screen's corner, shows or hides the buttons.
        View frame = d.findViewById(id("frame"));
        int visibility = frame.getVisibility();
        tap(img, MotionEvent.ACTION_DOWN);
        tap(img, MotionEvent.ACTION_UP);
        // Only a change is checked, since which way it toggles depends on the starting visibility.
        assertFalse(visibility == frame.getVisibility());

        d.findViewById(id("of_picture_btsave")).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Saving asks first; confirming writes the picture under DCIM/Wo on external storage.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        File[] album = new File(Environment.getExternalStorageDirectory(), "DCIM/Wo").listFiles();
        assertEquals(1, album.length);
        // The saved file is the 40 wide original, not a rotated copy.
        assertEquals(40, BitmapFactory.decodeFile(album[0].getPath()).getWidth());
    }

    @Test
    public void theWebPageIsTheLocalUiWhenPresentElseTheServersAndScriptsReachIt() throws Exception {
        // With no index.html under WebNav.rootPath the page loads the server's web UI.
        assertEquals(server.url() + "/webui/index.html", shadowOf(page()).getLastLoadedUrl());
        File index = new File(WebNav.rootPath, "index.html");
        assertTrue(index.createNewFile());
        WebView web = page();
        assertEquals("file://" + index.getPath(), shadowOf(web).getLastLoadedUrl());
        // executeJavascript reaches the latest WebView as a javascript: URL; the load is waited
        // for, as it may come after the call returns.
        WebNav.executeJavascript("OF.page.refresh()");
        waitFor(() -> "javascript:OF.page.refresh()".equals(shadowOf(web).getLastLoadedUrl()));
    }
}
