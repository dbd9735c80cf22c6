package com.zenlevio.im.bean;

/**
 * An entry of the login reply's hiddenStatus list: an organisation where the user is an executive.
 */
public class HiddenStatus {

    private int orgId;

    public int getOrgId() {
        return orgId;
    }

    public void setOrgId(int orgId) {
        this.orgId = orgId;
    }
}
