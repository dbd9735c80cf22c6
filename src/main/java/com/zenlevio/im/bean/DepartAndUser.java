package com.zenlevio.im.bean;

/**
 * A row of the notice department picker: a department (userId "-1") or a user (orgId -1).
 */
public class DepartAndUser {

    private int orgId;

    private String name;

    private String userId;

    public int getOrgId() {
        return orgId;
    }

    public void setOrgId(int orgId) {
        this.orgId = orgId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
