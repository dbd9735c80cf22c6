package com.zenlevio.im.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * File helpers.
 */
public class FileUtil {

    /**
     * A Uri for file that may be handed to other apps: from Android N on it is a content Uri of
     * the app's FileProvider (authority: package name + ".fileprovider"), before that a file Uri.
     */
    public static Uri checkAndroidNUri(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        }
        return Uri.fromFile(file);
    }

}
