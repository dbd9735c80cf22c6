package com.zenlevio.im.ui.drag;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.zenlevio.im.R;

/**
 * RecyclerView whose rows slide left to show their ll_hidden part; a tap there reports the row.
 */
public class SwipeRecyclerView extends RecyclerView {

    /**
     * Told when the shown hidden part of a row is tapped: the row's adapter position and its item
     * id as text.
     */
    public interface OnRightClickListener {
        void onRightClick(int position, String id);
    }

    private static final int SETTLE_DURATION = 200;

    private OnRightClickListener mRightClickListener;
    private int mTouchSlop;
    // row under the finger and the width of its hidden part
    private View mTouchView;
    private int mHiddenWidth;
    // row whose hidden part is shown, or null
    private View mOpenView;
    private float mDownX;
    private float mDownY;
    private float mLastX;
    private boolean mSwiping;
    private boolean mTapOnHidden;

    public SwipeRecyclerView(Context context) {
        this(context, null);
    }

    public SwipeRecyclerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setRightClickListener(OnRightClickListener listener) {
        mRightClickListener = listener;
    }

    /**
     * A horizontal move that starts before the long-press time slides the row and is kept from the
     * list, so it neither scrolls nor starts a drag; every other touch goes on as usual.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = x;
                mDownY = y;
                mLastX = x;
                mSwiping = false;
                mTapOnHidden = false;
                View child = findChildViewUnder(x, y);
                if (mOpenView != null) {
                    if (child == mOpenView && x >= mOpenView.getRight() - mOpenView.getScrollX()) {
                        mTapOnHidden = true;
                    } else if (child != mOpenView) {
                        settle(mOpenView, 0);
                        mOpenView = null;
                    }
                }
                mTouchView = child;
                mHiddenWidth = hiddenWidth(child);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mSwiping) {
                    int scroll = mTouchView.getScrollX() + (int) (mLastX - x);
                    mTouchView.scrollTo(Math.max(0, Math.min(mHiddenWidth, scroll)), 0);
                    mLastX = x;
                    return true;
                }
                float dx = Math.abs(x - mDownX);
                float dy = Math.abs(y - mDownY);
                if (mTouchView != null && mHiddenWidth > 0 && getScrollState() == SCROLL_STATE_IDLE
                        && ev.getEventTime() - ev.getDownTime() < ViewConfiguration.getLongPressTimeout()
                        && dx > mTouchSlop && dx > dy) {
                    mSwiping = true;
                    mTapOnHidden = false;
                    mLastX = x;
                    // The list and its touch listeners see the gesture end here.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                if (dx > mTouchSlop || dy > mTouchSlop) {
                    mTapOnHidden = false;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mSwiping) {
                    mSwiping = false;
                    // Past half of the hidden width the row stays open, otherwise it closes.
                    if (mTouchView.getScrollX() >= mHiddenWidth / 2) {
                        settle(mTouchView, mHiddenWidth);
                        mOpenView = mTouchView;
                    } else {
                        settle(mTouchView, 0);
                        if (mOpenView == mTouchView) {
                            mOpenView = null;
                        }
                    }
                    return true;
                }
                if (mTapOnHidden && mOpenView != null && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    View open = mOpenView;
                    int position = getChildAdapterPosition(open);
                    // Closed at once, since the listener may rebind the rows.
                    open.scrollTo(0, 0);
                    mOpenView = null;
                    if (mRightClickListener != null && position != NO_POSITION) {
                        mRightClickListener.onRightClick(position, String.valueOf(getAdapter().getItemId(position)));
                    }
                }
                mTapOnHidden = false;
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * A row leaving the screen is closed so that its view comes back closed for another item.
     */
    @Override
    public void onChildDetachedFromWindow(View child) {
        super.onChildDetachedFromWindow(child);
        if (child == mOpenView) {
            mOpenView = null;
        }
        child.scrollTo(0, 0);
    }

    private int hiddenWidth(View row) {
        if (row == null) {
            return 0;
        }
        View hidden = row.findViewById(R.id.ll_hidden);
        return hidden == null ? 0 : hidden.getWidth();
    }

    private void settle(View row, int scrollX) {
        ObjectAnimator.ofInt(row, "scrollX", scrollX).setDuration(SETTLE_DURATION).start();
    }
}
