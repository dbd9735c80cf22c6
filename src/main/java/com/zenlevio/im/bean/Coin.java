/*
 * Mutable holder for one coin record; every field is set and read through a plain getter and
 * setter with no validation.
 */
package com.zenlevio.im.bean;

/**
 * One blue-coin transaction from USER_COINLIST; createTime is in seconds.
 */
public class Coin {

    private int coinType;

    private int coinCount;

    /**
     * Held as text, so callers must parse it before doing any time arithmetic.
     */
    private String createTime;

    public int getCoinType() {
        return coinType;
    }

    public void setCoinType(int coinType) {
        this.coinType = coinType;
    }

    public int getCoinCount() {
        return coinCount;
    }

    public void setCoinCount(int coinCount) {
        this.coinCount = coinCount;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
}
