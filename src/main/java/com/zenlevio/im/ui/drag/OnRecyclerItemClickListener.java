/*
 * Turns raw touches on a RecyclerView into per-row tap and long-press callbacks. Every touch event
 * is fed to a gesture detector. Its listener finds the child view under the touch point and passes
 * that row's ViewHolder to onItemClick or onItemLongClick, which subclasses implement.
 */
package com.zenlevio.im.ui.drag;

import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public abstract class OnRecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
    private GestureDetectorCompat mGestureDetector;
    private RecyclerView recyclerView;

    public OnRecyclerItemClickListener(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        mGestureDetector = new GestureDetectorCompat(recyclerView.getContext(), new ItemTouchHelperGestureListener());
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Returns false, so RecyclerView keeps scrolling and dispatching as usual while the
        // detector only watches the events.
        mGestureDetector.onTouchEvent(e);
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        mGestureDetector.onTouchEvent(e);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    private class ItemTouchHelperGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent ev) {
            // A tap on empty space, such as below the last row, finds no child, so no callback
            // fires.
            View child = recyclerView.findChildViewUnder(ev.getX(), ev.getY());
            if (child != null) {
                RecyclerView.ViewHolder vh = recyclerView.getChildViewHolder(child);
                //接口回调
                onItemClick(vh);
            }
            // Reports the tap as handled to the detector whether or not a row was hit.
            return true;
        }

        @Override
        public void onLongPress(MotionEvent ev) {
            // Uses the same lookup as a tap. A long press on empty space is ignored.
            View child = recyclerView.findChildViewUnder(ev.getX(), ev.getY());
            if (child != null) {
                RecyclerView.ViewHolder vh = recyclerView.getChildViewHolder(child);
                //接口回调
                onItemLongClick(vh);
            }
        }
    }

    public abstract void onItemClick(RecyclerView.ViewHolder viewHolder);

    public abstract void onItemLongClick(RecyclerView.ViewHolder viewHolder);
}
