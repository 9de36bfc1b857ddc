/*
 * Checks that account requests hand the right value or message to their BaseCallback: the billing
 * key reply, the refusal of a number lookup on Wi-Fi, and which message a registration request
 * gives for a 400 reply, a failed request and no network. replyOf turns each callback into one
 * value to compare.
 */
package com.brirara.internal.control;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brirara.SdkTestCase;
import com.brirara.api.BriraRaSettings;
import com.brirara.internal.BriraRaInternal;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class AccountControlTest extends SdkTestCase {

    /** What the callback was given: the success value, or the failure message. */
    private static Object replyOf(Consumer<BaseCallback> call) throws Exception {
        // The failure status is dropped and only its message kept, so a null value or message
        // would never end the wait.
        AtomicReference<Object> reply = new AtomicReference<>();
        call.accept(new BaseCallback() {
            public void onSuccess(Object value) {
                reply.set(value);
            }

            public void onFailed(Status status, String message) {
                reply.set(message);
            }
        });
        waitFor(() -> reply.get() != null);
        return reply.get();
    }

    private ConnectivityManager network() {
        return game.getSystemService(ConnectivityManager.class);
    }

    @Test
    public void billingKeyReachesTheCallback() throws Exception {
        Object reply = replyOf(c -> NetCodeControl.getInstance().reqBjNetCode(c));
        // The reply is a JSON string whose skey field must be 32 characters long.
        assertEquals(32, new JSONObject((String) reply).getString("skey").length());
    }

    @Test
    public void numberLookupIsRefusedOnWifi() throws Exception {
        // A connected Wi-Fi network is set as active before asking.
        shadowOf(network()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("当前网络WIFI,无法取号", replyOf(c -> NetCodeControl.getInstance().reqShNetCode(c)));
    }

    @Test
    public void accountRequestsGiveTheServersMessageOnlyFor400() throws Exception {
        server.addAccount("13900000201", "pw201");
        RegisterControl rc = RegisterControl.getInstance();
        // The number is already registered, so the server refuses with 400 and its own message is
        // passed on.
        assertEquals("该手机号码已注册", replyOf(c -> rc.getRegisteredCode("13900000201", c)));

        // Re-initialising with a base url under a path the server lacks makes the next request
        // fail without a 400, which gives the generic retry message instead.
        BriraRaInternal.initialize(game, new BriraRaSettings(GAME_ID, server.url() + "/gone"));
        assertEquals("请求失败，请稍候重试", replyOf(c -> rc.reqFindPassword("13900000201", c)));

        // No active network gives the connection message.
        shadowOf(network()).setActiveNetworkInfo(null);
        assertEquals("请确保您能够通过WIFI或手机无线上网，并再试一次", replyOf(c -> rc.reqRegistered("13900000202", "1", "pw", c)));
    }
}
