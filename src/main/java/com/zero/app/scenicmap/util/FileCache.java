package com.zero.app.scenicmap.util;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * The app's folder for its own files (recordings) on external storage.
 */
public class FileCache {

    private static final String PATH = "cloudmaps/cache/";

    /**
     * Created when missing. Throws when external storage is not mounted read-write.
     */
    public static File getStorageDir() throws IOException {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            throw new IOException(PATH + " can't reachable");
        }
        File file = new File(Environment.getExternalStorageDirectory(), PATH);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }
}
