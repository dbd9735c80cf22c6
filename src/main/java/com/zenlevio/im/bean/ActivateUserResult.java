/*
 * Data holder for one candidate member returned by a name lookup during activation, with id,
 * phone, department and section names, and activation status.
 */
package com.zenlevio.im.bean;

/**
 * One member of a hospital matching the typed name, from FIND_ORGBYUSERNAME.
 */
public class ActivateUserResult {

    /**
     * An int id, unlike the string userId of SearchUser.Result.
     */
    private int userId;

    private String name;

    /**
     * A plain string as received; no format is enforced.
     */
    private String telephone;

    private String departName;

    private String sectionName;

    /** "0" = not activated yet, "1" = activated. */
    private String certificationStatus;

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

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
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

    /**
     * Compare it as a string, for example "1".equals(status), since the value is text and may be
     * null when absent.
     */
    public String getCertificationStatus() {
        return certificationStatus;
    }

    public void setCertificationStatus(String certificationStatus) {
        this.certificationStatus = certificationStatus;
    }
}
