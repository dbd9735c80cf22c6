/*
 * Builds ProgressDialogs that start hidden, then shows and dismisses them through null-safe
 * wrappers, so a screen can keep one dialog field, create it once with init and toggle it freely.
 */
package com.zenlevio.im.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Creates ProgressDialogs without showing them, and shows or dismisses them null-safely. The
 * init overloads follow ProgressDialog.show(context, title, message, indeterminate, cancelable).
 */
public class ProgressDialogUtil {

    public static ProgressDialog init(Context context, CharSequence title, CharSequence message) {
        // Defaults to a determinate dialog that cannot be cancelled.
        return init(context, title, message, false, false);
    }

    public static ProgressDialog init(Context context, CharSequence title, CharSequence message, boolean indeterminate) {
        return init(context, title, message, indeterminate, false);
    }

    public static ProgressDialog init(Context context, CharSequence title, CharSequence message, boolean indeterminate,
                                      boolean cancelable) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(indeterminate);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    public static void show(ProgressDialog dialog) {
        // The isShowing check makes a repeated show call do nothing instead of showing again; a
        // show that throws is logged and swallowed.
        if (dialog != null && !dialog.isShowing()) {
            try {
                dialog.show();
            } catch (Exception e) {
                // the owning activity may already be finishing
                e.printStackTrace();
            }
        }
    }

    public static void show(ProgressDialog dialog, CharSequence message) {
        if (dialog != null) {
            // The message is set even when the dialog is already showing, so this call also
            // relabels a visible dialog.
            dialog.setMessage(message);
            show(dialog);
        }
    }

    public static void dismiss(ProgressDialog dialog) {
        // Dismissing a hidden or null dialog does nothing, so dismiss can be called from every
        // exit path.
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                // the window may already be detached
                e.printStackTrace();
            }
        }
    }

}
