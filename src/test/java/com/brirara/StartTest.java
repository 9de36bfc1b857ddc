package com.brirara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.brirara.actionCollection.DataFileManager;
import com.brirara.internal.db.CachesDB;
import com.brirara.internal.db.UserDB;
import com.brirara.internal.ui.NewIntroFlow;
import com.brirara.internal.ui.WebNav;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

public class StartTest extends SdkTestCase {

    @Test
    public void initializeOpensDatabasesStartsCollectionAndTheLoginPage() {
        assertTrue(new File(UserDB.rootPath, "user.db").isFile());
        assertTrue(new File(CachesDB.rootPath, "cache.db").isFile());
        assertEquals(CachesDB.rootPath, WebNav.rootPath + "/");

        // Collection is running: a resume and a pause keep the session's start time.
        DataFileManager.resume(game);
        DataFileManager.pause(game);
        assertTrue(game.getSharedPreferences("DataFileManager", Context.MODE_PRIVATE).contains("createTime"));

        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(NewIntroFlow.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void withACardTheSdksFilesStayInTheAppsOwnFolder() throws Exception {
        closeDatabases();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        startSdk();
        String own = game.getFilesDir().getPath() + "/";
        assertTrue(UserDB.rootPath, new File(UserDB.rootPath, "user.db").getPath().startsWith(own));
        assertTrue(CachesDB.rootPath, new File(CachesDB.rootPath, "cache.db").getPath().startsWith(own));
        assertTrue(new File(UserDB.rootPath, "user.db").isFile());
    }
}
