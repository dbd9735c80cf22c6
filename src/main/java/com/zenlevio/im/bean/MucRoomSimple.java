/*
 * Carries a room's id, JID, a user id and a send time; it has no table annotations and no logic
 * beyond its accessors, so it exists only as the JSON sent with an invitation.
 */
package com.zenlevio.im.bean;

/**
 * Room summary sent, as JSON, with a room invitation.
 */
public class MucRoomSimple {

    private String id;

    private String jid;

    private String userId;

    /** Seconds. */
    private int timeSend;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getTimeSend() {
        return timeSend;
    }

    public void setTimeSend(int timeSend) {
        this.timeSend = timeSend;
    }
}
