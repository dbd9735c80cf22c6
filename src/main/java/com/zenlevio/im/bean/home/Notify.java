package com.zenlevio.im.bean.home;

/**
 * A row of the notice screen: one organisation or department of the login user.
 */
public class Notify {

    private String name;

    private int orgId;

    private String uniqueId;

    private String num;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOrgId() {
        return orgId;
    }

    public void setOrgId(int orgId) {
        this.orgId = orgId;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getNum() {
        return num;
    }
}
