/*
 * Toggleable interest tag that shows one of twelve interests, chosen by an index read from a
 * layout attribute. Each tap flips the tag between a plain look and a highlighted look. The click
 * handler toggles checked, restyles through setMyBackground, and then forwards the click to any
 * listener set with setClickListener, so that listener already sees the new state. getValue
 * reports the interest's three-digit code only while the tag is checked.
 */
package com.zenlevio.im.ui.wiget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;

import com.zenlevio.im.R;

public class MyTextView extends AppCompatTextView {
    private boolean checked = false;
    private int index = 0;
    private Context context;
    private View.OnClickListener listener;
    /**
     * interest, interestFocus and value are parallel 12-entry arrays indexed by index, holding the
     * normal icon, the highlighted icon and the code.
     */
    private int[] interest = {R.drawable.interest1, R.drawable.interest2, R.drawable.interest3, R.drawable.interest4
    ,R.drawable.interest5, R.drawable.interest6, R.drawable.interest7, R.drawable.interest8
    ,R.drawable.interest9, R.drawable.interest10, R.drawable.interest11, R.drawable.interest12};
    private int[] interestFocus = {R.drawable.interest1_focus, R.drawable.interest2_focus, R.drawable.interest3_focus, R.drawable.interest4_focus
            ,R.drawable.interest5_focus, R.drawable.interest6_focus, R.drawable.interest7_focus, R.drawable.interest8_focus
            ,R.drawable.interest9_focus, R.drawable.interest10_focus, R.drawable.interest11_focus, R.drawable.interest12_focus};
    private String[] value ={"001", "002", "003","004", "005", "006",
            "007", "008", "009","010", "011", "012"};
    public MyTextView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    /**
     * Reads the first attribute of the MyTextView styleable as the index, defaulting to 0, and
     * clamps it to 0..11 so it stays inside the 12-entry arrays; e.g. 15 becomes 11 and -2 becomes
     * 0.
     */
    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        TypedArray typedArray= context.obtainStyledAttributes(attrs, R.styleable.MyTextView);
        index = typedArray.getInt(0, 0);
        // Recycled right after the read, as the TypedArray contract requires.
        typedArray.recycle();
        if (index < 0) index = 0;
        if (index >= 11) index = 11;
        initView();
    }

    /**
     * 获取兴趣的值
     */
    public String getValue() {
        // e.g. with index 4 and checked, this returns "005"; when unchecked it returns the empty
        // string whatever the index.
        if (isChecked()) {
            return value[index];
        }

        return "";
    }
    /**
     * 获取该TextView是否被选择
     */
    public boolean isChecked() {
        return checked;
    }

    /**
     * Setting the state in code restyles the view but does not call the listener; only a tap does.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
        setMyBackground();
    }

    public void setClickListener(OnClickListener listener) {
        this.listener = listener;
    }
    /**
     * 设置TextView的不同背景
     */
    public void setMyBackground() {
        if (checked) {
            setTextColor(Color.RED);
            setBackgroundResource(R.drawable.shape_my_textview_focus);
            // The icon is scaled to 80 percent and placed on the left, which clears the other
            // compound drawables.
            setCompoundDrawablesByDirection(ContextCompat.getDrawable(context, interestFocus[index]), DIRECTION_LEFT);
        } else {
            setTextColor(Color.parseColor("#333333"));
            setBackgroundResource(R.drawable.shape_my_textview);
            setCompoundDrawablesByDirection(ContextCompat.getDrawable(context, interest[index]), DIRECTION_LEFT);
        }
    }

    private final int DIRECTION_LEFT = 0;
    private final int DIRECTION_TOP = 1;
    private final int DIRECTION_RIGHT = 2;
    private final int DIRECTION_BUTTOM = 3;

    /**
     * Sizes the drawable to 80 percent of its minimum size before placing it, since
     * setCompoundDrawables uses these bounds as given.
     */
    private void setCompoundDrawablesByDirection(Drawable drawable, int direction) {
        drawable.setBounds(0, 0, (int) (drawable.getMinimumWidth() * 0.8), (int) (drawable.getMinimumHeight()  *0.8));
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

    /**
     * Needs context and index to be set first, which both constructors do before calling it; the
     * label comes from the interest string array at the same index.
     */
    private void initView() {
         setMyBackground();
         setText(context.getResources().getStringArray(R.array.interest)[index]);

         setClickable(true);
         setOnClickListener(new OnClickListener() {
             @Override
             public void onClick(View v) {
                 // Toggles checked; the restyle has to follow so the colour, background and icon
                 // match the new state before the listener runs.
                 if (!checked) {
                     checked = true;
                 } else {
                     checked = false;
                 }
                 setMyBackground();

                 if (listener != null) {
                     listener.onClick(v);
                 }
             }
         });
    }
}
