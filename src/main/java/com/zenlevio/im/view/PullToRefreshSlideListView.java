/*
 * Plugs a SlideListView into the pull-to-refresh library as its vertically scrolling refreshable
 * view. The library calls createRefreshableView to build the inner list. The inner class sends
 * empty-view calls and over-scroll back to this wrapper, so the library can place the empty view
 * and show its over-scroll pull.
 */
package com.zenlevio.im.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.handmark.pulltorefresh.library.OverscrollHelper;
import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.internal.EmptyViewMethodAccessor;
import com.roamer.slidelistview.SlideListView;

/**
 * Pull-to-refresh wrapper around a SlideListView.
 */
public class PullToRefreshSlideListView extends PullToRefreshAdapterViewBase<SlideListView> {

    public PullToRefreshSlideListView(Context context) {
        super(context);
    }

    public PullToRefreshSlideListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final Orientation getPullToRefreshScrollDirection() {
        return Orientation.VERTICAL;
    }

    @Override
    protected SlideListView createRefreshableView(Context context, AttributeSet attrs) {
        SlideListView listView = new InternalSlideListView(context, attrs);
        // Gives the inner list the platform's standard list id, so code that looks up
        // android.R.id.list finds it.
        listView.setId(android.R.id.list);
        return listView;
    }

    private class InternalSlideListView extends SlideListView implements EmptyViewMethodAccessor {

        InternalSlideListView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public void setEmptyView(View emptyView) {
            // An empty view set on the inner list goes to the wrapper instead;
            // setEmptyViewInternal is the way back to ListView's own method, skipping this
            // redirect.
            PullToRefreshSlideListView.this.setEmptyView(emptyView);
        }

        @Override
        public void setEmptyViewInternal(View emptyView) {
            super.setEmptyView(emptyView);
        }

        @Override
        protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
            boolean result = super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX,
                    scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
            // The list's own result is returned unchanged; the helper is only told the deltas so
            // the wrapper can show its pull when the list runs past an end.
            OverscrollHelper.overScrollBy(PullToRefreshSlideListView.this, deltaX, scrollX, deltaY, scrollY,
                    isTouchEvent);
            return result;
        }
    }
}
