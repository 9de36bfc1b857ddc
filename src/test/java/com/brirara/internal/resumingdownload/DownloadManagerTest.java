/*
 * Tests DownloadManager end to end against the test server of SdkTestCase: each test writes bytes
 * under serverFiles with put, builds a manager through manager(), starts downloads and polls the
 * listener maps rate and ended with waitFor until an end state appears, then compares the written
 * file byte for byte. slowLink puts a throttling relay in front of the server so a download is
 * still running when pause is called, and can strip Range headers. stopManagers runs after each
 * test and can also run inside one: it stops every manager's thread, so the next manager() reads
 * the record file the way a fresh process would.
 */
package com.brirara.internal.resumingdownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brirara.SdkTestCase;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Test;

public class DownloadManagerTest extends SdkTestCase {
    /**
     * Progress fraction per URL, written by the listener and read by waitFor polls on the test
     * thread; the concurrent map lets both sides use it without locking.
     */
    private final Map<String, Float> rate = new ConcurrentHashMap<String, Float>();
    /**
     * Last reported end state per URL; putAll overwrites, so a later Success replaces an earlier
     * Pause for the same URL.
     */
    private final Map<String, DownloadState> ended = new ConcurrentHashMap<String, DownloadState>();
    /**
     * Every manager built in the test, including ones replaced by a simulated restart, so
     * stopManagers can stop all their threads.
     */
    private final List<DownloadManager> managers = new ArrayList<DownloadManager>();
    /**
     * Made once per test and reused, so the record file and outputs outlive a simulated restart
     * within the same test.
     */
    private File dir;

    /** A new DownloadManager on this test's record file, as at a process start. */
    private DownloadManager manager() throws Exception {
        if (dir == null) {
            dir = Files.createTempDirectory("dl").toFile();
        }
        // Clearing the static field makes getInstance build a new object rather than return the
        // one from before the restart.
        setStatic(DownloadManager.class, "dm", null);
        DownloadManager dm = DownloadManager.getInstance(game, dir + "/record.data");
        // The listener only merges each reported map into rate and ended; all assertions read
        // those maps.
        dm.setDownloadListener(new DownloadStateListener() {
            public void progress(Map<String, Float> p) {
                rate.putAll(p);
            }

            public void onDownloadOver(Map<String, DownloadState> m) {
                ended.putAll(m);
            }
        });
        managers.add(dm);
        return dm;
    }

    /** The process ends: the manager's thread stops after writing its record once more. */
    @After
    public void stopManagers() throws Exception {
        // isRunning goes false before the interrupt so the woken loop does not go on; join waits
        // until the thread has ended, so its last record write is finished before any new manager
        // reads the file.
        for (DownloadManager dm : managers) {
            field(dm, "isRunning").set(dm, false);
            Thread t = (Thread) field(dm, "downloadThread").get(dm);
            t.interrupt();
            t.join();
        }
        // Emptying the list keeps the @After run from joining threads that a test already stopped,
        // while managers made later are still stopped.
        managers.clear();
    }

    /**
     * getDeclaredField looks only at the runtime class itself, not at its superclasses.
     */
    private static Field field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Files written to serverFiles are served at /files/<name>; the data is returned so the caller
     * keeps the expected bytes.
     */
    private static byte[] put(String name, byte[] data) throws Exception {
        Files.write(new File(serverFiles, name).toPath(), data);
        return data;
    }

    private static byte[] random(int length) {
        byte[] data = new byte[length];
        // Seeding with the length gives the same bytes for the same length on every run.
        new Random(length).nextBytes(data);
        return data;
    }

    private byte[] got(String name) throws Exception {
        return Files.readAllBytes(new File(dir, name).toPath());
    }

    private static int slowLink() throws Exception {
        return slowLink(true);
    }

    /**
     * A slow link to the stand-in: its replies pass on at about 100 KB/s a connection. Without
     * ranges the Range header is dropped, so the stand-in answers as a server that lacks them.
     */
    private static int slowLink(boolean ranges) throws Exception {
        // Port 0 takes any free port; the accept loop runs for the rest of the JVM on a daemon
        // thread, and each client gets its own connection to server.port().
        ServerSocket ss = new ServerSocket(0);
        pump(() -> {
            while (true) {
                Socket c = ss.accept();
                Socket s = new Socket("127.0.0.1", server.port());
                pump(() -> {
                    if (ranges) {
                        // Requests pass with no pause; only the reply direction below is slowed.
                        copy(c.getInputStream(), s.getOutputStream(), 0);
                    } else {
                        dropRanges(c.getInputStream(), s.getOutputStream());
                    }
                });
                // 1024 bytes per read followed by a 10 ms sleep caps each connection near 100
                // KB/s, so a 300 KiB file split over two connections needs roughly 1.5 s.
                pump(() -> copy(s.getInputStream(), c.getOutputStream(), 10));
            }
        });
        return ss.getLocalPort();
    }

    interface Job {
        void run() throws Exception;
    }

    /**
     * Runs the job on a daemon thread so open relays never keep the JVM alive; exceptions are
     * swallowed, so a closed socket simply ends that thread.
     */
    private static void pump(Job job) {
        Thread t = new Thread(() -> {
            try {
                job.run();
            } catch (Exception e) {
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private static void copy(InputStream in, OutputStream out, int pause) throws Exception {
        byte[] b = new byte[1024];
        // Reads up to 1024 bytes, writes and flushes them, then sleeps pause ms before the next
        // read; the loop ends when read returns -1 at end of stream.
        for (int n; (n = in.read(b)) > 0; Thread.sleep(pause)) {
            out.write(b, 0, n);
            out.flush();
        }
    }

    /** Passes on GET requests, header line by header line, all but Range. */
    private static void dropRanges(InputStream in, OutputStream out) throws Exception {
        // ISO-8859-1 maps each byte to one char and back, so header bytes pass unchanged; readLine
        // drops the line end, which is written again as CRLF.
        BufferedReader r = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
        // The blank line that ends the headers is forwarded too, and each line is flushed so the
        // server sees it at once.
        for (String line; (line = r.readLine()) != null; out.flush()) {
            if (!line.toLowerCase().startsWith("range:")) {
                out.write((line + "\r\n").getBytes("ISO-8859-1"));
            }
        }
    }

    @Test
    public void downloadFetchesTheRangesInParallelIntoOneFile() throws Exception {
        // 300 KiB fetched with a count of 3, which the test name ties to parallel ranges.
        byte[] data = put("a.bin", random(300 * 1024));
        DownloadManager dm = manager();
        String url = server.url() + "/files/a.bin";
        dm.download(url, dir + "/out/a.bin", 3, true);
        waitFor(() -> ended.get(url) == DownloadState.Success);
        assertArrayEquals(data, got("out/a.bin"));
        // The .download work file must be gone once the download succeeds.
        assertFalse(new File(dir, "out/a.bin.download").exists());

        dm.remove(url);
        // After remove, the URL is no longer known, so resume has nothing to restart and returns
        // false.
        assertFalse(dm.resume(url));
    }

    @Test
    public void aPausedDownloadSurvivesARestartAndResumesWhereItStopped() throws Exception {
        byte[] before = put("b.bin", random(300 * 1024));
        String url = "http://127.0.0.1:" + slowLink() + "/files/b.bin";
        DownloadManager dm = manager();
        dm.download(url, dir + "/out/b.bin", 2, true);
        // The first progress report arrives while the slow link is still sending, so the pause
        // lands mid-transfer and the fraction lies strictly between 0 and 1.
        waitFor(() -> rate.containsKey(url));
        assertTrue(dm.pause(url));
        float at = rate.get(url);
        assertTrue("" + at, at > 0 && at < 1);
        waitFor(() -> ended.get(url) == DownloadState.Pause);
        stopManagers();

        // The server's copy changes while paused: bytes fetched before the restart stay as they were.
        byte[] after = before.clone();
        // Complementing every byte makes each one differ from before: the first byte must come
        // from the old copy fetched before the pause, the last from the new copy fetched after the
        // restart.
        for (int i = 0; i < after.length; i++) {
            after[i] = (byte) ~after[i];
        }
        put("b.bin", after);
        // Cleared so the wait below cannot be met by the Pause entry from before the restart.
        ended.clear();
        dm = manager();
        // The new manager knows this URL only from the record file written when the old one
        // stopped.
        assertTrue(dm.resume(url));
        waitFor(() -> ended.get(url) == DownloadState.Success);
        byte[] file = got("out/b.bin");
        assertEquals(before.length, file.length);
        assertEquals(before[0], file[0]);
        assertEquals(after[after.length - 1], file[file.length - 1]);
    }

    @Test
    public void aPauseAndAnImmediateResumeGiveTheServedFile() throws Exception {
        // 400009 is odd, so two ranges cannot split it evenly; the result must still be exact.
        byte[] data = put("e.bin", random(400009));
        String url = "http://127.0.0.1:" + slowLink() + "/files/e.bin";
        DownloadManager dm = manager();
        dm.download(url, dir + "/out/e.bin", 2, true);
        waitFor(() -> rate.containsKey(url));
        assertTrue(dm.pause(url));
        // Resuming at once, without waiting for the Pause state, must still give the served bytes
        // with nothing fetched twice or skipped.
        assertTrue(dm.resume(url));
        waitFor(() -> ended.get(url) == DownloadState.Success);
        assertArrayEquals(data, got("out/e.bin"));
    }

    @Test
    public void withoutRangesOneFetchCoversTheFileAndAResumeGivesTheServedFile() throws Exception {
        byte[] data = put("f.bin", random(300 * 1024));
        // Without Range headers the server sends the whole file on every request.
        String url = "http://127.0.0.1:" + slowLink(false) + "/files/f.bin";
        DownloadManager dm = manager();
        dm.download(url, dir + "/out/f.bin", 3, true);
        // Waits for a nonzero fraction, not just an entry, so the check below sees bytes actually
        // fetched.
        waitFor(() -> rate.getOrDefault(url, 0f) != 0);
        float at = rate.get(url);
        assertTrue("" + at, at > 0 && at < 1);
        assertTrue(dm.pause(url));
        waitFor(() -> ended.get(url) == DownloadState.Pause);
        assertTrue(dm.resume(url));
        waitFor(() -> ended.get(url) == DownloadState.Success);
        assertArrayEquals(data, got("out/f.bin"));
    }

    @Test
    public void rangesCoverOddLengthsAndTinyFilesAMissingFileIsAServerErrorAndABlockedPathAnIOError() throws Exception {
        // 100003 bytes over 7 ranges: 7 × 14286 = 100002, leaving one byte over.
        byte[] odd = put("c.bin", random(100003));
        // One byte with a count of 3: more ranges than bytes.
        byte[] one = put("d.bin", random(1));
        DownloadManager dm = manager();
        String c = server.url() + "/files/c.bin";
        String d = server.url() + "/files/d.bin";
        // none.bin is never put, so the server answers with an error status and the download must
        // end as ServerError.
        String missing = server.url() + "/files/none.bin";
        dm.download(c, dir + "/out/c.bin", 7, true);
        dm.download(d, dir + "/out/d.bin", 3, true);
        dm.download(missing, dir + "/out/none.bin", 2, true);
        // A file stands where the folder should be: the download cannot be written.
        String g = server.url() + "/files/g.bin";
        put("g.bin", one);
        // A plain file named blocked stands where the output's parent folder would be, so writing
        // g.bin must end as IOError.
        assertTrue(new File(dir, "blocked").createNewFile());
        dm.download(g, dir + "/blocked/g.bin", 2, true);
        // All four downloads run on one manager at once; the wait ends only when each has reached
        // its own end state.
        waitFor(() -> ended.get(c) == DownloadState.Success && ended.get(d) == DownloadState.Success
                && ended.get(missing) == DownloadState.ServerError && ended.get(g) == DownloadState.IOError);
        assertArrayEquals(odd, got("out/c.bin"));
        assertArrayEquals(one, got("out/d.bin"));
    }
}
