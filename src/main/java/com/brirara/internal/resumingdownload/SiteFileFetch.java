/*
 * Runs one download on its own thread by splitting the file into byte ranges handled by
 * SplitterFetch workers. run probes the server for length and range support, lays out or restores
 * the ranges, and starts the workers. Every 500 ms it then saves their positions to a ".download"
 * file and recomputes the progress fraction, until all report done or pause sets stop. That
 * position file lets a later run continue where the last stopped and is deleted once the download
 * completes. start and pause toggle the shared stop flag and state that this loop reads.
 */
package com.brirara.internal.resumingdownload;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class SiteFileFetch implements Runnable {
    private DownloadManager dm;
    private FileSite fileSite = null;
    private SplitterFetch[] fileSplitterFetch;
    private long fileLength;
    /**
     * Starts true so the first start() launches a thread. It is true whenever no run loop is
     * active and is set false only by start and run.
     */
    private boolean stop = true;

    /**
     * Set by getFileSize from the probe's status code; it keeps its value for codes other than 200
     * and 206.
     */
    private boolean supportResume = true;
    private File tmpFile;
    private DataOutputStream output;
    private DownloadState state = DownloadState.Pause;
    private float rate;
    /**
     * Set after the first successful layout, so later runs reuse the same workers without probing
     * the server again.
     */
    private boolean init;

    public SiteFileFetch(DownloadManager dm, FileSite fileSite) {
        this.dm = dm;
        this.fileSite = fileSite;
    }

    @Override
    public void run() {
        try {
            stop = false;
            state = DownloadState.Downloading;

            if (!init) {
            	boolean initSuccess = init();
				if(!initSuccess){					
					return;
				}else{
					init = true;
				}
            }

            for (int i = 0; i < fileSplitterFetch.length; i++)
                fileSplitterFetch[i].start();

            boolean breakWhile = false;

            while (!stop) {
                // Saves current positions each pass so a pause or process exit can continue from
                // them.
                write_nPos();

                Thread.sleep(500);

                // Assume finished, then clear the flag if any worker is not over.
                breakWhile = true;

                float r = 0;
                // Each segment treats end minus start as bytes still owed. With fileLength 1000
                // and 4 workers, splitLength is 250: a worker at start 100, end 250 adds (250 -
                // 150) / 1000 = 0.1, one with nothing left adds 0.25, and the sum is the fraction
                // done.
                float splitLength = (float) fileLength / fileSplitterFetch.length;

                for (int i = 0; i < fileSplitterFetch.length; i++) {
                    float dif = fileSplitterFetch[i].getEndPos()
                            - fileSplitterFetch[i].getStartPos();

                    if (dif <= 0) {
                        r += 1.0f / fileSplitterFetch.length;
                    } else {
                        r += (splitLength - dif) / (splitLength * fileSplitterFetch.length);
                    }

                    rate = r;

                    if (!fileSplitterFetch[i].isDownloadOver())
                        breakWhile = false;
                }

                if (breakWhile)
                    break;
            }

            // A pause ends the thread here, keeping both the data file and the position file so
            // the next start continues.
            if (stop) {
                Log.e("cxs", "已暂停 " + fileSite.getFileName());
                return;
            }

            // checkFile always returns true, so every finished download becomes Success.
            if (checkFile()) {
                Log.e("cxs", "文件下载成功");
                state = DownloadState.Success;
            } else {
                Log.e("cxs", "文件下载失败");
                state = DownloadState.FileVerifyFailed;
            }

            // 删除配置文件
            File f = new File(fileSite.getFilePath() + File.separator
                    + fileSite.getFileName() + ".download");
            if (f.exists())
                f.delete();

            // stop returns to true so start() can launch this fetcher again.
            stop = true;
        } catch (Exception e) {
            e.printStackTrace();
            // 例如文件打不开：报告错误并允许重新开始
            state = DownloadState.IOError;
            stop = true;
        }
    }

    private boolean init() throws IOException {
        // A negative size covers both a missing Content-Length (-1) and an HTTP error or exception
        // (-2), and both end as ServerError.
        fileLength = getFileSize();

        if (fileLength < 0) {
            state = DownloadState.ServerError;
            stop = true;

            return false;
        }

        tmpFile = new File(fileSite.getFilePath() + File.separator
                + fileSite.getFileName() + ".download");

        File downloadFile = new File(fileSite.getFilePath() + File.separator
                + fileSite.getFileName());

        // A position file without data, or data without a position file, is deleted so the
        // download restarts from byte 0.
        if (tmpFile.exists() && !downloadFile.exists())
            tmpFile.delete();

        if (downloadFile.exists() && !tmpFile.exists())
            downloadFile.delete();

        if (!tmpFile.getParentFile().exists())
            tmpFile.getParentFile().mkdirs();

        if (!downloadFile.exists())
            downloadFile.createNewFile();

        // A server that ignores ranges makes saved positions useless, so both files go and one
        // worker fetches everything.
        if (!supportResume) {
            if (tmpFile.exists()) {
                tmpFile.delete();

                Log.e("cxs", "不支持断点续传，删除配置文件重新下载");
            }

            if (downloadFile.exists()) {
                downloadFile.delete();

                Log.e("cxs", "不支持断点续传，删除临时文件重新下载");
            }
        }

        // An existing position file rebuilds the workers; an unreadable one wipes both files and
        // ends with IOError.
        if (tmpFile.exists()) {
            if (!read_nPos()) {
                state = DownloadState.IOError;
                stop = true;

                tmpFile.delete();
                downloadFile.delete();
                return false;
            }
        } else {
            // support resume
            if (supportResume) {
                fileSplitterFetch = new SplitterFetch[fileSite.getSplitCount()];

                String file_path;

                if (fileSite.getFilePath().endsWith("/"))
                    file_path = fileSite.getFilePath() + fileSite.getFileName();
                else
                    file_path = fileSite.getFilePath() + "/"
                            + fileSite.getFileName();

                // Equal ranges of fileLength / splitCount bytes, with the remainder going to the
                // last: 1000 bytes in 3 gives 0-333, 333-666 and 666-1000.
                long sl = fileLength / fileSplitterFetch.length;

                // 正确分割文件
                for (int i = 0; i < fileSite.getSplitCount() - 1; i++) {
                    fileSplitterFetch[i] = new SplitterFetch(dm, file_path,
                            fileSite.getSiteURL(), i * sl, (i + 1) * sl, i);
                }

                fileSplitterFetch[fileSplitterFetch.length - 1] = new SplitterFetch(
                        dm, file_path, fileSite.getSiteURL(),
                        (fileSplitterFetch.length - 1) * sl, fileLength,
                        fileSplitterFetch.length - 1);
            } else {
                // not support resume

                String file_path;

                if (fileSite.getFilePath().endsWith("/"))
                    file_path = fileSite.getFilePath() + fileSite.getFileName();
                else
                    file_path = fileSite.getFilePath() + "/"
                            + fileSite.getFileName();

                fileSplitterFetch = new SplitterFetch[1];

                fileSplitterFetch[0] = new SplitterFetch(dm, file_path,
                        fileSite.getSiteURL(), 0, fileLength, 1);
            }
        }
        return true;
    }

    private boolean checkFile() {
        //检查文件的完整性。这里为了简单起见，不做校验功能。
        return true;
    }

    /**
     * Probes with a Range request from byte 0: a 206 reply means ranges work, a 200 means they do
     * not. Returns the Content-Length value, -1 if absent, or -2 for any status of 400 or above or
     * any exception.
     */
    public long getFileSize() {
        long nFileLength = -1;

        try {
            Log.e("cxs", "download url : " + fileSite.getSiteURL());

            URL url = new URL(fileSite.getSiteURL());
            HttpURLConnection httpConnection = (HttpURLConnection) url
                    .openConnection();
            httpConnection.setRequestProperty("User-Agent", "NetFox");

            String sProperty = "bytes=" + 0 + "-";
            httpConnection.setRequestProperty("RANGE", sProperty);

            int responseCode = httpConnection.getResponseCode();

            if (responseCode == 200) {
                supportResume = false; //200 服务器未返回Partial Content的状态码，则代表其不支持断点续传
            } else if (responseCode == 206) {
                supportResume = true; //206  服务器返回Partial Content状态码，则代表其支持断点续传
            }

            if (responseCode >= 400) {
                Log.e("cxs", "HttpError : responseCode : " + responseCode);
                return -2;
            }

            // Starts at index 1 because HttpURLConnection gives index 0, the status line, a null
            // key, which would end the scan at once.
            int i = 1;
            while (true) {
                String sHeader = httpConnection.getHeaderFieldKey(i);

                if (sHeader == null)
                    break;

                // Accepts either capitalization of each word, e.g. Content-Length or
                // content-length.
                if (sHeader.matches("(C|c)ontent-(L|l)ength")) {
                    nFileLength = Long.parseLong(httpConnection
                            .getHeaderField(sHeader));
                    break;
                }

                i++;
            }
            httpConnection.disconnect();

        } catch (Exception e) {
            e.printStackTrace();
            return -2;
        }

        Log.e("cxs", nFileLength + "");
        return nFileLength;
    }

    /**
     * Rewrites the position file as an int worker count followed by each worker's start and end as
     * longs, so 2 workers take 4 + 2 × 16 = 36 bytes. Errors are only logged.
     */
    private void write_nPos() {
        try {
            if (!tmpFile.exists())
                tmpFile.createNewFile();

            output = new DataOutputStream(new FileOutputStream(tmpFile));

            output.writeInt(fileSplitterFetch.length);

            for (int i = 0; i < fileSplitterFetch.length; i++) {
                output.writeLong(fileSplitterFetch[i].getStartPos());
                output.writeLong(fileSplitterFetch[i].getEndPos());
            }

            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reverses write_nPos, building one worker per saved range and adopting the saved count over
     * the configured one. A short or broken file returns false.
     */
    private boolean read_nPos() {
        DataInputStream input = null;

        try {
            input = new DataInputStream(new FileInputStream(tmpFile));

            int count = input.readInt();
            fileSite.setSplitCount(count);

            fileSplitterFetch = new SplitterFetch[count];

            String file_path;

            if (fileSite.getFilePath().endsWith("/"))
                file_path = fileSite.getFilePath() + fileSite.getFileName();
            else
                file_path = fileSite.getFilePath() + "/"
                        + fileSite.getFileName();

            for (int i = 0; i < count - 1; i++) {
                fileSplitterFetch[i] = new SplitterFetch(dm, file_path,
                        fileSite.getSiteURL(), input.readLong(),
                        input.readLong(), i);
            }

            fileSplitterFetch[count - 1] = new SplitterFetch(dm, file_path,
                    fileSite.getSiteURL(), input.readLong(), input.readLong(),
                    fileSplitterFetch.length - 1);
        } catch (IOException e) {
            e.printStackTrace();

            return false;
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    public FileSite getFileSite() {
        return this.fileSite;
    }

    /**
     * Only a running entry becomes Pause, so a finished or failed state is kept. Workers are told
     * to stop only if they were built.
     */
    public void pause() {
        stop = true;

        if (state == DownloadState.Downloading)
            state = DownloadState.Pause;

        if (fileSplitterFetch == null)
            return;

        for (int i = 0; i < fileSplitterFetch.length; i++)
            fileSplitterFetch[i].splitterStop();
    }

    /**
     * Launches a thread only when none is active, so repeated calls do not start duplicate runs.
     */
    public void start() {
        if (stop) {
            stop = false;
            new Thread(this).start();
        }
    }

    /**
     * Fraction from 0 to 1 computed by the run loop; it keeps its last value after a pause.
     */
    public float getDownloadRate() {
        return rate;
    }

    public DownloadState getDownloadState() {
        return state;
    }
}
