/*
 * Plain, unpersisted holder for one row of the structure screens: the org's numeric id and name,
 * its room id, and the org's own and parent's unique-id strings. Unlike Org, it carries no table
 * annotations and no numeric parent id.
 */
package com.zenlevio.im.bean;

/**
 * One row of the organisation-structure screens.
 */
public class OrgArchitecture {

    private int orgId;

    private String orgName;

    private String roomId;

    private String parentUniqueId;

    private String uniqueId;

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

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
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
}
