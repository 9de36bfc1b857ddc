package com.brirara;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.brirara.actionCollection.DataFileManager;
import com.brirara.api.BriraRa;
import com.brirara.api.BriraRaSettings;
import com.brirara.internal.BriraRaInternal;
import com.brirara.internal.db.CachesDB;
import com.brirara.internal.db.UserDB;
import com.brirara.internal.request.IRawRequestDelegate;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * Starts the SDK the way a game does, against the stand-in server, for each test. The SDK keeps
 * its state in statics, which outlive a Robolectric test, so they are reset first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
    protected static final String GAME_ID = "1001";
    protected static StandInServer server;
    protected static File serverFiles;
    protected Activity game;

    @Before
    public void startSdk() throws Exception {
        if (server == null) {
            serverFiles = Files.createTempDirectory("standin").toFile();
            server = StandInServer.start(0, serverFiles);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
        }
        setStatic(UserDB.class, "cachesDBHelper", null);
        setStatic(CachesDB.class, "cachesDBHelper", null);
        setStatic(DataFileManager.class, "isInitialized", false);
        setStatic(DataFileManager.class, "gameState", false);
        setStatic(DataFileManager.class, "lastTime", 0L);
        setStatic(DataFileManager.class, "preTime", -1L);
        game = Robolectric.buildActivity(Activity.class).setup().get();
        BriraRa.initialize(game, new BriraRaSettings(GAME_ID, server.url()));
    }

    @After
    public void closeDatabases() {
        UserDB.closeDB();
        CachesDB.closeDB();
    }

    /** Logs in a new account of the stand-in through the SDK's own log-in call. */
    protected static void logIn(String name) throws Exception {
        server.addAccount(name, "secret");
        BriraRaInternal.getInstance().loginUser(name, "secret", "", new IRawRequestDelegate() {
            public void onResponse(int status, String response) {
            }
        });
        waitFor(() -> BriraRaInternal.getInstance().isUserLoggedIn());
    }

    /** The picture the stand-in keeps after the given count of uploads, once it lands. */
    protected static StandInServer.Upload nextUpload(int before) throws Exception {
        waitFor(() -> server.uploads().size() > before);
        return server.uploads().get(before);
    }

    protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Idles the main looper until the condition holds, as replies from the server land. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
