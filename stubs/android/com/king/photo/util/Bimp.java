// Stand-in for the album module's com.king.photo.util.Bimp (the shared list of picked images), not served by any registry.
package com.king.photo.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the images picked in the album for the screen that opened it, and decodes them at a small size.
 */
public class Bimp {

    /** Longest side, in pixels, of a bitmap from revitionImageSize. */
    private static final int MAX_SIDE = 256;

    /**
     * The current selection, shared by the album and the screen that opened it. Copy-on-write, so a caller may
     * remove items while iterating over it.
     */
    public static final List<ImageItem> tempSelectBitmap = new CopyOnWriteArrayList<ImageItem>();

    /**
     * Decodes the image file with a power-of-two sample size so that its longest side is at most 256 px;
     * null when the path is empty or not an image.
     */
    public static Bitmap revitionImageSize(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
