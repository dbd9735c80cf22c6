/*
 * Builds the chat input bar from the chat_bottom layout and turns its taps into calls on a
 * ChatBottomListener. The bar switches between a text field and a hold-to-talk button, and shows
 * at most one of the emoji and "more" panels. Emoji taps insert text at the cursor, and the send
 * and more buttons trade places as the field gains or loses text. A press on the record button
 * starts a MediaRecorder writing an AMR file. Sliding above the button marks the take for
 * cancelling. Releasing it deletes the file, or hands its path and length in whole seconds to the
 * listener. A non-null mRecorder marks a take in progress, and mRecordFile holds its file until it
 * is handed over or deleted.
 */
package com.zenlevio.im.view;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlevio.im.R;

import java.io.File;

/**
 * The input bar of a chat screen: text, emoji, hold-to-talk voice and the "more" actions.
 */
public class ChatBottomView extends LinearLayout implements View.OnClickListener {

    /**
     * What the bar asks its screen to do.
     */
    public interface ChatBottomListener {
        void stopVoicePlay();

        void sendText(String content);

        void sendGif(String content);

        void sendVoice(String filePath, int timeLen);

        void clickPhoto();

        void clickCamera();

        void clickVideo();

        void clickAudio();

        void clickFile();

        void clickLocation();

        void clickCard();

        void clickVideoChat();
    }

    /**
     * Each entry becomes one tappable TextView in the emoji panel and is inserted into the text
     * field exactly as written.
     */
    private static final String[] EMOJIS = {
            "\uD83D\uDE00", "\uD83D\uDE02", "\uD83D\uDE0A", "\uD83D\uDE0D",
            "\uD83D\uDE22", "\uD83D\uDE21", "\uD83D\uDC4D", "\uD83C\uDF39"
    };
    /** Recordings shorter than this many milliseconds are dropped. */
    private static final int MIN_RECORD_MS = 1000;

    /**
     * May stay null; every use below checks it first, so taps then only change the bar itself.
     */
    private ChatBottomListener mListener;
    private Button mVoiceBtn;
    private EditText mEdit;
    private Button mRecordBtn;
    private Button mMoreBtn;
    private Button mSendBtn;
    private View mEmotionPanel;
    private View mMorePanel;
    /**
     * True while the record button replaces the text field.
     */
    private boolean mVoiceMode;

    /**
     * Non-null only between a successful startRecording and the next stopRecording, so the touch
     * handler and recordCancel use it as the "recording now" flag.
     */
    private MediaRecorder mRecorder;
    /**
     * The file of the current take; it is set back to null once the path is handed over or the
     * file is deleted.
     */
    private File mRecordFile;
    /**
     * Wall-clock time taken just after start() succeeds, so a failed start never leaves a stale
     * value in use.
     */
    private long mRecordStart;
    /**
     * Reset on each press and updated on each move; it is read on release.
     */
    private boolean mRecordCanceling;

    public ChatBottomView(Context context) {
        super(context);
        init(context);
    }

    public ChatBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Every id looked up here must exist in chat_bottom, because the listeners are set on the
     * results without null checks.
     */
    private void init(Context context) {
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.chat_bottom, this);
        mVoiceBtn = findViewById(R.id.chat_voice_btn);
        mEdit = findViewById(R.id.chat_edit);
        mRecordBtn = findViewById(R.id.chat_record_btn);
        mMoreBtn = findViewById(R.id.chat_more_btn);
        mSendBtn = findViewById(R.id.chat_send_btn);
        mEmotionPanel = findViewById(R.id.chat_emotion_panel);
        mMorePanel = findViewById(R.id.chat_more_panel);

        mVoiceBtn.setOnClickListener(this);
        mMoreBtn.setOnClickListener(this);
        mSendBtn.setOnClickListener(this);
        mEdit.setOnClickListener(this);
        findViewById(R.id.chat_emotion_btn).setOnClickListener(this);
        // All eight "more" actions share onClick, which maps each id to its listener method.
        int[] moreIds = {R.id.chat_more_photo, R.id.chat_more_camera, R.id.chat_more_video, R.id.chat_more_file,
                R.id.chat_more_location, R.id.chat_more_card, R.id.chat_more_audio, R.id.chat_more_video_chat};
        for (int id : moreIds) {
            findViewById(id).setOnClickListener(this);
        }

        // The emoji panel must be a LinearLayout in the layout, or this cast fails.
        LinearLayout emotions = (LinearLayout) mEmotionPanel;
        for (final String emoji : EMOJIS) {
            TextView tv = (TextView) LayoutInflater.from(context).inflate(R.layout.chat_bottom_emoji, emotions, false);
            tv.setText(emoji);
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getSelectionStart is -1 when the field has no cursor, and the clamp then
                    // inserts at index 0; with the cursor after "hey" the emoji goes in at index
                    // 3.
                    int start = Math.max(mEdit.getSelectionStart(), 0);
                    mEdit.getText().insert(start, emoji);
                }
            });
            emotions.addView(tv);
        }

        mEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A single space counts as text and shows the send button; onClick then ignores
                // the send because the trimmed text is empty.
                boolean hasText = s.length() > 0;
                mSendBtn.setVisibility(hasText ? VISIBLE : GONE);
                mMoreBtn.setVisibility(hasText ? GONE : VISIBLE);
            }
        });

        // The record button's touch stream goes entirely to onRecordTouch, which returns true for
        // the actions it handles so that later moves and the release keep arriving.
        mRecordBtn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onRecordTouch(v, event);
            }
        });
    }

    public void setChatBottomListener(ChatBottomListener listener) {
        mListener = listener;
    }

    /**
     * Closes the emoji and "more" panels and the soft keyboard.
     */
    public void reset() {
        // The field gets no focus here, so a caller can close everything below the list with one
        // call.
        mEmotionPanel.setVisibility(GONE);
        mMorePanel.setVisibility(GONE);
        hideKeyboard();
    }

    /**
     * Stops a recording in progress and throws it away.
     */
    public void recordCancel() {
        // The listener is not told about the cancelled take; without a take in progress, only the
        // label goes back to "hold".
        if (mRecorder != null) {
            stopRecording();
            deleteRecordFile();
        }
        mRecordBtn.setText(R.string.chat_bottom_record_hold);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.chat_voice_btn) {
            // Toggles voice mode; entering it also closes the panels and the keyboard, through
            // setVoiceMode.
            setVoiceMode(!mVoiceMode);
        } else if (id == R.id.chat_emotion_btn) {
            setVoiceMode(false);
            // The visibility is read before reset(), because reset hides the panel and the toggle
            // would otherwise always open it.
            boolean show = mEmotionPanel.getVisibility() != VISIBLE;
            reset();
            mEmotionPanel.setVisibility(show ? VISIBLE : GONE);
        } else if (id == R.id.chat_more_btn) {
            boolean show = mMorePanel.getVisibility() != VISIBLE;
            // Same toggle as the emoji panel, except that voice mode stays as it is.
            reset();
            mMorePanel.setVisibility(show ? VISIBLE : GONE);
        } else if (id == R.id.chat_edit) {
            // Tapping the field closes both panels so they don't share the screen with the
            // keyboard.
            mEmotionPanel.setVisibility(GONE);
            mMorePanel.setVisibility(GONE);
        } else if (id == R.id.chat_send_btn) {
            // The text is sent untrimmed; only the emptiness check uses the trimmed text.
            String text = mEdit.getText().toString();
            if (TextUtils.isEmpty(text.trim())) {
                return;
            }
            // The field is cleared before the callback, and even when no listener is set.
            mEdit.setText("");
            if (mListener != null) {
                mListener.sendText(text);
            }
        } else if (mListener == null) {
            return;
        } else if (id == R.id.chat_more_photo) {
            mListener.clickPhoto();
        } else if (id == R.id.chat_more_camera) {
            mListener.clickCamera();
        } else if (id == R.id.chat_more_video) {
            mListener.clickVideo();
        } else if (id == R.id.chat_more_file) {
            mListener.clickFile();
        } else if (id == R.id.chat_more_location) {
            mListener.clickLocation();
        } else if (id == R.id.chat_more_card) {
            mListener.clickCard();
        } else if (id == R.id.chat_more_audio) {
            mListener.clickAudio();
        } else if (id == R.id.chat_more_video_chat) {
            mListener.clickVideoChat();
        }
    }

    /**
     * Leaving voice mode shows the field again but does not open the keyboard or any panel.
     */
    private void setVoiceMode(boolean voiceMode) {
        mVoiceMode = voiceMode;
        mVoiceBtn.setText(voiceMode ? R.string.chat_bottom_keyboard : R.string.chat_bottom_voice);
        mRecordBtn.setVisibility(voiceMode ? VISIBLE : GONE);
        mEdit.setVisibility(voiceMode ? GONE : VISIBLE);
        if (voiceMode) {
            reset();
        }
    }

    /**
     * hideSoftInputFromWindow uses the field's window token, so it works while the field is hidden
     * in voice mode.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mEdit.getWindowToken(), 0);
        }
    }

    private boolean onRecordTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mListener != null) {
                    // Any voice message being played is stopped first, so the playback sound does
                    // not go into the new take.
                    mListener.stopVoicePlay();
                }
                mRecordCanceling = false;
                // The label changes only when the recorder really started; after a failure
                // mRecorder stays null, so the later moves and the release do nothing more.
                if (startRecording()) {
                    mRecordBtn.setText(R.string.chat_bottom_record_release);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mRecorder != null) {
                    // sliding up off the button cancels
                    mRecordCanceling = event.getY() < 0;
                    mRecordBtn.setText(mRecordCanceling ? R.string.chat_bottom_record_cancel
                            : R.string.chat_bottom_record_release);
                }
                return true;
            case MotionEvent.ACTION_UP:
                // The label is reset on every release, even when no take is running.
                mRecordBtn.setText(R.string.chat_bottom_record_hold);
                if (mRecorder == null) {
                    return true;
                }
                // The length is measured before stopping, from the start time set in
                // startRecording.
                long duration = System.currentTimeMillis() - mRecordStart;
                boolean stopped = stopRecording();
                // A cancelled take, or one whose stop failed, is deleted silently; under 1000 ms
                // it is deleted with a toast; otherwise it is sent, rounded to whole seconds, so
                // 1499 ms gives 1 and 2500 ms gives 3.
                if (mRecordCanceling || !stopped) {
                    deleteRecordFile();
                } else if (duration < MIN_RECORD_MS) {
                    deleteRecordFile();
                    Toast.makeText(getContext(), R.string.chat_bottom_record_short, Toast.LENGTH_SHORT).show();
                } else if (mListener != null) {
                    mListener.sendVoice(mRecordFile.getAbsolutePath(), (int) Math.round(duration / 1000.0));
                }
                // The file reference is dropped once the path has been handed on or the file
                // deleted.
                mRecordFile = null;
                return true;
            case MotionEvent.ACTION_CANCEL:
                // ACTION_CANCEL (for example when a parent takes over the gesture) discards the
                // take like a cancel.
                recordCancel();
                return true;
        }
        // Other actions, such as a second finger, are not consumed.
        return false;
    }

    private boolean startRecording() {
        // App-specific external storage is used when it is available, and internal storage
        // otherwise.
        File dir = getContext().getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (dir == null) {
            dir = getContext().getFilesDir();
        }
        dir.mkdirs();
        // The file name is the current epoch millisecond plus ".amr".
        mRecordFile = new File(dir, System.currentTimeMillis() + ".amr");
        MediaRecorder recorder = new MediaRecorder();
        try {
            // MediaRecorder needs this order: audio source, output format, encoder, output file,
            // prepare, start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(mRecordFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            // On any failure the recorder is released and the file removed, and mRecorder is left
            // null.
            recorder.release();
            deleteRecordFile();
            Toast.makeText(getContext(), R.string.chat_bottom_record_failed, Toast.LENGTH_SHORT).show();
            return false;
        }
        // mRecorder is set only after start() succeeds, so a non-null value always means a live
        // recorder.
        mRecorder = recorder;
        mRecordStart = System.currentTimeMillis();
        return true;
    }

    /** Returns whether a usable recording was written. */
    private boolean stopRecording() {
        // It returns false when there is no recorder to stop.
        if (mRecorder == null) {
            return false;
        }
        boolean ok = true;
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            ok = false; // stopped before any audio was written
        }
        // The recorder is released and dropped even when stop() threw.
        mRecorder.release();
        mRecorder = null;
        return ok;
    }

    /**
     * The reference is cleared even when no file exists on disk.
     */
    private void deleteRecordFile() {
        if (mRecordFile != null && mRecordFile.exists()) {
            mRecordFile.delete();
        }
        mRecordFile = null;
    }
}
