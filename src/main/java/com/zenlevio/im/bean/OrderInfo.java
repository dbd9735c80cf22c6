/*
 * Plain holder of one order row; money and createtime stay as the server's text and are not parsed
 * here.
 */
package com.zenlevio.im.bean;

/**
 * One payment order of the order list (GET_ORDER_LIST).
 */
public class OrderInfo {

    private String counter;

    private String money;

    private String createtime;

    /** 1 success. */
    private int status;

    public String getCounter() {
        return counter;
    }

    public void setCounter(String counter) {
        this.counter = counter;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    /**
     * Any value other than 1 is not success, including the default 0 of an order parsed without a
     * status.
     */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
