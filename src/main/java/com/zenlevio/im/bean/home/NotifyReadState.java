package com.zenlevio.im.bean.home;

/**
 * A row of the notice read list: state 1 = read, 0 = not read.
 */
public class NotifyReadState {

    private String name;

    private int state;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
