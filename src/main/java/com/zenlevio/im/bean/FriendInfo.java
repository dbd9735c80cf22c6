/*
 * Mutable holder for one user returned by a search, with plain getters and setters and no checks.
 * userId is a String, while the numeric fields read 0 when never set.
 */
package com.zenlevio.im.bean;

/**
 * A user found by USER_FIND_BY_KEY or USER_QUERY; sex 1 = man, 2 = woman.
 */
public class FriendInfo {

    private String userId;

    private String nickname;

    /**
     * 0 is the int default and is neither 1 nor 2, so an unset sex matches no gender.
     */
    private int sex;

    private int userAge;

    private int areaId;

    private int delFlag;

    /**
     * An int flag; nothing here limits it to 0 or 1.
     */
    private int anonymous;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public int getUserAge() {
        return userAge;
    }

    public void setUserAge(int userAge) {
        this.userAge = userAge;
    }

    public int getAreaId() {
        return areaId;
    }

    public void setAreaId(int areaId) {
        this.areaId = areaId;
    }

    public int getDelFlag() {
        return delFlag;
    }

    public void setDelFlag(int delFlag) {
        this.delFlag = delFlag;
    }

    public int getAnonymous() {
        return anonymous;
    }

    public void setAnonymous(int anonymous) {
        this.anonymous = anonymous;
    }
}
