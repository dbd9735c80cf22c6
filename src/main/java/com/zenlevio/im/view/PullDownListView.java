/*
 * A ListView whose header row starts hidden by a negative top padding equal to its own measured
 * height, and opens as the user drags down from the top of the list. onTouchEvent follows the drag
 * and moves the header through setState, from idle to pulling to release. Lifting the finger in
 * the release state switches to refreshing, which keeps the header fully open with a progress bar
 * and calls the listener. The host must call headerRefreshingCompleted to return to idle, and
 * setNeedRefresh(false) turns the gesture off; while a load runs, touches go straight to the list.
 */
package com.zenlevio.im.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlevio.im.R;
import com.zenlevio.im.util.DisplayUtil;

/**
 * A ListView with a header that, pulled down at the top, asks its listener to load more.
 */
public class PullDownListView extends ListView {

    /**
     * Called when the header is released after a pull, to load earlier items.
     */
    public interface RefreshingListener {
        void onHeaderRefreshing();
    }

    /**
     * Only setState changes mState, and it also sets the header's text, progress bar and padding
     * to match the new state.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_PULLING = 1;
    private static final int STATE_RELEASE = 2;
    private static final int STATE_REFRESHING = 3;

    private LinearLayout mHeader;
    private ProgressBar mHeaderProgress;
    private TextView mHeaderText;
    private int mHeaderHeight;
    private int mState = STATE_IDLE;
    /**
     * Starts true, so a pull works as soon as a listener is set.
     */
    private boolean mNeedRefresh = true;
    private RefreshingListener mRefreshListener;
    /**
     * mStartY is the y where tracking began; mTracking tells whether this gesture has reached the
     * top of the list; mPulled tells whether any move of this gesture opened the header.
     */
    private float mStartY;
    private boolean mTracking;
    private boolean mPulled;

    public PullDownListView(Context context) {
        super(context);
        initHeader(context);
    }

    public PullDownListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHeader(context);
    }

    private void initHeader(Context context) {
        int pad = DisplayUtil.dip2px(context, 10);
        mHeader = new LinearLayout(context);
        mHeader.setGravity(Gravity.CENTER);
        mHeader.setOrientation(LinearLayout.HORIZONTAL);
        mHeaderProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mHeaderProgress.setVisibility(View.GONE);
        mHeader.addView(mHeaderProgress);
        mHeaderText = new TextView(context);
        mHeaderText.setPadding(pad, pad, pad, pad);
        mHeaderText.setText(R.string.pull_down_to_load);
        mHeader.addView(mHeaderText);
        mHeader.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Two zero specs are UNSPECIFIED, which gives the header's natural height before it is
        // ever laid out; the hidden padding below needs that height.
        mHeader.measure(0, 0);
        mHeaderHeight = mHeader.getMeasuredHeight();
        // A top padding of minus its own height makes the header take no room until it is pulled.
        setHeaderPadding(-mHeaderHeight);
        // isSelectable false keeps the header from being clicked or selected as a list row; it
        // sits at adapter position 0.
        addHeaderView(mHeader, null, false);
    }

    public void setRefreshListener(RefreshingListener listener) {
        mRefreshListener = listener;
    }

    /**
     * Whether pulling down may still load more; false once there is nothing earlier.
     */
    public void setNeedRefresh(boolean needRefresh) {
        mNeedRefresh = needRefresh;
        // A load in progress is left to finish; otherwise an open pulling or release header is
        // closed at once.
        if (!needRefresh && mState != STATE_REFRESHING) {
            setState(STATE_IDLE);
        }
    }

    /**
     * Hides the header once the listener has loaded.
     */
    public void headerRefreshingCompleted() {
        setState(STATE_IDLE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Without a listener, with loading turned off, or while a load runs, the list scrolls as a
        // plain ListView.
        if (mRefreshListener == null || !mNeedRefresh || mState == STATE_REFRESHING) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A gesture that starts below the top is not tracked yet; the move case starts
                // tracking from the y where the list first reaches the top.
                mTracking = isAtTop();
                mPulled = false;
                mStartY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mTracking && isAtTop()) {
                    mTracking = true;
                    mStartY = ev.getY();
                }
                if (mTracking) {
                    // Halving the finger travel makes the header open at half speed: with a 60 px
                    // header, a 100 px drag gives pull 50, padding -10 and the pulling state, and
                    // a 120 px drag gives pull 60 and the release state.
                    int pull = (int) ((ev.getY() - mStartY) / 2);
                    if (pull > 0) {
                        setHeaderPadding(pull - mHeaderHeight);
                        setState(pull >= mHeaderHeight ? STATE_RELEASE : STATE_PULLING);
                        // Keeps the first row in place while the header grows, and returning true
                        // stops the list from also scrolling with the finger.
                        setSelection(0);
                        mPulled = true;
                        return true;
                    } else if (mState != STATE_IDLE) {
                        setState(STATE_IDLE);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTracking = false;
                // Only a release past the full header height starts a load; a shorter pull just
                // closes.
                if (mState == STATE_RELEASE) {
                    setState(STATE_REFRESHING);
                    mRefreshListener.onHeaderRefreshing();
                } else if (mState == STATE_PULLING) {
                    setState(STATE_IDLE);
                }
                if (mPulled) {
                    // the list saw no move of this pull, so it must not take it for a tap
                    mPulled = false;
                    // A copy of the up event is turned into a cancel so the list resets its own
                    // touch state; the copy is recycled because obtain hands out a pooled event.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private boolean isAtTop() {
        // The header row must be the first visible row with its top not scrolled above the
        // padding; an empty list also counts as at the top.
        return getFirstVisiblePosition() == 0
                && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
    }

    private void setState(int state) {
        mState = state;
        switch (state) {
            case STATE_IDLE:
                mHeaderProgress.setVisibility(View.GONE);
                mHeaderText.setText(R.string.pull_down_to_load);
                // Going idle always hides the header again, so a drag that ends without a load
                // snaps it shut.
                setHeaderPadding(-mHeaderHeight);
                break;
            case STATE_PULLING:
                mHeaderText.setText(R.string.pull_down_to_load);
                break;
            case STATE_RELEASE:
                mHeaderText.setText(R.string.pull_down_release_to_load);
                break;
            case STATE_REFRESHING:
                mHeaderProgress.setVisibility(View.VISIBLE);
                mHeaderText.setText(R.string.pull_down_loading);
                // Padding 0 shows the header at its natural height while the load runs, however
                // far the pull went.
                setHeaderPadding(0);
                break;
        }
    }

    private void setHeaderPadding(int top) {
        mHeader.setPadding(0, top, 0, 0);
    }
}
