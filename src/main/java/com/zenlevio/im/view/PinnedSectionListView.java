package com.zenlevio.im.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that keeps the header row of the section in view pinned at its top while scrolling.
 */
public class PinnedSectionListView extends ListView {

    /**
     * An adapter that tells which view types are section headers to pin.
     */
    public interface PinnedSectionListAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    private View mPinnedView;
    private int mPinnedPosition = -1;
    private int mPinnedOffset;

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mPinnedView = null;
        mPinnedPosition = -1;
        super.setAdapter(adapter);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (updatePinnedView()) {
            int save = canvas.save();
            canvas.translate(getPaddingLeft(), getPaddingTop() + mPinnedOffset);
            mPinnedView.draw(canvas);
            canvas.restoreToCount(save);
        }
    }

    /** Works out which section header to pin and where; returns whether one is drawn. */
    private boolean updatePinnedView() {
        ListAdapter adapter = getAdapter();
        if (!(adapter instanceof PinnedSectionListAdapter) || getChildCount() == 0) {
            return false;
        }
        PinnedSectionListAdapter pinnedAdapter = (PinnedSectionListAdapter) adapter;
        int first = getFirstVisiblePosition();
        int section = -1;
        for (int i = Math.min(first, adapter.getCount() - 1); i >= 0; i--) {
            if (pinnedAdapter.isItemViewTypePinned(adapter.getItemViewType(i))) {
                section = i;
                break;
            }
        }
        // nothing to pin above the first row, or the header row itself is fully in place
        if (section < 0 || (section == first && getChildAt(0).getTop() >= getPaddingTop())) {
            return false;
        }
        if (section != mPinnedPosition || mPinnedView == null) {
            mPinnedView = adapter.getView(section, null, this);
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            mPinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            mPinnedView.layout(0, 0, width, mPinnedView.getMeasuredHeight());
            mPinnedPosition = section;
        }
        // the next section's header pushes the pinned one up
        mPinnedOffset = 0;
        int height = mPinnedView.getHeight();
        for (int i = 1; i < getChildCount(); i++) {
            int position = first + i;
            if (position < adapter.getCount()
                    && pinnedAdapter.isItemViewTypePinned(adapter.getItemViewType(position))) {
                int top = getChildAt(i).getTop() - getPaddingTop();
                if (top < height) {
                    mPinnedOffset = top - height;
                }
                break;
            }
        }
        return true;
    }
}
