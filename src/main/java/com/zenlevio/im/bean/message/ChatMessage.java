/*
 * Represents one chat message in three forms: the JSON body exchanged over XMPP, a row of the
 * chat_message table mapped through xUtils @Column annotations, and a Parcelable passed between
 * Android components. The JSON side carries only the payload, such as type, content, sender, send
 * time, file, location, anonymity, org and room. _id, ownerId, friendId, packetId, friendNickName,
 * timeReceive, messageState, mySend and upload never appear in the JSON, so a parsed message
 * leaves them at defaults until the caller sets them. The Parcel methods write and read every
 * field in one shared order.
 */
package com.zenlevio.im.bean.message;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zenlevio.im.util.Base64;

import java.nio.charset.Charset;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * One chat message: the JSON body of an XMPP message and a stored row of one (owner, friend) conversation.
 */
@Table(name = "chat_message")
public class ChatMessage implements Parcelable {

    /**
     * Both encoding and decoding of content use this charset, so non-ASCII text survives the
     * Base64 round trip.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * The database assigns this value on insert; a fresh object holds 0.
     */
    @Column(name = "_id", isId = true, autoGen = true)
    private int _id;

    /** The login user the row belongs to. */
    @Column(name = "ownerId")
    private String ownerId;

    /** The other side of the conversation (user, room or system id). */
    @Column(name = "friendId")
    private String friendId;

    /**
     * Neither read from nor written to the JSON body, so a parsed message has null here until a
     * caller sets it.
     */
    @Column(name = "packetId")
    private String packetId;

    @Column(name = "type")
    private int type;

    @Column(name = "content")
    private String content;

    @Column(name = "fromUserId")
    private String fromUserId;

    @Column(name = "fromUserName")
    private String fromUserName;

    /**
     * Local only: not part of the JSON body.
     */
    @Column(name = "friendNickName")
    private String friendNickName;

    /** Seconds. */
    @Column(name = "timeSend")
    private int timeSend;

    /** Seconds. */
    @Column(name = "timeReceive")
    private int timeReceive;

    /**
     * Sent only when non-empty, so "" goes out as a missing key and comes back as null.
     */
    @Column(name = "filePath")
    private String filePath;

    /**
     * Sent only when above 0; a missing key parses back as 0.
     */
    @Column(name = "fileSize")
    private int fileSize;

    /** Voice or video length in seconds. */
    @Column(name = "timeLen")
    private int timeLen;

    @Column(name = "location_x")
    private String location_x;

    @Column(name = "location_y")
    private String location_y;

    @Column(name = "objectId")
    private String objectId;

    /**
     * When this is 0, neither it nor anonymousSex is sent, and the receiver reads 0 for both.
     */
    @Column(name = "isAnonymity")
    private int isAnonymity;

    @Column(name = "anonymousSex")
    private int anonymousSex;

    /**
     * Written to the JSON on every call, even when 0.
     */
    @Column(name = "orgId")
    private int orgId;

    /**
     * Sent only when non-empty.
     */
    @Column(name = "roomId")
    private String roomId;

    /** ApplyOrg JSON of approval notices. */
    @Column(name = "applyMsg")
    private String applyMsg;

    /** 0 sending, 1 sent, 2 failed. */
    @Column(name = "messageState")
    private int messageState;

    /**
     * Local only, like messageState.
     */
    @Column(name = "mySend")
    private boolean mySend;

    /** Whether the file of an image, voice, video or file message is already on the server. */
    @Column(name = "upload")
    private boolean upload;

    /**
     * Leaves every field at its default: messageState 0, mySend false, upload false.
     */
    public ChatMessage() {
    }

    /**
     * Parses the JSON body of an XMPP message. A body written by toJsonString(true) carries
     * "encode": true and a Base64 content, which is decoded here. Text that is not JSON leaves
     * every field at its default.
     */
    public ChatMessage(String jsonBody) {
        JSONObject json;
        // Text that is not JSON makes the parser throw. That case is caught and the object keeps
        // its defaults.
        try {
            json = JSON.parseObject(jsonBody);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Covers a parser result of null, so nothing below dereferences it.
        if (json == null) {
            return;
        }
        // Missing int keys read as 0 and missing string keys as null. For example,
        // {"type":1,"content":"hi"} leaves fileSize 0 and filePath null.
        type = json.getIntValue("type");
        content = json.getString("content");
        // Decoding runs only when the body says "encode": true and content is non-empty. A missing
        // flag reads as false, so plain bodies pass through untouched.
        if (json.getBooleanValue("encode") && !TextUtils.isEmpty(content)) {
            try {
                content = new String(Base64.decode(content), UTF_8);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        fromUserId = json.getString("fromUserId");
        fromUserName = json.getString("fromUserName");
        // Read as int seconds, matching the field.
        timeSend = json.getIntValue("timeSend");
        filePath = json.getString("filePath");
        fileSize = json.getIntValue("fileSize");
        timeLen = json.getIntValue("timeLen");
        location_x = json.getString("location_x");
        location_y = json.getString("location_y");
        objectId = json.getString("objectId");
        isAnonymity = json.getIntValue("isAnonymity");
        anonymousSex = json.getIntValue("anonymousSex");
        orgId = json.getIntValue("orgId");
        roomId = json.getString("roomId");
        applyMsg = json.getString("applyMsg");
    }

    /**
     * The JSON body sent over XMPP. With encode the content goes as Base64 of its UTF-8 bytes and
     * the body gets "encode": true, so the ChatMessage(String) constructor restores it.
     */
    public String toJsonString(boolean encode) {
        JSONObject json = new JSONObject();
        json.put("type", type);
        // A null content goes out without the encode flag, so the receiver does not try to decode
        // it.
        if (encode && content != null) {
            // Base64 of the UTF-8 bytes keeps special characters in the text from disturbing the
            // message body in transit.
            json.put("content", Base64.encode(content.getBytes(UTF_8)));
            json.put("encode", true);
        } else {
            json.put("content", content);
        }
        json.put("fromUserId", fromUserId);
        json.put("fromUserName", fromUserName);
        // Always written, even when 0.
        json.put("timeSend", timeSend);
        // The optional keys from here on are omitted when empty or zero. The JSON constructor
        // reads a missing key back as null or 0, so the only loss is "" turning into null.
        if (!TextUtils.isEmpty(filePath)) {
            json.put("filePath", filePath);
        }
        if (fileSize > 0) {
            json.put("fileSize", fileSize);
        }
        if (timeLen > 0) {
            json.put("timeLen", timeLen);
        }
        if (!TextUtils.isEmpty(location_x)) {
            json.put("location_x", location_x);
        }
        if (!TextUtils.isEmpty(location_y)) {
            json.put("location_y", location_y);
        }
        if (!TextUtils.isEmpty(objectId)) {
            json.put("objectId", objectId);
        }
        // The two anonymity keys travel together, gated on isAnonymity alone.
        if (isAnonymity != 0) {
            json.put("isAnonymity", isAnonymity);
            json.put("anonymousSex", anonymousSex);
        }
        json.put("orgId", orgId);
        if (!TextUtils.isEmpty(roomId)) {
            json.put("roomId", roomId);
        }
        if (!TextUtils.isEmpty(applyMsg)) {
            json.put("applyMsg", applyMsg);
        }
        return json.toJSONString();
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

    public String getFriendId() {
        return friendId;
    }

    public void setFriendId(String friendId) {
        this.friendId = friendId;
    }

    public String getPacketId() {
        return packetId;
    }

    public void setPacketId(String packetId) {
        this.packetId = packetId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    public void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }

    public String getFriendNickName() {
        return friendNickName;
    }

    public void setFriendNickName(String friendNickName) {
        this.friendNickName = friendNickName;
    }

    public int getTimeSend() {
        return timeSend;
    }

    public void setTimeSend(int timeSend) {
        this.timeSend = timeSend;
    }

    public int getTimeReceive() {
        return timeReceive;
    }

    public void setTimeReceive(int timeReceive) {
        this.timeReceive = timeReceive;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public int getTimeLen() {
        return timeLen;
    }

    public void setTimeLen(int timeLen) {
        this.timeLen = timeLen;
    }

    public String getLocation_x() {
        return location_x;
    }

    public void setLocation_x(String location_x) {
        this.location_x = location_x;
    }

    public String getLocation_y() {
        return location_y;
    }

    public void setLocation_y(String location_y) {
        this.location_y = location_y;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public int getIsAnonymity() {
        return isAnonymity;
    }

    public void setIsAnonymity(int isAnonymity) {
        this.isAnonymity = isAnonymity;
    }

    public int getAnonymousSex() {
        return anonymousSex;
    }

    public void setAnonymousSex(int anonymousSex) {
        this.anonymousSex = anonymousSex;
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

    public String getApplyMsg() {
        return applyMsg;
    }

    public void setApplyMsg(String applyMsg) {
        this.applyMsg = applyMsg;
    }

    public int getMessageState() {
        return messageState;
    }

    public void setMessageState(int messageState) {
        this.messageState = messageState;
    }

    public boolean isMySend() {
        return mySend;
    }

    public void setMySend(boolean mySend) {
        this.mySend = mySend;
    }

    public boolean isUpload() {
        return upload;
    }

    public void setUpload(boolean upload) {
        this.upload = upload;
    }

    /**
     * Reads in exactly the order writeToParcel writes. A field added to one method must go into
     * the other at the same position, or every later value lands in the wrong field.
     */
    protected ChatMessage(Parcel in) {
        _id = in.readInt();
        ownerId = in.readString();
        friendId = in.readString();
        packetId = in.readString();
        type = in.readInt();
        content = in.readString();
        fromUserId = in.readString();
        fromUserName = in.readString();
        friendNickName = in.readString();
        timeSend = in.readInt();
        timeReceive = in.readInt();
        filePath = in.readString();
        fileSize = in.readInt();
        timeLen = in.readInt();
        location_x = in.readString();
        location_y = in.readString();
        objectId = in.readString();
        isAnonymity = in.readInt();
        anonymousSex = in.readInt();
        orgId = in.readInt();
        roomId = in.readString();
        applyMsg = in.readString();
        messageState = in.readInt();
        // Booleans travel as one byte each; any non-zero byte reads as true.
        mySend = in.readByte() != 0;
        upload = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must mirror the Parcel constructor step for step.
        dest.writeInt(_id);
        dest.writeString(ownerId);
        dest.writeString(friendId);
        dest.writeString(packetId);
        dest.writeInt(type);
        dest.writeString(content);
        dest.writeString(fromUserId);
        dest.writeString(fromUserName);
        dest.writeString(friendNickName);
        dest.writeInt(timeSend);
        dest.writeInt(timeReceive);
        dest.writeString(filePath);
        dest.writeInt(fileSize);
        dest.writeInt(timeLen);
        dest.writeString(location_x);
        dest.writeString(location_y);
        dest.writeString(objectId);
        dest.writeInt(isAnonymity);
        dest.writeInt(anonymousSex);
        dest.writeInt(orgId);
        dest.writeString(roomId);
        dest.writeString(applyMsg);
        dest.writeInt(messageState);
        // true is written as 1 and false as 0, matching the != 0 test on read.
        dest.writeByte((byte) (mySend ? 1 : 0));
        dest.writeByte((byte) (upload ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so no content flags are reported.
        return 0;
    }

    /**
     * Android looks up this static field by name to rebuild messages from a Parcel. newArray
     * supplies typed arrays for parcelled lists.
     */
    public static final Creator<ChatMessage> CREATOR = new Creator<ChatMessage>() {
        @Override
        public ChatMessage createFromParcel(Parcel in) {
            return new ChatMessage(in);
        }

        @Override
        public ChatMessage[] newArray(int size) {
            return new ChatMessage[size];
        }
    };
}
