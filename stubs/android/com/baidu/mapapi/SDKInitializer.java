// Stand-in for Baidu's map SDK (not served by any registry): the app only initialises it at start.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    public static void initialize(Context context) {
    }
}
