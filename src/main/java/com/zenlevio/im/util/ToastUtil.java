/*
 * Shows short toasts from any thread: calls on the main thread show at once, and calls from other
 * threads are posted to a Handler on the main looper; a null context is ignored.
 */
package com.zenlevio.im.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.zenlevio.im.R;

/**
 * Short toasts; a call from a background thread is posted to the main thread.
 */
public class ToastUtil {

    /**
     * The resource string is resolved on the calling thread before the text is handed on.
     */
    public static void showToast(Context context, int resId) {
        if (context == null) {
            return;
        }
        showToast(context, context.getString(resId));
    }

    public static void showToast(final Context context, final String msg) {
        if (context == null) {
            return;
        }
        // Calls from other threads are posted, so their toast appears only after this method has
        // returned.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public static void showErrorNet(Context context) {
        showToast(context, R.string.net_exception);
    }

    public static void showErrorData(Context context) {
        showToast(context, "数据异常");
    }

}
