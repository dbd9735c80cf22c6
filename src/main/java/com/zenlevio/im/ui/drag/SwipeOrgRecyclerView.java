package com.zenlevio.im.ui.drag;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

/**
 * The sub-organisation list of DragOrgActivity; slides rows and reports taps like SwipeRecyclerView.
 */
public class SwipeOrgRecyclerView extends SwipeRecyclerView {

    public SwipeOrgRecyclerView(Context context) {
        super(context);
    }

    public SwipeOrgRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeOrgRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
