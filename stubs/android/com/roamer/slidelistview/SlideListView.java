// Stand-in for com.roamer.slidelistview.SlideListView (the SlideListView library, not served by any Maven registry).
package com.roamer.slidelistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView whose rows (built by SlideBaseAdapter) slide sideways to show their back views.
 */
public class SlideListView extends ListView {

    /**
     * Which sides of a row may be slid open.
     */
    public enum SlideMode {
        NONE, LEFT, RIGHT, BOTH
    }

    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private float mStartTranslation;
    private SlideBaseAdapter.SlideItem mTouchItem;
    private SlideBaseAdapter.SlideItem mOpenItem;
    private boolean mSliding;
    private boolean mSwallow;
    private ListAdapter mObservedAdapter;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            closeOpenItem(false);
        }

        @Override
        public void onInvalidated() {
            closeOpenItem(false);
        }
    };

    public SlideListView(Context context) {
        this(context, null);
    }

    public SlideListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SlideListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mObservedAdapter != null) {
            mObservedAdapter.unregisterDataSetObserver(mObserver);
        }
        mObservedAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
        closeOpenItem(false);
        super.setAdapter(adapter);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mSwallow = false;
            mSliding = false;
            if (mOpenItem != null) {
                SlideBaseAdapter.SlideItem item = itemAt(ev.getX(), ev.getY());
                // A touch anywhere but on the open row's back view closes that row.
                if (item != mOpenItem || mOpenItem.isOverFront(ev.getX() - item.getLeft())) {
                    closeOpenItem(true);
                    mSwallow = true;
                }
            }
        }
        if (mSwallow) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return handleSlide(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return handleSlide(ev) || super.onTouchEvent(ev);
    }

    private boolean handleSlide(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mSliding = false;
                mTouchItem = itemAt(mDownX, mDownY);
                mStartTranslation = mTouchItem != null ? mTouchItem.front.getTranslationX() : 0;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (mTouchItem == null) {
                    return false;
                }
                float dx = ev.getX() - mDownX;
                if (!mSliding) {
                    float dy = ev.getY() - mDownY;
                    if (Math.abs(dy) > mTouchSlop && Math.abs(dy) >= Math.abs(dx)) {
                        mTouchItem = null; // a vertical scroll
                        return false;
                    }
                    if (Math.abs(dx) <= mTouchSlop || !mTouchItem.canSlide(mStartTranslation + dx)) {
                        return false;
                    }
                    mSliding = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    if (mOpenItem != null && mOpenItem != mTouchItem) {
                        closeOpenItem(true);
                    }
                }
                mTouchItem.slideTo(mStartTranslation + dx);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!mSliding) {
                    return false;
                }
                mSliding = false;
                if (mTouchItem.settle()) {
                    mOpenItem = mTouchItem;
                } else if (mOpenItem == mTouchItem) {
                    mOpenItem = null;
                }
                mTouchItem = null;
                return true;
            default:
                return mSliding;
        }
    }

    private SlideBaseAdapter.SlideItem itemAt(float x, float y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof SlideBaseAdapter.SlideItem && y >= child.getTop() && y < child.getBottom()
                    && x >= child.getLeft() && x < child.getRight()) {
                return (SlideBaseAdapter.SlideItem) child;
            }
        }
        return null;
    }

    private void closeOpenItem(boolean animate) {
        if (mOpenItem != null) {
            mOpenItem.close(animate);
            mOpenItem = null;
        }
    }
}
