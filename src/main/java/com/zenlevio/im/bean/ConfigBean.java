/*
 * Holds the values of one configuration reply: the offered app version and its force flag, a set
 * of service base addresses, and the chat server host and domain. Every field is a String with a
 * plain getter and setter that does no trimming, defaulting or checking. A field the reply omits
 * stays null until its setter runs, and an empty string is kept as empty.
 */
package com.zenlevio.im.bean;

/**
 * Server configuration from config.do. Every value may be null or empty; AppConfig then falls back
 * to the saved or default value.
 */
public class ConfigBean {

    /**
     * Held as raw text and never parsed here. Comparing versions such as "1.10" and "1.9" needs
     * parsing by the caller, because plain string order puts "1.10" first.
     */
    private String androidVersion;

    /** "0" = the update to androidVersion is forced. */
    private String force;

    /**
     * Each address field is stored exactly as received, with no check that it is a well-formed URL
     * or that it ends in a slash.
     */
    private String apiUrl;

    private String blogUrl;

    private String diskUrl;

    private String uploadUrl;

    private String downloadAvatarUrl;

    private String downloadUrl;

    private String softDownloadUrl;

    private String wapUrl;

    /**
     * The capitalised name carries into the accessors getXMPPHost and setXMPPHost, so renaming the
     * field means renaming those too.
     */
    private String XMPPHost;

    private String XMPPDomain;

    private String helpURL;

    private String meetingHost;

    public String getAndroidVersion() {
        return androidVersion;
    }

    public void setAndroidVersion(String androidVersion) {
        this.androidVersion = androidVersion;
    }

    public String getForce() {
        return force;
    }

    public void setForce(String force) {
        this.force = force;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public String getBlogUrl() {
        return blogUrl;
    }

    public void setBlogUrl(String blogUrl) {
        this.blogUrl = blogUrl;
    }

    public String getDiskUrl() {
        return diskUrl;
    }

    public void setDiskUrl(String diskUrl) {
        this.diskUrl = diskUrl;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public String getDownloadAvatarUrl() {
        return downloadAvatarUrl;
    }

    public void setDownloadAvatarUrl(String downloadAvatarUrl) {
        this.downloadAvatarUrl = downloadAvatarUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getSoftDownloadUrl() {
        return softDownloadUrl;
    }

    public void setSoftDownloadUrl(String softDownloadUrl) {
        this.softDownloadUrl = softDownloadUrl;
    }

    public String getWapUrl() {
        return wapUrl;
    }

    public void setWapUrl(String wapUrl) {
        this.wapUrl = wapUrl;
    }

    public String getXMPPHost() {
        return XMPPHost;
    }

    public void setXMPPHost(String XMPPHost) {
        this.XMPPHost = XMPPHost;
    }

    public String getXMPPDomain() {
        return XMPPDomain;
    }

    public void setXMPPDomain(String XMPPDomain) {
        this.XMPPDomain = XMPPDomain;
    }

    public String getHelpURL() {
        return helpURL;
    }

    public void setHelpURL(String helpURL) {
        this.helpURL = helpURL;
    }

    public String getMeetingHost() {
        return meetingHost;
    }

    public void setMeetingHost(String meetingHost) {
        this.meetingHost = meetingHost;
    }
}
