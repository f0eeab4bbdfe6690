/*
 * Each decode first reads only the image bounds, then picks a sample size from the width alone,
 * then decodes the pixels with that size. The file and resource paths share the same size
 * calculation.
 */
package com.zero.app.scenicmap.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes images scaled down by a power of two, so that they stay at least reqWidth wide.
 */
public class BitmapUtils {

    /**
     * Null when the file can't be read or decoded.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With this flag set, the first pass only fills outWidth and outHeight and loads no
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth) {
        int inSampleSize = 1;
        // The size doubles while halving once more still leaves at least reqWidth. For example,
        // with outWidth 1000 and reqWidth 200: 500 gives 2, 250 gives 4, and 125 stops, so the
        // size is 4 and the image decodes 250 wide. Height is never considered.
        while (options.outWidth / (inSampleSize * 2) >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
