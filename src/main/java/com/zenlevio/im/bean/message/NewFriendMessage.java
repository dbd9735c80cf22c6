package com.zenlevio.im.bean.message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zenlevio.im.bean.Friend;
import com.zenlevio.im.bean.LoginUser;
import com.zenlevio.im.util.TimeUtils;

import java.util.UUID;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * A new-friend message (types 500-509) and its stored row per (owner, user) in the new-friend list.
 */
@Table(name = "new_friend")
public class NewFriendMessage {

    @Column(name = "_id", isId = true, autoGen = true)
    private int _id;

    /** The login user the row belongs to. */
    @Column(name = "ownerId")
    private String ownerId;

    /** The other user. */
    @Column(name = "userId")
    private String userId;

    /** The other user's nickname. */
    @Column(name = "nickName")
    private String nickName;

    @Column(name = "packetId")
    private String packetId;

    @Column(name = "type")
    private int type;

    @Column(name = "content")
    private String content;

    /** Seconds. */
    @Column(name = "timeSend")
    private int timeSend;

    @Column(name = "mySend")
    private boolean mySend;

    @Column(name = "read")
    private boolean read;

    /** Relation reached with the other user: 0 none, 1 attention, 2 friend. */
    @Column(name = "state")
    private int state;

    private String fromUserId;
    private String fromUserName;

    public NewFriendMessage() {
    }

    /**
     * Parses the JSON body of a received message. The sender becomes the other user; the caller
     * then sets ownerId, userId, packetId and the flags.
     */
    public NewFriendMessage(String jsonBody) {
        JSONObject json;
        try {
            json = JSON.parseObject(jsonBody);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (json == null) {
            return;
        }
        type = json.getIntValue("type");
        content = json.getString("content");
        fromUserId = json.getString("fromUserId");
        fromUserName = json.getString("fromUserName");
        timeSend = json.getIntValue("timeSend");
        userId = fromUserId;
        nickName = fromUserName;
    }

    /**
     * Builds a message from the login user to another user, marked as sent by me and read, with
     * a new packet id and the current time.
     */
    public static NewFriendMessage createWillSendMessage(LoginUser from, int type, String content, LoginUser to) {
        return create(from, type, content, to.getUserId(), to.getNickname());
    }

    public static NewFriendMessage createWillSendMessage(LoginUser from, int type, String content, Friend to) {
        return create(from, type, content, to.getUserId(), to.getNickName());
    }

    private static NewFriendMessage create(LoginUser from, int type, String content, String toUserId, String toNickName) {
        NewFriendMessage message = new NewFriendMessage();
        message.ownerId = from.getUserId();
        message.fromUserId = from.getUserId();
        message.fromUserName = from.getNickname();
        message.userId = toUserId;
        message.nickName = toNickName;
        message.type = type;
        message.content = content;
        message.timeSend = TimeUtils.sk_time_current_time();
        message.packetId = UUID.randomUUID().toString().replaceAll("-", "");
        message.mySend = true;
        message.read = true;
        return message;
    }

    /**
     * The JSON body sent over XMPP; ChatMessage(String) reads the same keys.
     */
    public String toJsonString() {
        JSONObject json = new JSONObject();
        json.put("type", type);
        json.put("content", content);
        json.put("fromUserId", fromUserId);
        json.put("fromUserName", fromUserName);
        json.put("timeSend", timeSend);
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

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNickName() {
        return nickName;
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

    public String getContent() {
        return content;
    }

    public int getTimeSend() {
        return timeSend;
    }

    public boolean isMySend() {
        return mySend;
    }

    public void setMySend(boolean mySend) {
        this.mySend = mySend;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
