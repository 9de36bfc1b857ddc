/*
 * Keeps one shared registry of resumable downloads keyed by URL, each run by a SiteFileFetch, and
 * saves their FileSite records to a file so they survive a restart. Every public command takes
 * LOCK before touching fetchList. A monitor thread takes the same lock once per second to snapshot
 * progress and states, hands them to the listener outside the lock, then rewrites the record file.
 * The constructor loads saved records before starting the monitor, so the first save keeps them
 * instead of writing an empty list.
 */
package com.brirara.internal.resumingdownload;

import android.content.Context;

import com.brirara.internal.control.Object2File;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DownloadManager implements Thread.UncaughtExceptionHandler {
    static private DownloadManager dm = null;

    /**
     * The context and path only matter on the first call; later calls return the same instance
     * whatever they pass.
     */
    static public DownloadManager getInstance(Context c, String config_file_path) {
        if (dm == null)
            dm = new DownloadManager(c, config_file_path);

        return dm;
    }

    /**
     * Zero-length array used only as the monitor object guarding fetchList between caller threads
     * and the monitor thread.
     */
    private final byte[] LOCK = new byte[0];

    private HashMap<String, String> map;
    private boolean isRunning = true;

    private final String recordFilePath;
    private Map<String, SiteFileFetch> fetchList;
    private Thread downloadThread;
    private DownloadStateListener dsl;

    private DownloadManager(Context c, String config_file_path) {
        // With no path given, the record lives in the app's private files directory. A custom path
        // gets its parent directories created up front.
        if (config_file_path == null) {
            recordFilePath = c.getFilesDir().getAbsolutePath() + "/resumingdownload.data";
        } else {
            recordFilePath = config_file_path;
            File f = new File(recordFilePath);
            if (!f.getParentFile().exists())
                f.getParentFile().mkdirs();
        }

        fetchList = new HashMap<String, SiteFileFetch>();

        readDownloadRecord();

        startThread();
    }

    private void startThread() {
        downloadThread = new Thread() {
            @Override
            public void run() {
                runThread();
            }
        };
        downloadThread.setUncaughtExceptionHandler(this);
        downloadThread.start();
    }

    public void download(String sURL, String path, int splitCount,
            boolean isInit) throws IOException {
        synchronized (LOCK) {
            // A known URL is never added twice: it is restarted unless it is running, and the new
            // path and split count are ignored.
            SiteFileFetch sff = fetchList.get(sURL);

            if (sff != null) {
                if (sff.getDownloadState() != DownloadState.Downloading)
                    sff.start();

                return;
            }

            // Splits the target at its last segment, e.g. "/sdcard/a/b.apk" gives directory
            // "/sdcard/a/" and name "b.apk".
            String[] path_seg = path.split("/");
            FileSite f1 = new FileSite(sURL, path.substring(0, path.length()
                    - path_seg[path_seg.length - 1].length()),
                    path_seg[path_seg.length - 1], splitCount);

            sff = new SiteFileFetch(dm, f1);

            fetchList.put(sURL, sff);

            sff.start();
        }
    }

    /**
     * With isFilt true only paused entries restart. With false, every entry not currently
     * downloading restarts, including finished and failed ones.
     */
    public void resumeAll(boolean isFilt) {
        synchronized (LOCK) {
            for (SiteFileFetch e : fetchList.values()) {
                if (e.getDownloadState() != DownloadState.Downloading) {
                    if (isFilt && e.getDownloadState() != DownloadState.Pause)
                        continue;

                    e.start();
                }
            }
        }
    }

    public void pauseAll() {
        synchronized (LOCK) {
            Iterator<SiteFileFetch> it = fetchList.values().iterator();

            while (it.hasNext()) {
                SiteFileFetch sff = it.next();

                if (sff.getDownloadState() == DownloadState.Downloading) {
                    sff.pause();
                }
            }
        }
    }

    /**
     * Returns false for an unknown URL or one already downloading, otherwise asks the fetcher to
     * start and returns true.
     */
    public boolean resume(String sURL) {
        synchronized (LOCK) {
            SiteFileFetch sff = fetchList.get(sURL);

            if (sff == null)
                return false;

            if (sff.getDownloadState() == DownloadState.Downloading)
                return false;

            sff.start();

            return true;
        }
    }

    public boolean pause(String sURL) {
        synchronized (LOCK) {
            SiteFileFetch sff = fetchList.get(sURL);

            if (sff == null)
                return false;

            if (sff.getDownloadState() != DownloadState.Downloading)
                return false;

            sff.pause();

            return true;
        }
    }

    /**
     * Stops a running entry and forgets it; files on disk are left alone, and the next monitor
     * tick drops it from the saved record.
     */
    public void remove(String sURL) {
        synchronized (LOCK) {
            SiteFileFetch sff = fetchList.get(sURL);

            if (sff == null)
                return;

            if (sff.getDownloadState() == DownloadState.Downloading)
                sff.pause();

            fetchList.remove(sURL);
        }
    }

    /**
     * Running fetchers are told to stop before the map forgets them.
     */
    public void removeAll() {
        synchronized (LOCK) {
            Iterator<SiteFileFetch> it = fetchList.values().iterator();

            while (it.hasNext()) {
                SiteFileFetch sff = it.next();

                if (sff.getDownloadState() == DownloadState.Downloading)
                    sff.pause();
            }

            fetchList.clear();
        }
    }

    /**
     * The listener is called from the monitor thread, not the caller's thread, about once per
     * second.
     */
    public void setDownloadListener(DownloadStateListener dsl) {
        this.dsl = dsl;
    }

    private void runThread() {
        while (isRunning) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Fresh maps each tick are filled under the lock and passed out after it, so the
            // listener never touches fetchList and runs without holding LOCK.
            Map<String, Float> progressMap = new HashMap<String, Float>();
            Map<String, DownloadState> complete_stateMap = new HashMap<String, DownloadState>();

            synchronized (LOCK) {
                Iterator<Map.Entry<String, SiteFileFetch>> itt = fetchList
                        .entrySet().iterator();

                while (itt.hasNext()) {
                    Map.Entry<String, SiteFileFetch> en = itt.next();
                    SiteFileFetch e = en.getValue();

                    // Running entries report their progress fraction by URL. Every other entry,
                    // paused, finished or failed, is reported by state, so onDownloadOver receives
                    // the same settled entries again every second.
                    if (e.getDownloadState() == DownloadState.Downloading)
                        progressMap.put(e.getFileSite().getSiteURL(),
                                e.getDownloadRate());
                    else {
                        complete_stateMap.put(e.getFileSite().getSiteURL(),
                                e.getDownloadState());
                    }
                }
            }

            if (dsl != null) {
                dsl.progress(progressMap);
                dsl.onDownloadOver(complete_stateMap);
            }

            writeDownloadRecord();
        }
    }

    private void readDownloadRecord() {
        @SuppressWarnings("unchecked")
        ArrayList<FileSite> fileList = null;

        fileList = (ArrayList<FileSite>) Object2File.file2Object(recordFilePath);

        if (fileList == null)
            return;

        Iterator<FileSite> it = fileList.iterator();

        while (it.hasNext()) {
            FileSite fs = it.next();

            // Restored fetchers start in the Pause state and are not started here, so
            // resumeAll(true) or resume(url) continues them. A null load result leaves the
            // registry empty.
            SiteFileFetch sff = new SiteFileFetch(this, fs);

            fetchList.put(fs.getSiteURL(), sff);
        }
    }

    /**
     * Copies the FileSite records under the lock, then writes outside it so disk I/O does not hold
     * up commands.
     */
    private void writeDownloadRecord() {
        ArrayList<FileSite> fileList = new ArrayList<FileSite>();

        synchronized (LOCK) {
            Iterator<SiteFileFetch> it = fetchList.values().iterator();

            while (it.hasNext()) {
                SiteFileFetch sff = it.next();

                fileList.add(sff.getFileSite());
            }
        }

        Object2File.object2File(recordFilePath, fileList);
    }

    /**
     * Only the monitor thread has this handler, so an uncaught exception there starts a new
     * monitor and reporting and saving carry on.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        startThread();
    }
}
