package com.zenlevio.im.ui.base;

import com.zenlevio.im.Master;

/**
 * Leaves the app from the login screens: finishes every activity that Master has registered.
 */
public class ActivityStack {
    private static final ActivityStack INSTANCE = new ActivityStack();

    public static ActivityStack getInstance() {
        return INSTANCE;
    }

    public void exit() {
        Master.getInstance().exitAllAty();
    }
}
