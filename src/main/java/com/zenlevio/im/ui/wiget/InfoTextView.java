/*
 * Text view that can store an integer position and can swap its right-hand compound drawable for
 * the blank drawable, scaled to 80 percent of its minimum size.
 */
package com.zenlevio.im.ui.wiget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.zenlevio.im.R;

public class InfoTextView extends AppCompatTextView {
    /**
     * Stored value that is set and read only through the accessors below.
     */
    int postion = 0;
    private Context mContext;

    public InfoTextView(Context context) {
        super(context);
        mContext = context;

    }

    public InfoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }
    public int getPostion() {
        return postion;
    }
    public void setPostion(int postion) {
        this.postion = postion;
    }

    public void hideCompoundDrawables() {
        setCompoundDrawablesByDirection(ContextCompat.getDrawable(mContext, R.drawable.blank), DIRECTION_RIGHT);
    }

    private final int DIRECTION_LEFT = 0;
    private final int DIRECTION_TOP = 1;
    private final int DIRECTION_RIGHT = 2;
    private final int DIRECTION_BUTTOM = 3;

    /**
     * setCompoundDrawables uses the bounds set here rather than the drawable's own size; e.g. a 40
     * by 30 minimum gives bounds of 32 by 24, truncated by the int cast.
     */
    private void setCompoundDrawablesByDirection(Drawable drawable, int direction) {
        drawable.setBounds(0, 0, (int) (drawable.getMinimumWidth() * 0.8), (int) (drawable.getMinimumHeight()  *0.8));
        // The left, top and right codes place the drawable in that slot and clear the other three.
        switch (direction) {
            case DIRECTION_LEFT:
                setCompoundDrawables(drawable, null, null, null);
                break;
            case DIRECTION_TOP:
                setCompoundDrawables(null, drawable, null, null);
                break;
            case DIRECTION_RIGHT:
                setCompoundDrawables(null, null, drawable, null);
                break;
            case DIRECTION_BUTTOM:
                setCompoundDrawables(null, null, null, null);
                break;
        }
    }
}
