package com.zenlevio.im.bean;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * One breadcrumb of the org directory, kept in the nav table (at most one per orgId).
 */
@Table(name = "nav")
public class Nav {

    @Column(name = "id", isId = true, autoGen = true)
    private int id;

    @Column(name = "orgId")
    private int orgId;

    @Column(name = "name")
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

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
}
