package com.zenlevio.im.bean;

/**
 * A friend group as sent in the groups list of FRIENDS_GROUP_UPDATE / _MEMBER_MOVE.
 */
public class GroupModify {

    private int groupId;

    private String groupName;

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
}
