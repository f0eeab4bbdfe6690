package com.zero.app.scenicmap.tts;

import android.os.Environment;

import com.zero.app.scenicmap.util.OSUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Caches spoken clips on external storage, one file per language and text:
 * <storage>/cloudmaps/tts/<lang>/<md5 of text>.mp3.
 */
public class TtsAudioManager {

    private static final String PATH = "cloudmaps/tts/";

    /**
     * The cached clip's path, or null when there is none.
     */
    public String getAudioFile(String lang, String word) {
        File file = getFile(lang, word);
        return file != null && file.exists() ? file.getAbsolutePath() : null;
    }

    /**
     * Stores the clip read from is, which is closed. Returns its path, or null when it can't be
     * written.
     */
    public String saveAudioFile(String lang, String word, InputStream is) {
        File file = getFile(lang, word);
        if (file == null) {
            return null;
        }
        file.getParentFile().mkdirs();
        File part = new File(file.getPath() + ".part");
        try {
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = is.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
                is.close();
            }
            // renamed only once complete, so a broken download is never taken for a clip
            return part.renameTo(file) ? file.getAbsolutePath() : null;
        } catch (IOException e) {
            e.printStackTrace();
            part.delete();
            return null;
        }
    }

    private File getFile(String lang, String word) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        File dir = new File(Environment.getExternalStorageDirectory(), PATH + lang);
        return new File(dir, OSUtil.toMD5(word) + ".mp3");
    }
}
