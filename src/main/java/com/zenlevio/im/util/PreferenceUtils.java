/*
 * Stores and reads booleans in the app's default shared preferences; apply() writes in the
 * background, and a key never written reads back as false.
 */
package com.zenlevio.im.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads and writes values in the default shared preferences.
 */
public class PreferenceUtils {

    public static void putBoolean(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }

}
