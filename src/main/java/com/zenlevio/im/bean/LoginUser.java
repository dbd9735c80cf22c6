/*
 * Holds the logged-in user both as parsed from the login reply and as a row of login_user. Only
 * fields with @Column are stored, and the four list fields (orgManager, noticeManager,
 * organizations, educations) have none. An object read back from the table therefore has those
 * lists null until they are set again. The organisation list survives storage only as the JSON
 * text in organizationList.
 */
package com.zenlevio.im.bean;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

import java.util.List;

/**
 * The logged-in user: parsed from the login reply's userInfo and kept as the single row of the
 * login_user table. The password column holds the MD5 digest used for the XMPP login.
 */
@Table(name = "login_user")
public class LoginUser {

    /**
     * The primary key is the server's user id, not generated, so it must be set before saving, and
     * two LoginUser objects with the same id map to the same row.
     */
    @Column(name = "userId", isId = true, autoGen = false)
    private String userId;

    @Column(name = "nickname")
    private String nickname;

    @Column(name = "name")
    private String name;

    @Column(name = "telephone")
    private String telephone;

    @Column(name = "password")
    private String password;

    /** 0 secret, 1 male, 2 female. */
    @Column(name = "gender")
    private int gender;

    /**
     * Kept as the text the server sent; no date parsing happens here.
     */
    @Column(name = "birthDate")
    private String birthDate;

    @Column(name = "description")
    private String description;

    @Column(name = "title")
    private String title;

    @Column(name = "specialities")
    private String specialities;

    /**
     * Stored as a string, not a number, so compare it as text.
     */
    @Column(name = "certificationStatus")
    private String certificationStatus;

    /** JSON text, written by DBCoreData.handlerLoginUser. */
    @Column(name = "organizationList")
    private String organizationList;

    /** Ids of the orgs this user manages. */
    private List<Integer> orgManager;

    /** Ids of the orgs whose notices this user manages. */
    private List<Integer> noticeManager;

    private List<Integer> organizations;

    /**
     * Parsed education entries; like the other lists it has no column and is kept only in memory.
     */
    private List<Educations> educations;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSpecialities() {
        return specialities;
    }

    public void setSpecialities(String specialities) {
        this.specialities = specialities;
    }

    public String getCertificationStatus() {
        return certificationStatus;
    }

    public void setCertificationStatus(String certificationStatus) {
        this.certificationStatus = certificationStatus;
    }

    public String getOrganizationList() {
        return organizationList;
    }

    public void setOrganizationList(String organizationList) {
        this.organizationList = organizationList;
    }

    public List<Integer> getOrgManager() {
        return orgManager;
    }

    public void setOrgManager(List<Integer> orgManager) {
        this.orgManager = orgManager;
    }

    public List<Integer> getNoticeManager() {
        return noticeManager;
    }

    public void setNoticeManager(List<Integer> noticeManager) {
        this.noticeManager = noticeManager;
    }

    public List<Integer> getOrganizations() {
        return organizations;
    }

    public void setOrganizations(List<Integer> organizations) {
        this.organizations = organizations;
    }

    public List<Educations> getEducations() {
        return educations;
    }

    public void setEducations(List<Educations> educations) {
        this.educations = educations;
    }

    /** One education entry: order 0..3, school name and finish time. */
    public static class Educations {

        /**
         * An entry parsed without an order gets the int default 0.
         */
        private int order;

        private String name;

        /**
         * Finish time as text from the server, not parsed.
         */
        private String finishTime;

        /**
         * The public no-argument constructor lets reflection-based parsers create the entries of
         * the educations list.
         */
        public Educations() {
        }

        public int getOrder() {
            return order;
        }

        public void setOrder(int order) {
            this.order = order;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getFinishTime() {
            return finishTime;
        }

        public void setFinishTime(String finishTime) {
            this.finishTime = finishTime;
        }
    }
}
