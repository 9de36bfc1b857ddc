/*
 * Checks ImageLoader's download-and-cache path against the test server: a picture is uploaded to
 * get a real url, then downloads of it are compared with the CachesDB record and the
 * downloadimages folder. The callback turns success into the saved path and failure into the code,
 * a space and the message, so one list tracks every outcome in order.
 */
package com.brirara.internal.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brirara.SdkTestCase;
import com.brirara.internal.BriraRaInternal;
import com.brirara.internal.ImagePicker;
import com.brirara.internal.db.CachesDB;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest extends SdkTestCase {

    @Test
    public void aUrlIsDownloadedOnceForTwoRequestsCachedAndFetchedAgainWhenItsFileIsGone() throws Exception {
        logIn("loader");
        int before = server.uploads().size();
        ImagePicker.compressAndUpload(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888),
                "/xp/users/" + BriraRaInternal.getInstance().getUserID() + "/profile_picture", (u, ok) -> { });
        waitFor(() -> server.uploads().size() > before);
        String url = server.uploads().get(before).url;

        // Synchronized because callbacks may arrive from loader threads while the test thread
        // reads the list.
        List<String> got = Collections.synchronizedList(new ArrayList<>());
        ImageLoader.DownloadCallback callback = new ImageLoader.DownloadCallback() {
            public void onSuccess(String path) {
                got.add(path);
            }

            public void onFailed(int code, String message) {
                got.add(code + " " + message);
            }
        };
        ImageLoader.downLoad(url, callback);
        ImageLoader.downLoad(url, callback);
        waitFor(() -> got.size() == 2);
        // Two requests for one url give one path, one cache record and one file in the folder.
        assertEquals(got.get(0), got.get(1));
        assertEquals(got.get(0), CachesDB.queryUrl(url));
        assertEquals(1, new File(CachesDB.rootPath, "downloadimages").list().length);

        // Deleting the cached file makes the next request download again even though the url is
        // still recorded.
        new File(got.get(0)).delete();
        ImageLoader.downLoad(url, callback);
        waitFor(() -> got.size() == 3);
        assertEquals(40, BitmapFactory.decodeFile(got.get(2)).getWidth());

        ImageLoader.downLoad(server.url() + "/pictures/999999", callback);
        waitFor(() -> got.size() == 4);
        // A missing picture fails with the server's 404 code.
        assertEquals("404 图片请求失败", got.get(3));

        // A url the request cannot take, and a picture that cannot be saved, fail as well.
        ImageLoader.downLoad(server.url() + "/pictures/a b", callback);
        waitFor(() -> got.size() == 5);
        // The space in the url stops the request before any reply, so the code is 0.
        assertEquals("0 图片请求失败", got.get(4));
        File images = new File(CachesDB.rootPath, "downloadimages");
        for (File f : images.listFiles()) {
            f.delete();
        }
        // Replacing the folder with a plain file lets the download succeed with 200 but makes the
        // save fail.
        assertTrue(images.delete() && images.createNewFile());
        ImageLoader.downLoad(url, callback);
        waitFor(() -> got.size() == 6);
        assertEquals("200 图片保存失败", got.get(5));
    }
}
