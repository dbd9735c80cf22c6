package com.zenlevio.im.bean;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * Unread marker of a unit message (type 6107) or notice (type 6108) for one org.
 */
@Table(name = "unit_notify")
public class UnitNotify {

    @Column(name = "id", isId = true, autoGen = true)
    private int id;

    @Column(name = "orgId")
    private int orgId;

    @Column(name = "type")
    private int type;

    public int getOrgId() {
        return orgId;
    }

    public void setOrgId(int orgId) {
        this.orgId = orgId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
