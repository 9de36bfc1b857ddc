package com.brirara.api.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.brirara.SdkTestCase;
import com.brirara.internal.BriraRaInternal;
import com.brirara.internal.db.UserDB;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class GoldHelperTest extends SdkTestCase {

    static String uid() {
        return BriraRaInternal.getInstance().getUserID();
    }

    /** Makes the active network disconnected, as a device without signal. */
    public static void goOffline(android.app.Activity game) {
        shadowOf(game.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void addAndReduceAreStoredUploadedAndToldThenTheServerValueComesBack() throws Exception {
        logIn("gold_api");
        final List<Integer> told = new ArrayList<>();
        GoldHelper.mHandler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(android.os.Message m) {
                told.add(m.what);
            }
        };
        try {
            GoldHelper.addGold(100);
            assertEquals(100, GoldHelper.getGold());
            waitFor(() -> "100".equals(server.gold(uid(), GAME_ID)));
            GoldHelper.reduceGold(30);
            assertEquals(70, UserDB.queryGold());
            waitFor(() -> "70".equals(server.gold(uid(), GAME_ID)) && told.size() == 2);

            UserDB.updateGoldAndTime(5);
            GoldHelper.updateLocalGold();
            waitFor(() -> GoldHelper.getGold() == 70);
        } finally {
            GoldHelper.mHandler = null;
        }
    }

    @Test
    public void theInternalCopyDoesTheSame() throws Exception {
        logIn("gold_internal");
        com.brirara.internal.props.GoldHelper.addGold(50);
        com.brirara.internal.props.GoldHelper.reduceGold(8);
        assertEquals(42, com.brirara.internal.props.GoldHelper.getGold());
        waitFor(() -> "42".equals(server.gold(uid(), GAME_ID)));
        UserDB.updateGoldAndTime(0);
        com.brirara.internal.props.GoldHelper.updateLocalGold();
        waitFor(() -> UserDB.queryGold() == 42);
    }

    @Test
    public void offlineOrLoggedOutTheGoldStaysLocalAndSaysWhy() throws Exception {
        com.brirara.internal.props.GoldHelper.addGold(7);
        assertEquals(7, UserDB.queryGold());
        assertTrue(ShadowLog.getLogsForTag("GoldHelper").stream().anyMatch(l -> l.msg.equals("用户未登录")));

        logIn("gold_offline");
        goOffline(game);
        ShadowLog.clear();
        GoldHelper.mHandler = new Handler(Looper.getMainLooper());
        try {
            GoldHelper.reduceGold(10);
        } finally {
            GoldHelper.mHandler = null;
        }
        GoldHelper.updateLocalGold();
        assertEquals(-3, GoldHelper.getGold());
        assertEquals(2, ShadowLog.getLogsForTag("GoldHelper").stream().filter(l -> l.msg.equals("无法连接到网络")).count());
        assertEquals("0", server.gold(uid(), GAME_ID));
    }
}
