/*
 * Tests logging in through the NewIntroFlow page: name and password, password-free log in by a
 * looked-up phone number or by device ids, and automatic log in with the token kept in UserDB,
 * including across simulated restarts made with closeDatabases and startSdk. The last test covers
 * how gold is settled at log in between the server and the local database, by comparing update
 * times. The helpers find views by resource name, type into fields and click until a toast
 * appears.
 */
package com.brirara.internal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import com.brirara.SdkTestCase;
import com.brirara.actionCollection.DataFileManager;
import com.brirara.api.BriraRa;
import com.brirara.api.resource.GoldHelper;
import com.brirara.api.resource.User;
import com.brirara.internal.BriraRaInternal;
import com.brirara.internal.db.UserDB;
import com.brirara.internal.props.Prop;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class LogInTest extends SdkTestCase {

    static View view(Activity a, String id) {
        // Views are found through BriraRaInternal.getResource with "@id/" names.
        return a.findViewById(BriraRaInternal.getInstance().getResource("@id/" + id));
    }

    static void type(Activity a, String id, String text) {
        ((EditText) view(a, id)).setText(text);
    }

    /** Clicks the button and idles the main looper until a toast shows; returns its text. */
    static String clickForToast(Activity a, String button) throws Exception {
        // The count is taken first so a toast from before the click cannot end the wait.
        int shown = ShadowToast.shownToastCount();
        view(a, button).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    private static NewIntroFlow logInOnScreen(String name, String password) throws Exception {
        NewIntroFlow page = Robolectric.buildActivity(NewIntroFlow.class).setup().get();
        type(page, "et_starting_login_name", name);
        type(page, "et_starting_login_password", password);
        clickForToast(page, "bt_login");
        return page;
    }

    @Test
    public void logInWithNameAndPassword() throws Exception {
        server.addAccount("lina", "secret");
        // A wrong password shows an error toast, keeps the page open and logs nobody in.
        NewIntroFlow page = logInOnScreen("lina", "wrong");
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(page.isFinishing());
        assertNull(BriraRa.getCurrentUser());

        type(page, "et_starting_login_password", "secret");
        String notice = clickForToast(page, "bt_login");
        User user = BriraRa.getCurrentUser();
        assertEquals(server.userId("lina"), user.userID());
        assertEquals("欢迎回来，" + user.name, notice);
        // A successful log in stores the user name and token in UserDB, which the automatic log in
        // later relies on.
        assertEquals("lina", UserDB.queryLastUserName());
        assertEquals(user.authtoken, UserDB.query().get("user_token"));
        assertTrue(page.isFinishing());
    }

    /** Opens the log-in page, which logs the last user in by the token it kept. */
    private static void reopenLogInPage() throws Exception {
        NewIntroFlow page = Robolectric.buildActivity(NewIntroFlow.class).setup().get();
        waitFor(page::isFinishing);
    }

    @Test
    public void turningTheScreenDuringTheLogInLeavesNoLoadingDialogOpen() throws Exception {
        server.addAccount("rota", "secret");
        ActivityController<NewIntroFlow> screen = Robolectric.buildActivity(NewIntroFlow.class).setup();
        NewIntroFlow page = screen.get();
        type(page, "et_starting_login_name", "rota");
        type(page, "et_starting_login_password", "secret");
        // The loading dialog is captured right after the click, before the turn recreates the
        // activity.
        view(page, "bt_login").performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        Configuration turned = new Configuration(page.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        screen.configurationChange(turned);
        waitFor(page::isFinishing);
        // Neither the first loading dialog nor any dialog made after the turn may still be showing
        // once the log in ends.
        assertFalse(loading.isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void passwordFreeLogInLogsTheLookedUpNumbersAccountIn() throws Exception {
        server.addAccount("13655500421", "secret");
        // setMob sets the number the server reports for this device, and bt_login_easy logs that
        // number's account in.
        server.setMob("13655500421");
        NewIntroFlow page = Robolectric.buildActivity(NewIntroFlow.class).setup().get();
        String notice = clickForToast(page, "bt_login_easy");
        User user = BriraRa.getCurrentUser();
        assertEquals(server.userId("13655500421"), user.userID());
        assertEquals("欢迎回来，" + user.name, notice);
        assertEquals("13655500421", UserDB.queryLastUserName());
        assertTrue(page.isFinishing());
    }

    @Test
    public void onWifiThePasswordFreeLogInSendsTheDeviceIds() throws Exception {
        TelephonyManager tm = game.getSystemService(TelephonyManager.class);
        shadowOf(tm).setSubscriberId("460010000000007");
        shadowOf(tm).setDeviceId("860000000000007");
        // A connected Wi-Fi network makes the password-free log in send the subscriber and device
        // ids set above.
        shadowOf(game.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NewIntroFlow page = Robolectric.buildActivity(NewIntroFlow.class).setup().get();
        clickForToast(page, "bt_login_easy");
        User user = BriraRa.getCurrentUser();
        assertTrue(page.isFinishing());

        // The same device's ids log in to the same account.
        BriraRaInternal.getInstance().netCodeloginUser(null, "460010000000007", "860000000000007", (s, r) -> { });
        // The callback is ignored; the wait ends when the current user object has been replaced,
        // and the account must be the same.
        waitFor(() -> BriraRa.getCurrentUser() != user);
        assertEquals(user.userID(), BriraRa.getCurrentUser().userID());
    }

    @Test
    public void theLogInPageLogsTheLastUserInByItsToken() throws Exception {
        server.addAccount("toki", "secret");
        logInOnScreen("toki", "secret");
        User before = BriraRa.getCurrentUser();
        // The game starts again: nobody is logged in, and the page it opens uses the kept token.
        closeDatabases();
        startSdk();
        // The restarted SDK starts the log-in page itself; its queued intent builds the page,
        // which must log in by the kept token.
        NewIntroFlow page = Robolectric.buildActivity(NewIntroFlow.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        waitFor(page::isFinishing);
        assertEquals(before.userID(), BriraRa.getCurrentUser().userID());

        // A token the server no longer knows: its message and the form.
        closeDatabases();
        startSdk();
        HashMap<String, String> stale = new HashMap<String, String>();
        stale.put("user_token", "stale");
        // A token the server does not know is planted, so the page must show the expiry toast and
        // the form, and log nobody in.
        UserDB.insert(stale);
        int shown = ShadowToast.shownToastCount();
        page = Robolectric.buildActivity(NewIntroFlow.class).setup().get();
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, view(page, "wo_starting_login_ln").getVisibility());
        assertNull(BriraRa.getCurrentUser());
    }

    @Test
    public void goldAtLogInKeepsTheLaterOfServerAndLocal() throws Exception {
        logIn("goldy");
        String id = BriraRaInternal.getInstance().getUserID();
        GoldHelper.uploadGold(300);
        waitFor(() -> "300".equals(server.gold(id, GAME_ID)));
        // A prop left in the table, which a log in as another user must clear.
        Prop left = new Prop();
        left.setOrderId("o-left");
        left.setMark("m1");
        UserDB.insertProp(left);

        // Another user than the last: the server's gold, the props table cleared.
        logInOnScreen("goldy", "secret");
        assertEquals(300, UserDB.queryGold());
        assertTrue(UserDB.queryPropsList().isEmpty());

        // Spent here since: the local gold wins and is uploaded.
        UserDB.updateGoldAndTime(250);
        reopenLogInPage();
        waitFor(() -> "250".equals(server.gold(id, GAME_ID)));
        assertEquals(250, UserDB.queryGold());

        // Changed on the server a second later: the server's gold wins.
        String local = UserDB.queryUpdateTime();
        // Times are strings compared as text; waiting until the current one sorts after the stored
        // one makes the server's change strictly later, at one-second resolution.
        waitFor(() -> DataFileManager.getFormatTimeString().compareTo(local) > 0);
        GoldHelper.uploadGold(900);
        waitFor(() -> "900".equals(server.gold(id, GAME_ID)));
        reopenLogInPage();
        assertEquals(900, UserDB.queryGold());
    }

    @Test
    public void setUserComparesWithTheStoredServerTime() throws Exception {
        NewIntroFlow page = Robolectric.buildActivity(NewIntroFlow.class).setup().get();
        // Arguments as used here: name, token, name, gold, then the server time; the time is
        // stored as given.
        page.setUser("sam", "t", "sam", "10", "2013-01-01 00:00:00");
        assertEquals("2013-01-01 00:00:00", UserDB.queryUpdateTime());
        // One second later in the same format: the new gold is taken.
        page.setUser("sam", "t", "sam", "40", "2013-01-01 00:00:01");
        assertEquals(40, UserDB.queryGold());
        // A time in another format is not taken as later, so the gold stays at 40.
        page.setUser("sam", "t", "sam", "50", "01/02/2014");
        assertEquals(40, UserDB.queryGold());
    }
}
