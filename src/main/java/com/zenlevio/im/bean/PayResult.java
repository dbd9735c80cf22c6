/*
 * Plain, Serializable holder of a payment receipt's balance, shop, amount, date and bill id. Each
 * value is kept as the text the server sends, so no numbers or dates are parsed here.
 */
package com.zenlevio.im.bean;

import java.io.Serializable;

/**
 * Payment receipt shown by PayActivity.
 */
public class PayResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String balance;

    private String shop;

    private String amount;

    private String date;

    /**
     * The underscore name makes the bean property bill_id, with the accessors getBill_id and
     * setBill_id, so it matches a bill_id key in parsed JSON.
     */
    private String bill_id;

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getShop() {
        return shop;
    }

    public void setShop(String shop) {
        this.shop = shop;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getBill_id() {
        return bill_id;
    }

    public void setBill_id(String bill_id) {
        this.bill_id = bill_id;
    }
}
