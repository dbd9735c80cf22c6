package com.zenlevio.im.bean;

/**
 * A row kind of the member pickers: 0 = organisation list row, 1 = user list row.
 */
public class HomeBase {

    private int type;

    public HomeBase(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
