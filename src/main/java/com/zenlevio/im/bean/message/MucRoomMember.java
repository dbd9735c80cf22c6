/*
 * Plain holder of a room member's user id, nickname and delFlag, set and read through accessors
 * with no checks; delFlag is 0 until set.
 */
package com.zenlevio.im.bean.message;

/**
 * One member of a room.
 */
public class MucRoomMember {

    private String userId;

    private String nickName;

    private int delFlag;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public int getDelFlag() {
        return delFlag;
    }

    public void setDelFlag(int delFlag) {
        this.delFlag = delFlag;
    }
}
