package com.zenlevio.im.util;

import android.util.Log;

import com.zenlevio.im.Master;

/**
 * Log wrapper that only prints when Master.isOpenLog is on.
 */
public class NSLog {

    private static final String TAG = "NSLog";

    /**
     * Levels inside Android's range (Log.VERBOSE to Log.ASSERT) are used as the priority, any
     * other level (the app also uses 1 and 10) is printed at Log.DEBUG.
     */
    public static void d(int level, String msg) {
        if (!Master.isOpenLog) {
            return;
        }
        int priority = level;
        if (priority < Log.VERBOSE || priority > Log.ASSERT) {
            priority = Log.DEBUG;
        }
        Log.println(priority, TAG, String.valueOf(msg));
    }

}
