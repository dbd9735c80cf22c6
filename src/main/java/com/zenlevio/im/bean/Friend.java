/*
 * Maps one conversation row to the friend table through xUtils @Table and @Column annotations, one
 * column per field. Besides the plain accessors, getShowName picks the label to display,
 * preferring remarkName over nickName. The primary key _id comes from the database, and nothing in
 * this mapping makes userId unique. Whether one owner ends up with one row per userId depends on
 * how rows are saved.
 */
package com.zenlevio.im.bean;

import android.text.TextUtils;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

import java.io.Serializable;

/**
 * One conversation row of the local friend table: a friend, a room, an org group or a system
 * sender, owned by the login user (ownerId).
 */
@Table(name = "friend")
public class Friend implements Serializable {

    /**
     * Pins the serialization version, so instances serialized before a compatible field change
     * still deserialize after it.
     */
    private static final long serialVersionUID = 1L;

    /**
     * autoGen = true, so the database assigns _id on insert; a new Friend holds the int default 0
     * until it has been saved.
     */
    @Column(name = "_id", isId = true, autoGen = true)
    private int _id;

    @Column(name = "ownerId")
    private String ownerId;

    /**
     * A String here, while several reply beans carry user ids as ints, so those values need
     * converting when copied in.
     */
    @Column(name = "userId")
    private String userId;

    @Column(name = "nickName")
    private String nickName;

    /**
     * Takes precedence over nickName in getShowName whenever it is non-empty.
     */
    @Column(name = "remarkName")
    private String remarkName;

    @Column(name = "name")
    private String name;

    @Column(name = "description")
    private String description;

    @Column(name = "content")
    private String content;

    /** 0 single chat, 1 room. */
    @Column(name = "roomFlag")
    private int roomFlag;

    /** "0" for a friend; a room's or an org's room id otherwise. */
    @Column(name = "roomId")
    private String roomId = "0";

    @Column(name = "roomCreateUserId")
    private String roomCreateUserId;

    @Column(name = "roomMyNickName")
    private String roomMyNickName;

    @Column(name = "roomTalkTime")
    private int roomTalkTime;

    /** -1 blacklist, 0 stranger, 1 attention, 2 friend, 8 approval notice. */
    @Column(name = "status")
    private int status;

    @Column(name = "orgId")
    private int orgId;

    /** Seconds. */
    @Column(name = "timeSend")
    private int timeSend;

    /** Seconds. */
    @Column(name = "timeCreate")
    private int timeCreate;

    /**
     * A plain int with no bound; nothing in this class increments, caps or resets it.
     */
    @Column(name = "unReadNum")
    private int unReadNum;

    @Column(name = "type")
    private int type;

    @Column(name = "isAnonymous")
    private int isAnonymous;

    @Column(name = "anonymousSex")
    private int anonymousSex;

    @Column(name = "mobile")
    private String mobile;

    @Column(name = "telephone")
    private String telephone;

    @Column(name = "shortNumber")
    private String shortNumber;

    @Column(name = "title")
    private String title;

    @Column(name = "companyId")
    private int companyId;

    @Column(name = "version")
    private int version;

    /**
     * Gives the ORM a no-argument way to build an instance. Every field starts at its Java default
     * except roomId, which starts as "0".
     */
    public Friend() {
    }

    /** The remark name when set, otherwise the nick name. */
    public String getShowName() {
        // TextUtils.isEmpty treats both null and "" as empty, so a cleared remark falls back to
        // the nick name.
        if (!TextUtils.isEmpty(remarkName)) {
            return remarkName;
        }
        // Example: with remarkName "" and nickName "A", the result is "A". With both unset the
        // result is null, so callers that render it must handle null.
        return nickName;
    }

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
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

    public String getRemarkName() {
        return remarkName;
    }

    /**
     * Setting null or "" makes getShowName return the nick name again.
     */
    public void setRemarkName(String remarkName) {
        this.remarkName = remarkName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getRoomFlag() {
        return roomFlag;
    }

    public void setRoomFlag(int roomFlag) {
        this.roomFlag = roomFlag;
    }

    public String getRoomId() {
        return roomId;
    }

    /**
     * Passing null replaces the "0" default, and getRoomId then returns null.
     */
    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getRoomCreateUserId() {
        return roomCreateUserId;
    }

    public void setRoomCreateUserId(String roomCreateUserId) {
        this.roomCreateUserId = roomCreateUserId;
    }

    public String getRoomMyNickName() {
        return roomMyNickName;
    }

    public void setRoomMyNickName(String roomMyNickName) {
        this.roomMyNickName = roomMyNickName;
    }

    public int getRoomTalkTime() {
        return roomTalkTime;
    }

    public void setRoomTalkTime(int roomTalkTime) {
        this.roomTalkTime = roomTalkTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getOrgId() {
        return orgId;
    }

    public void setOrgId(int orgId) {
        this.orgId = orgId;
    }

    public int getTimeSend() {
        return timeSend;
    }

    public void setTimeSend(int timeSend) {
        this.timeSend = timeSend;
    }

    public int getTimeCreate() {
        return timeCreate;
    }

    public void setTimeCreate(int timeCreate) {
        this.timeCreate = timeCreate;
    }

    public int getUnReadNum() {
        return unReadNum;
    }

    public void setUnReadNum(int unReadNum) {
        this.unReadNum = unReadNum;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getIsAnonymous() {
        return isAnonymous;
    }

    public void setIsAnonymous(int isAnonymous) {
        this.isAnonymous = isAnonymous;
    }

    public int getAnonymousSex() {
        return anonymousSex;
    }

    public void setAnonymousSex(int anonymousSex) {
        this.anonymousSex = anonymousSex;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getCompanyId() {
        return companyId;
    }

    public void setCompanyId(int companyId) {
        this.companyId = companyId;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
