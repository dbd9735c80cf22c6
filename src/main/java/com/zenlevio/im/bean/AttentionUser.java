package com.zenlevio.im.bean;

/**
 * Reply of FRIENDS_BLACKLIST_DELETE: the relation status after the change (1 attention, 2 friend).
 */
public class AttentionUser {

    private int status;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
