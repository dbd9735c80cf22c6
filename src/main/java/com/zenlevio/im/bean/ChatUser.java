/*
 * xUtils table entity for a receiver candidate, keyed by the server user id. It holds the user's
 * names, organisation, room id, a delete flag and whether the user is currently checked in the
 * picker.
 */
package com.zenlevio.im.bean;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * A selectable receiver of a broadcast message (friends and org members), with its check state.
 */
@Table(name = "chat_user")
public class ChatUser {

    @Column(name = "userId", isId = true, autoGen = false)
    private int userId;

    @Column(name = "name")
    private String name;

    /**
     * GroupSendMsgRecordAdapter prefers the nickname over the name when it lists receivers.
     */
    @Column(name = "nickname")
    private String nickname;

    @Column(name = "orgId")
    private int orgId;

    @Column(name = "roomId")
    private String roomId;

    @Column(name = "delFlag")
    private int delFlag;

    /**
     * Column isCheck maps to field check, so the selection state is stored with the row.
     */
    @Column(name = "isCheck")
    private boolean check;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getOrgId() {
        return orgId;
    }

    public void setOrgId(int orgId) {
        this.orgId = orgId;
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

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
