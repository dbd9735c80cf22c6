package com.zenlevio.im.bean;

/**
 * Reply of ADD_USER_INFO; returncode 0 means the member was added.
 */
public class Member {

    private int returncode;

    public int getReturncode() {
        return returncode;
    }

    public void setReturncode(int returncode) {
        this.returncode = returncode;
    }
}
