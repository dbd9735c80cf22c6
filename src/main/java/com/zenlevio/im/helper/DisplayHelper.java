package com.zenlevio.im.helper;

import android.content.Context;

/** Screen size helpers. */
public class DisplayHelper {

    /** The screen width in pixels. */
    public static int getWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
