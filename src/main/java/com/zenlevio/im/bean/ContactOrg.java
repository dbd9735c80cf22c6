/*
 * Maps one directory organisation node to a row of the xUtils-managed contact_org table. Each
 * field carries a @Column annotation naming its column and is reached through a plain getter and
 * setter. Nodes form a tree through parentId, which holds another row's id.
 */
package com.zenlevio.im.bean;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

import java.io.Serializable;

/**
 * An organisation or department of the contact directory (FIND_ORG_GROUP_BY_IDS); rows of the
 * contact org table, listed by parentId (-1 = top level) in sort order.
 */
@Table(name = "contact_org")
public class ContactOrg implements Serializable {

    /**
     * isId makes id the primary key. With autoGen = false the database never assigns it, so the
     * server's id must be set before saving, and two rows with the same id cannot both be stored.
     */
    @Column(name = "id", isId = true, autoGen = false)
    private int id;

    @Column(name = "name")
    private String name;

    @Column(name = "parentId")
    private int parentId;

    @Column(name = "roomId")
    private String roomId;

    @Column(name = "delFlag")
    private int delFlag;

    @Column(name = "orgVersion")
    private int orgVersion;

    @Column(name = "sort")
    private int sort;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public int getDelFlag() {
        return delFlag;
    }

    public void setDelFlag(int delFlag) {
        this.delFlag = delFlag;
    }

    public int getOrgVersion() {
        return orgVersion;
    }

    public void setOrgVersion(int orgVersion) {
        this.orgVersion = orgVersion;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }
}
