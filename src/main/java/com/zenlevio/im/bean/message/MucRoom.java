/*
 * Plain holder of a chat room's server data, read and written through accessors with no checks or
 * copying. notice and members stay null until set, so callers need null checks before reading the
 * notice text or iterating the members.
 */
package com.zenlevio.im.bean.message;

import java.util.List;

/**
 * A chat room: server id, room jid (roomId), creator (userId), members and notice.
 */
public class MucRoom {

    private String id;

    private String roomId;

    private String name;

    private String desc;

    private String userId;

    private String nickName;

    /** Seconds. */
    private long createTime;

    private int areaId;

    /**
     * Null until set, so getNotice().getText() needs a null check first.
     */
    private Notice notice;

    /**
     * The setter stores the given list itself, not a copy; later changes to that list show up here
     * too.
     */
    private List<MucRoomMember> members;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getAreaId() {
        return areaId;
    }

    public void setAreaId(int areaId) {
        this.areaId = areaId;
    }

    public Notice getNotice() {
        return notice;
    }

    public void setNotice(Notice notice) {
        this.notice = notice;
    }

    public List<MucRoomMember> getMembers() {
        return members;
    }

    public void setMembers(List<MucRoomMember> members) {
        this.members = members;
    }

    /** The room notice. */
    public static class Notice {

        /**
         * The notice text as set; nothing here trims or checks it.
         */
        private String text;

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }
}
