/*
 * Holds one organisation of the login user, both as parsed from the login reply and as a row of
 * the org table. Every field carries @Column, so the whole object is stored. Each int field the
 * reply leaves out stays 0, and each String stays null.
 */
package com.zenlevio.im.bean;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * An organisation of the login user, from the login reply's organizations; rows of the org table.
 */
@Table(name = "org")
public class Org {

    /**
     * The server's org id is the primary key as given, not generated, so saving an org with an
     * existing id addresses that same row.
     */
    @Column(name = "id", isId = true, autoGen = false)
    private int id;

    @Column(name = "name")
    private String name;

    /**
     * Numeric parent id, stored alongside the string parentUniqueId; if it is never set it stays
     * 0.
     */
    @Column(name = "parentId")
    private int parentId;

    @Column(name = "parentUniqueId")
    private String parentUniqueId;

    @Column(name = "uniqueId")
    private String uniqueId;

    @Column(name = "roomId")
    private String roomId;

    @Column(name = "delFlag")
    private int delFlag;

    @Column(name = "flag")
    private int flag;

    @Column(name = "orgMsgNum")
    private int orgMsgNum;

    /**
     * Order value of the org; orgs parsed without one all share 0.
     */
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

    public String getParentUniqueId() {
        return parentUniqueId;
    }

    public void setParentUniqueId(String parentUniqueId) {
        this.parentUniqueId = parentUniqueId;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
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

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public int getOrgMsgNum() {
        return orgMsgNum;
    }

    public void setOrgMsgNum(int orgMsgNum) {
        this.orgMsgNum = orgMsgNum;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }
}
