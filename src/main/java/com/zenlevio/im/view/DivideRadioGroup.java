/*
 * Acts as a radio group for RadioButtons at any depth inside it, so layouts can be nested between
 * the group and its buttons. Each RadioButton in a subtree added to the group gets one shared
 * listener, and mCheckedId keeps the single checked id. When the group itself unchecks or checks a
 * button, mProtectFromCheckedChange makes that shared listener ignore the change. Only buttons
 * already inside a subtree when it is added are hooked.
 */
package com.zenlevio.im.view;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * A radio group whose RadioButtons may sit anywhere inside it, also nested in child layouts.
 */
public class DivideRadioGroup extends LinearLayout {

    /**
     * Called when the checked button of the group changes.
     */
    public interface OnCheckedChangeListener {
        void onCheckedChanged(DivideRadioGroup group, int checkedId);
    }

    /**
     * View.NO_ID while no button is checked.
     */
    private int mCheckedId = View.NO_ID;
    /**
     * True only during the group's own setChecked calls.
     */
    private boolean mProtectFromCheckedChange;
    private OnCheckedChangeListener mOnCheckedChangeListener;

    private final CompoundButton.OnCheckedChangeListener mChildListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Unchecks are ignored, and so are changes made by the group; with A checked, a tap on
            // B unchecks A under protection, so A's event returns here.
            if (mProtectFromCheckedChange || !isChecked) {
                return;
            }
            if (mCheckedId != View.NO_ID && mCheckedId != buttonView.getId()) {
                setCheckedStateForView(mCheckedId, false);
            }
            setCheckedId(buttonView.getId());
        }
    };

    public DivideRadioGroup(Context context) {
        super(context);
    }

    public DivideRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    /**
     * ViewGroup's other addView overloads end in this one, so children added from XML are hooked
     * as well.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        hookRadioButtons(child);
        super.addView(child, index, params);
    }

    private void hookRadioButtons(View view) {
        if (view instanceof RadioButton) {
            RadioButton button = (RadioButton) view;
            // The group finds buttons by id, so a button without one gets a generated id.
            if (button.getId() == View.NO_ID) {
                button.setId(ViewCompat.generateViewId());
            }
            // If several added buttons start checked, the last one hooked wins and the earlier one
            // is unchecked; the listener is not told.
            if (button.isChecked()) {
                if (mCheckedId != View.NO_ID) {
                    setCheckedStateForView(mCheckedId, false);
                }
                mCheckedId = button.getId();
            }
            button.setOnCheckedChangeListener(mChildListener);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                hookRadioButtons(group.getChildAt(i));
            }
        }
    }

    /**
     * Checks the button with this id (unchecking the others) and tells the listener.
     */
    public void check(int id) {
        // Checking the id that is already checked does nothing; check(View.NO_ID) unchecks the
        // current button and reports NO_ID.
        if (id != View.NO_ID && id == mCheckedId) {
            return;
        }
        if (mCheckedId != View.NO_ID) {
            setCheckedStateForView(mCheckedId, false);
        }
        if (id != View.NO_ID) {
            // The check runs under protection, so the shared listener does not run and the
            // listener is told once, by setCheckedId.
            setCheckedStateForView(id, true);
        }
        setCheckedId(id);
    }

    public int getCheckedRadioButtonId() {
        return mCheckedId;
    }

    private void setCheckedId(int id) {
        mCheckedId = id;
        if (mOnCheckedChangeListener != null) {
            mOnCheckedChangeListener.onCheckedChanged(this, id);
        }
    }

    private void setCheckedStateForView(int viewId, boolean checked) {
        // findViewById searches the whole subtree, so nested buttons are found; an id that is not
        // a RadioButton is skipped here.
        View view = findViewById(viewId);
        if (view instanceof RadioButton) {
            mProtectFromCheckedChange = true;
            ((RadioButton) view).setChecked(checked);
            mProtectFromCheckedChange = false;
        }
    }
}
