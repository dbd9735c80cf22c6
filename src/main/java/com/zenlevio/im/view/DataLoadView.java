/*
 * Covers a page with a spinner while its data loads, a tappable failure text after a failure, or
 * hides itself after a success. Tapping the failure text shows the spinner again and calls the
 * LoadingEvent; the loader must then call showSuccess or showFailed, or the spinner stays.
 */
package com.zenlevio.im.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlevio.im.R;

/**
 * Covers a page while its data loads; on failure a tap loads again.
 */
public class DataLoadView extends FrameLayout {

    /**
     * Loads the page's data; called when the user taps the failure text.
     */
    public interface LoadingEvent {
        void load();
    }

    /**
     * Both children are centred; at most one of them is visible at a time.
     */
    private final ProgressBar mProgress;
    private final TextView mFailedTv;
    private LoadingEvent mLoadingEvent;

    public DataLoadView(Context context) {
        this(context, null);
    }

    public DataLoadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true); // the content below stays untouchable while covered
        // A background set in XML is kept; a white one is used only when none was given.
        if (getBackground() == null) {
            setBackgroundResource(R.color.white);
        }
        mProgress = new ProgressBar(context);
        addView(mProgress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mFailedTv = new TextView(context);
        mFailedTv.setText(R.string.data_load_failed);
        mFailedTv.setGravity(Gravity.CENTER);
        // The padding is in pixels and makes the tap area larger than the text.
        mFailedTv.setPadding(40, 40, 40, 40);
        mFailedTv.setVisibility(GONE);
        mFailedTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a LoadingEvent, the tap does nothing.
                if (mLoadingEvent != null) {
                    showLoading();
                    mLoadingEvent.load();
                }
            }
        });
        addView(mFailedTv, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setLoadingEvent(LoadingEvent loadingEvent) {
        mLoadingEvent = loadingEvent;
    }

    public void showLoading() {
        setVisibility(VISIBLE);
        mProgress.setVisibility(VISIBLE);
        mFailedTv.setVisibility(GONE);
    }

    /**
     * The data is in: the page shows.
     */
    public void showSuccess() {
        // Only the overlay is hidden; the next showLoading or showFailed sets both children again.
        setVisibility(GONE);
    }

    public void showFailed() {
        setVisibility(VISIBLE);
        mProgress.setVisibility(GONE);
        mFailedTv.setVisibility(VISIBLE);
    }
}
