/*
 * Serializable data holder for one application to join an organisation. It carries the applicant,
 * the target organisation, department and section, the application time and message, and the
 * review status with its reply message. Every field is a String or an int.
 */
package com.zenlevio.im.bean;

import java.io.Serializable;

/**
 * A part-time application to join an organisation (ORG_APPLY_LIST, approval messages); status
 * 0 = pending, 1 = approved, 2 = refused.
 */
public class ApplyOrg implements Serializable {

    /**
     * The application's own id, separate from the applicant's userId.
     */
    private int id;

    private String userId;

    private String userName;

    private String orgName;

    private String departName;

    private String sectionName;

    /**
     * Kept as the raw string from the reply; no date parsing happens here.
     */
    private String applytime;

    private String applyMessage;

    /**
     * Defaults to 0, the pending value, when never set.
     */
    private int status;

    private String resultMessage;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getDepartName() {
        return departName;
    }

    public void setDepartName(String departName) {
        this.departName = departName;
    }

    public String getSectionName() {
        return sectionName;
    }

    public void setSectionName(String sectionName) {
        this.sectionName = sectionName;
    }

    public String getApplytime() {
        return applytime;
    }

    public void setApplytime(String applytime) {
        this.applytime = applytime;
    }

    public String getApplyMessage() {
        return applyMessage;
    }

    public void setApplyMessage(String applyMessage) {
        this.applyMessage = applyMessage;
    }

    /**
     * Values other than 0, 1 and 2 match none of the documented states.
     */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public void setResultMessage(String resultMessage) {
        this.resultMessage = resultMessage;
    }
}
