/*
 * Writes debug text to log.txt inside a cloudmaps/tmp folder on external storage. The constructor
 * opens the file, truncating any earlier log, and writes a start banner; d appends lines; destroy
 * writes an end banner, flushes and closes. Calls must follow that order, because after destroy
 * the writer is closed and d only prints the IOException. If the file cannot be opened, fos stays
 * null and every later call does nothing.
 */
package com.zero.app.scenicmap.util;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileLog {
    /**
     * Read on every call rather than only at construction. Turning it off after a log is opened
     * silences d and makes destroy skip closing the file.
     */
    public static boolean DEBUG = true;

    private FileWriter fos;

    public FileLog() {
        if (DEBUG) {
            try {
                fos = new FileWriter(getStorageDir().getAbsolutePath() + "/log.txt");
                // The banner has no trailing newline, so the first line logged by d continues on
                // the same line.
                fos.write("------------- 日志开始 ----------------");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void d(String text) {
        if (DEBUG && fos != null) {
            try {
                fos.write(text + "\n");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void destroy() {
        if (DEBUG && fos != null) {
            try {
                fos.write("------------- 日志结束 ----------------");
                fos.flush();
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static final String PATH = "cloudmaps/tmp/";

    /* Checks if external storage is available for read and write */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Creates the folder when it is missing and returns it. Storage counts as usable only in the
     * MEDIA_MOUNTED state; in any other state an IOException is thrown, which the constructor
     * catches.
     */
    public File getStorageDir() throws IOException {
        String path = null;
        if (isExternalStorageWritable()) {
            File dir = Environment.getExternalStorageDirectory();
            path = dir.getAbsolutePath() + File.separator + PATH;
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }

            return file;
        } else {
            throw new IOException(path + " can't reachable");
        }
    }
}
