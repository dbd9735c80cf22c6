// aSmack's Android initialiser; Smack 4.0.7 needs nothing Android-specific, so init only loads its configuration.
package org.jivesoftware.smack;

import android.content.Context;

public final class SmackAndroid {
    private static SmackAndroid instance;

    private SmackAndroid() {
    }

    public static synchronized SmackAndroid init(Context context) {
        if (instance == null) {
            SmackConfiguration.getVersion();
            instance = new SmackAndroid();
        }
        return instance;
    }

    public void onDestroy() {
    }
}
