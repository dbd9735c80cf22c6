/*
 * Maps one sent broadcast to a row of the xUtils-managed group_send_msg table, with one @Column
 * per field and plain accessors. The remaining fields hold the payload: text content, a file path
 * and size, a length, and a coordinate pair kept as text. Nothing in this class ties which payload
 * fields are filled to the value of type.
 */
package com.zenlevio.im.bean;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * One sent broadcast message, kept for the send record; receiverListStr is the JSON of the
 * receivers and sendTime is in seconds.
 */
@Table(name = "group_send_msg")
public class GroupSendMsg {

    /**
     * autoGen = true, so the database assigns id on insert, and a new object holds 0 until it has
     * been saved.
     */
    @Column(name = "id", isId = true, autoGen = true)
    private int id;

    /**
     * A single text column, so the receiver list must be turned into JSON text before saving and
     * parsed back after loading.
     */
    @Column(name = "receiverListStr")
    private String receiverListStr;

    @Column(name = "sendTime")
    private int sendTime;

    @Column(name = "type")
    private int type;

    @Column(name = "content")
    private String content;

    @Column(name = "filePath")
    private String filePath;

    /**
     * An int, so a size above Integer.MAX_VALUE (about 2 GB in bytes) cannot be represented.
     */
    @Column(name = "fileSize")
    private int fileSize;

    @Column(name = "timeLen")
    private int timeLen;

    /**
     * Coordinates are kept as text, so no precision is lost to float conversion, but they must be
     * parsed before any arithmetic.
     */
    @Column(name = "locationX")
    private String locationX;

    @Column(name = "locationY")
    private String locationY;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getReceiverListStr() {
        return receiverListStr;
    }

    public void setReceiverListStr(String receiverListStr) {
        this.receiverListStr = receiverListStr;
    }

    public int getSendTime() {
        return sendTime;
    }

    public void setSendTime(int sendTime) {
        this.sendTime = sendTime;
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

    public String getLocationX() {
        return locationX;
    }

    public void setLocationX(String locationX) {
        this.locationX = locationX;
    }

    public String getLocationY() {
        return locationY;
    }

    public void setLocationY(String locationY) {
        this.locationY = locationY;
    }
}
