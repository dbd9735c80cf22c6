package com.zenlevio.im.bean;

import java.io.Serializable;

/**
 * The hospital picked during account activation, passed on as the "org" extra.
 */
public class ActivateUser implements Serializable {

    private int orgId;

    private String orgName;

    public int getOrgId() {
        return orgId;
    }

    public void setOrgId(int orgId) {
        this.orgId = orgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }
}
