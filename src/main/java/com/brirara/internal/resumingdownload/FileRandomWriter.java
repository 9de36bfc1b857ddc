/*
 * Writes byte ranges into a file at a chosen offset. The constructor opens it read-write and seeks
 * to the start, and each synchronized write continues where the last ended.
 */
package com.brirara.internal.resumingdownload;

import java.io.IOException;
import java.io.RandomAccessFile;

public class FileRandomWriter  {
    private RandomAccessFile file;

    public FileRandomWriter(String sName, long startPos) throws IOException {
        file = new RandomAccessFile(sName, "rw");
        file.seek(startPos);
    }

    public synchronized void write(byte[] buffer, int start, int length)
            throws IOException {
        file.write(buffer, start, length);
    }
}
