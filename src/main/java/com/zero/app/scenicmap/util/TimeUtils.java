/*
 * Formats a millisecond epoch timestamp with a caller-supplied SimpleDateFormat pattern. One
 * shared formatter is reused, and its pattern is replaced on each call.
 */
package com.zero.app.scenicmap.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {
    private static SimpleDateFormat sdf = new SimpleDateFormat();

    private TimeUtils() {

    }

    public static String format(long timestamp, String format) {
        sdf.applyPattern(format);
        return sdf.format(new Date(timestamp));
    }
}
