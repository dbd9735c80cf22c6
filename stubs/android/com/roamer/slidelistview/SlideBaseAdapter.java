// Stand-in for com.roamer.slidelistview.SlideBaseAdapter (the SlideListView library, not served by any Maven registry).
package com.roamer.slidelistview;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

/**
 * Adapter for SlideListView: rows are a front view over optional left/right back views.
 */
public abstract class SlideBaseAdapter extends BaseAdapter {

    protected Context mContext;

    public SlideBaseAdapter(Context context) {
        mContext = context;
    }

    /** Layout of the row's front view. */
    public abstract int getFrontViewId(int position);

    /** Layout shown when the row slides right, or 0 for none. */
    public abstract int getLeftBackViewId(int position);

    /** Layout shown when the row slides left, or 0 for none. */
    public abstract int getRightBackViewId(int position);

    /** The sides that may slide open at this position; by default every side that has a back view. */
    public SlideListView.SlideMode getSlideModeInPosition(int position) {
        return SlideListView.SlideMode.BOTH;
    }

    /**
     * Builds a row for this position: the front view on top of the back views allowed by its slide mode.
     */
    protected View createConvertView(int position) {
        SlideItem item = new SlideItem(mContext);
        SlideListView.SlideMode mode = getSlideModeInPosition(position);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        int leftId = getLeftBackViewId(position);
        if (leftId != 0 && (mode == SlideListView.SlideMode.LEFT || mode == SlideListView.SlideMode.BOTH)) {
            item.left = addBack(inflater, item, leftId, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }
        int rightId = getRightBackViewId(position);
        if (rightId != 0 && (mode == SlideListView.SlideMode.RIGHT || mode == SlideListView.SlideMode.BOTH)) {
            item.right = addBack(inflater, item, rightId, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        }
        View front = inflater.inflate(getFrontViewId(position), item, false);
        front.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        if (front.getBackground() == null && (item.left != null || item.right != null)) {
            front.setBackgroundColor(Color.WHITE); // hides the back views until the row slides
        }
        item.addView(front);
        item.front = front;
        return item;
    }

    private View addBack(LayoutInflater inflater, SlideItem item, int layoutId, int gravity) {
        View back = inflater.inflate(layoutId, item, false);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) back.getLayoutParams();
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.gravity = gravity;
        item.addView(back);
        return back;
    }

    /**
     * A row: the front view slides over the left/right back views.
     */
    static class SlideItem extends FrameLayout {
        View front;
        View left;
        View right;

        SlideItem(Context context) {
            super(context);
        }

        boolean canSlide(float translation) {
            return (translation < 0 && right != null) || (translation > 0 && left != null);
        }

        void slideTo(float translation) {
            float min = right == null ? 0 : -right.getWidth();
            float max = left == null ? 0 : left.getWidth();
            front.setTranslationX(Math.max(min, Math.min(max, translation)));
        }

        /** Snaps to open or closed after a slide; returns whether the row is left open. */
        boolean settle() {
            float t = front.getTranslationX();
            float target = 0;
            if (t < 0 && right != null && -t > right.getWidth() / 2f) {
                target = -right.getWidth();
            } else if (t > 0 && left != null && t > left.getWidth() / 2f) {
                target = left.getWidth();
            }
            front.animate().translationX(target).setDuration(150).start();
            return target != 0;
        }

        void close(boolean animate) {
            if (animate) {
                front.animate().translationX(0).setDuration(150).start();
            } else {
                front.animate().cancel();
                front.setTranslationX(0);
            }
        }

        boolean isOverFront(float x) {
            float t = front.getTranslationX();
            return x >= front.getLeft() + t && x < front.getRight() + t;
        }
    }
}
