package com.zenlevio.im.bean;

/**
 * Reply of FRIENDS_ATTENTION_ADD: type 1/3 = now following, 2/4 = now friends, 5 = failed.
 */
public class AddAttentionResult {

    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
