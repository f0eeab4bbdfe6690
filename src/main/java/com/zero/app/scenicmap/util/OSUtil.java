/*
 * Small device and text helpers: dp to pixels by screen density, byte counts as short text, a
 * platform-level check, and text hashed to MD5 hex, which TtsAudioManager uses to name cached
 * clips.
 */
package com.zero.app.scenicmap.util;

import android.content.Context;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class OSUtil {

    public static int dip2px(Context context, int dip) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 10 dip at density 1.5
        // gives 15.
        return (int) (dip * scale + 0.5f);
    }

    /**
     * Bytes as text in B, K, M or G, e.g. 1572864 gives "1.5M".
     */
    public static String formatDataSize(long size) {
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            // String.format uses the default locale, so the decimal mark may print as a comma.
            return String.format("%.1fK", size / 1024f);
        } else if (size < 1024 * 1024 * 1024) {
            return String.format("%.1fM", size / (1024f * 1024f));
        }
        return String.format("%.1fG", size / (1024f * 1024f * 1024f));
    }

    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * MD5 of the UTF-8 bytes, as 32 lower-case hex digits.
     */
    public static String toMD5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff makes a negative byte print as two digits, e.g. -1 gives ff.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
