package com.zenlevio.im.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.zenlevio.im.R;

/**
 * Common AlertDialogs: photo source, single choice, confirm, notice and text input.
 */
public class CustomDialogUtil {

    /** Photo source choice: option 1 takes a photo, option 2 picks from the album. */
    public interface Listener {
        void executeOption1();

        void executeOption2();
    }

    /** Single choice: the picked index. */
    public interface ListenerSex {
        void executeOption(int position);
    }

    /** Confirm dialog: the sure button was pressed. */
    public interface ListenerTip {
        void executeOption();
    }

    /** Input dialog: the entered text, trimmed. */
    public interface ListenerTxt {
        void executeOption(String text);
    }

    /**
     * Offers "拍照" (option 1) and "从相册选择" (option 2).
     */
    public static void show(Context context, int titleRes, final Listener listener) {
        CharSequence[] items = new CharSequence[]{"拍照", "从相册选择"};
        new AlertDialog.Builder(context)
                .setTitle(titleRes)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (listener == null) {
                            return;
                        }
                        if (which == 0) {
                            listener.executeOption1();
                        } else {
                            listener.executeOption2();
                        }
                    }
                })
                .show();
    }

    /**
     * Single choice over the string resources in itemRes, with checkedItem preselected (-1 for
     * none). Picking an item closes the dialog and passes its index.
     */
    public static void show(Context context, int titleRes, int[] itemRes, int checkedItem, final ListenerSex listener) {
        CharSequence[] items = new CharSequence[itemRes.length];
        for (int i = 0; i < itemRes.length; i++) {
            items[i] = context.getString(itemRes[i]);
        }
        if (checkedItem < -1 || checkedItem >= items.length) {
            checkedItem = -1;
        }
        new AlertDialog.Builder(context)
                .setTitle(titleRes)
                .setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (listener != null) {
                            listener.executeOption(which);
                        }
                    }
                })
                .show();
    }

    /**
     * Confirm dialog; the listener runs only on the sure button.
     */
    public static void showTipDialog(Context context, int titleRes, int messageRes, final ListenerTip listener) {
        new AlertDialog.Builder(context)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.executeOption();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Notice with a single sure button.
     */
    public static void showTipOneButtonDialog(Context context, int titleRes, int messageRes) {
        new AlertDialog.Builder(context)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(R.string.sure, null)
                .show();
    }

    /**
     * Input dialog with hintRes as the empty field's hint.
     */
    public static void showInputDialog(Context context, int titleRes, int hintRes, ListenerTxt listener) {
        EditText editText = new EditText(context);
        editText.setHint(hintRes);
        showInputDialog(context, titleRes, editText, listener);
    }

    /**
     * Input dialog whose field starts with text.
     */
    public static void showInputDialog(Context context, int titleRes, String text, ListenerTxt listener) {
        EditText editText = new EditText(context);
        if (text != null) {
            editText.setText(text);
            editText.setSelection(text.length());
        }
        showInputDialog(context, titleRes, editText, listener);
    }

    private static void showInputDialog(Context context, int titleRes, final EditText editText,
                                        final ListenerTxt listener) {
        editText.setSingleLine(true);
        new AlertDialog.Builder(context)
                .setTitle(titleRes)
                .setView(editText)
                .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.executeOption(editText.getText().toString().trim());
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

}
