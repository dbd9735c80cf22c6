/*
 * Builds a title-less dialog from the self_dialog layout and keeps its title, message, reason
 * field and two buttons. Callers set texts and listeners, then choose one or two buttons and, if
 * needed, the reason field before showing it. Each button calls its listener when one is set and
 * dismisses the dialog only when none is, so a listener that wants the dialog closed must dismiss
 * it itself.
 */
package com.zenlevio.im.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenlevio.im.R;

/**
 * A prompt dialog with a title, a message, an optional reason field and one or two buttons.
 */
public class SelfDialog extends Dialog {

    /**
     * The confirm button was clicked.
     */
    public interface onYesOnclickListener {
        void onYesClick();
    }

    /**
     * The cancel button was clicked.
     */
    public interface onNoOnclickListener {
        void onNoClick();
    }

    private TextView mTitleTv;
    private TextView mMessageTv;
    private EditText mReasonEdit;
    private Button mYesBtn;
    private Button mNoBtn;
    private onYesOnclickListener mYesListener;
    private onNoOnclickListener mNoListener;

    public SelfDialog(Context context) {
        super(context);
        // requestWindowFeature must come before setContentView, which is why it runs first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.self_dialog);
        // Only touches outside are blocked here; the dialog's cancelable setting is not changed.
        setCanceledOnTouchOutside(false);
        mTitleTv = findViewById(R.id.self_dialog_title);
        mMessageTv = findViewById(R.id.self_dialog_message);
        mReasonEdit = findViewById(R.id.self_dialog_reason);
        mYesBtn = findViewById(R.id.self_dialog_yes);
        mNoBtn = findViewById(R.id.self_dialog_no);
        mYesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a listener set, the click does not dismiss; the listener decides.
                if (mYesListener != null) {
                    mYesListener.onYesClick();
                } else {
                    dismiss();
                }
            }
        });
        mNoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mNoListener != null) {
                    mNoListener.onNoClick();
                } else {
                    dismiss();
                }
            }
        });
    }

    /**
     * Writes to the layout's title view, since the window title is turned off by FEATURE_NO_TITLE.
     */
    public void setTitle(String title) {
        mTitleTv.setText(title);
    }

    public void setMessage(String message) {
        mMessageTv.setText(message);
        // Setting a message also makes its view visible.
        mMessageTv.setVisibility(View.VISIBLE);
    }

    public void setYesOnclickListener(String text, onYesOnclickListener listener) {
        // A null text keeps the button's current label, so only the listener is replaced.
        if (text != null) {
            mYesBtn.setText(text);
        }
        // A null listener brings back the dismiss-only click.
        mYesListener = listener;
    }

    /**
     * The confirm button of the one-button form (see showOneBtn).
     */
    public void setSureOnclickListener(String text, onYesOnclickListener listener) {
        // Uses the same button and listener as setYesOnclickListener, so a later call to either
        // replaces the other's listener.
        setYesOnclickListener(text, listener);
    }

    public void setNoOnclickListener(String text, onNoOnclickListener listener) {
        if (text != null) {
            mNoBtn.setText(text);
        }
        mNoListener = listener;
    }

    /**
     * Shows only the confirm button.
     */
    public void showOneBtn() {
        mYesBtn.setVisibility(View.VISIBLE);
        // GONE rather than INVISIBLE, so the hidden cancel button takes no room.
        mNoBtn.setVisibility(View.GONE);
    }

    /**
     * Shows the cancel and confirm buttons.
     */
    public void showTwoBtn() {
        mYesBtn.setVisibility(View.VISIBLE);
        mNoBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the field for a refusal reason (read with getRefuseReason).
     */
    public void showRefuse() {
        mReasonEdit.setVisibility(View.VISIBLE);
    }

    public String getRefuseReason() {
        // Leading and trailing spaces are trimmed; a blank field gives an empty string.
        return mReasonEdit.getText().toString().trim();
    }
}
