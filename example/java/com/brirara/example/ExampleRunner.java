/*
 * Drives the example game end to end in one test method. It starts StandInServer, routes HTTP
 * through it, launches ExampleGame, follows the intent the game fires into the NewIntroFlow log-in
 * activity, fills and submits the form, and waits for that activity to finish. The helpers id,
 * type, show and printTexts find views through BriraRaInternal's resource lookup, so they work
 * only after ExampleGame has initialised the SDK.
 */
package com.brirara.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brirara.internal.BriraRaInternal;
import com.brirara.internal.screenshot.CaptureUtil;
import com.brirara.internal.ui.NewIntroFlow;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * Runs the example game with Robolectric playing Android's part and the stand-in playing the
 * game's server: the game starts the SDK, the SDK's log-in page opens, a player logs in. Each
 * screen is saved as a PNG under target/example and its texts are printed. Not a test of the SDK:
 * `mvn -B test -Pexample` runs it alone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRunner {
    private final File out = new File("target/example");

    @Test
    public void run() throws Exception {
        out.mkdirs();
        StandInServer server = StandInServer.start(0, out);
        // These JVM-wide proxy properties send plain HTTP connections made afterwards to the
        // server's port on the local host, whatever host the SDK's URLs name.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        // Registers the account whose name and password are typed into the form below; the two
        // must match for the log-in to succeed.
        server.addAccount("13800000001", "123456");

        Intent start = new Intent().putExtra(ExampleGame.EXTRA_SERVER_URL, server.url());
        Activity game = Robolectric.buildActivity(ExampleGame.class, start).setup().get();

        // ExampleGame's initialize starts NewIntroFlow because no user is logged in yet.
        // Robolectric records that intent instead of launching it, so the activity is built here
        // from the recorded intent.
        Intent opened = shadowOf(game).getNextStartedActivity();
        NewIntroFlow login = Robolectric.buildActivity(NewIntroFlow.class, opened).setup().get();
        show(login, "login");

        type(login, "@id/et_starting_login_name", "13800000001");
        type(login, "@id/et_starting_login_password", "123456");
        show(login, "login-filled");
        login.findViewById(id("@id/bt_login")).performClick();
        // Polls for up to 15000 ms, idling the main looper on each pass so anything posted to it
        // runs, until the log-in page is finishing or time runs out.
        long end = System.currentTimeMillis() + 15000;
        while (!login.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The run prints its outcome instead of asserting, so it ends the same way whether or not
        // the log-in worked.
        System.out.println("notice: " + ShadowToast.getTextOfLatestToast());
        System.out.println("log-in page finished: " + login.isFinishing());
        server.stop();
    }

    private static int id(String ref) {
        return BriraRaInternal.getInstance().getResource(ref);
    }

    private static void type(Activity a, String ref, String text) {
        ((EditText) a.findViewById(id(ref))).setText(text);
    }

    /**
     * Idles the main looper first so pending layout and posted work are done before the capture
     * and the text dump.
     */
    private void show(Activity a, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        File png = new File(out, name + ".png");
        CaptureUtil.capture(a, png.getPath());
        System.out.println("screen " + png + ":");
        printTexts(a.getWindow().getDecorView());
    }

    /**
     * Walks the tree depth-first in child order. The visibility check applies only to the TextView
     * itself, so a hidden container's children still print if they are VISIBLE themselves.
     */
    private static void printTexts(View v) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            TextView t = (TextView) v;
            // Prefers the laid-out text, so what prints is what was drawn. An empty field prints
            // its hint in brackets, e.g. hint "abc" gives "[abc]" and a null hint gives "[null]".
            CharSequence shown = t.getLayout() != null ? t.getLayout().getText() : t.getText();
            System.out.println("  " + (t.getText().length() > 0 ? shown : "[" + t.getHint() + "]"));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                printTexts(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
