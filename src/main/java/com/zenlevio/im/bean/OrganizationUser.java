/*
 * Holds the reply to a request for an org's members: a Flag with the org's room id and version,
 * and a list of Result members. Result is also the xUtils entity for organization_user, so parsed
 * members can be saved as rows. It is Comparable on sort, so Collections.sort can put a member
 * list in display order. Only Result carries table annotations; the outer reply and Flag stay in
 * memory.
 */
package com.zenlevio.im.bean;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

import java.io.Serializable;
import java.util.List;

/**
 * Reply of FIND_USERBYORGID: the org's flag (room id, version) and its members. The members are
 * also the rows of the organization_user table, one row per (orgId, userId).
 */
public class OrganizationUser {

    private Flag flag;

    /**
     * Stays null when the reply has no result array.
     */
    private List<Result> result;

    public Flag getFlag() {
        return flag;
    }

    public void setFlag(Flag flag) {
        this.flag = flag;
    }

    public List<Result> getResult() {
        return result;
    }

    public void setResult(List<Result> result) {
        this.result = result;
    }

    /** Room id and version flag of the requested org. */
    public static class Flag {

        private String roomId;

        private int orgId;

        private int flag;

        public Flag() {
        }

        public String getRoomId() {
            return roomId;
        }

        public void setRoomId(String roomId) {
            this.roomId = roomId;
        }

        public int getOrgId() {
            return orgId;
        }

        public void setOrgId(int orgId) {
            this.orgId = orgId;
        }

        public int getFlag() {
            return flag;
        }

        public void setFlag(int flag) {
            this.flag = flag;
        }
    }

    /** One member of an org; lists of members sort by ascending sort. */
    @Table(name = "organization_user")
    public static class Result implements Serializable, Comparable<Result> {

        /**
         * A fixed UID keeps serialised members readable as long as the class shape stays
         * compatible.
         */
        private static final long serialVersionUID = 1L;

        /** orgId + "_" + userId, so a user has one row per org. */
        @Column(name = "rowKey", isId = true, autoGen = false)
        private String rowKey;

        /**
         * Boxed Integer, so a member parsed without a user id holds null, and getRowKey then
         * renders it as the text null.
         */
        @Column(name = "userId")
        private Integer userId;

        @Column(name = "orgId")
        private int orgId;

        @Column(name = "roomId")
        private String roomId;

        @Column(name = "name")
        private String name;

        @Column(name = "title")
        private String title;

        @Column(name = "telephone")
        private String telephone;

        @Column(name = "mobile")
        private String mobile;

        @Column(name = "shortNumber")
        private String shortNumber;

        @Column(name = "gender")
        private int gender;

        @Column(name = "birthDate")
        private String birthDate;

        /** "0" not activated, "1" activated. */
        @Column(name = "certificationStatus")
        private String certificationStatus;

        @Column(name = "delFlag")
        private int delFlag;

        /**
         * Both hidden values are ints; a member parsed without them gets 0 in each.
         */
        @Column(name = "innerHidden")
        private int innerHidden;

        @Column(name = "outerHidden")
        private int outerHidden;

        /**
         * Drives compareTo. Members parsed without it all share 0 and keep their relative order
         * under a stable sort such as Collections.sort.
         */
        @Column(name = "sort")
        private int sort;

        /** Ids of every org the user belongs to. */
        private List<Integer> organizations;

        /**
         * The no-argument constructor lets reflection-based parsers and the table mapping create
         * members.
         */
        public Result() {
        }

        /**
         * Builds the key by string concatenation at call time: orgId 12 and userId 345 give
         * "12_345". It neither reads nor writes the rowKey field.
         */
        private String getRowKey() {
            return orgId + "_" + userId;
        }

        @Override
        public int compareTo(Result other) {
            // Compares with < and == rather than subtracting, so extreme sort values cannot
            // overflow: sort 3 against 7 gives -1, 7 against 3 gives 1, and equal values give 0.
            // Different members with the same sort count as equal in order.
            return sort < other.sort ? -1 : (sort == other.sort ? 0 : 1);
        }

        public Integer getUserId() {
            return userId;
        }

        public void setUserId(Integer userId) {
            this.userId = userId;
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

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTelephone() {
            return telephone;
        }

        public void setTelephone(String telephone) {
            this.telephone = telephone;
        }

        public String getMobile() {
            return mobile;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public String getShortNumber() {
            return shortNumber;
        }

        public void setShortNumber(String shortNumber) {
            this.shortNumber = shortNumber;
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

        public String getCertificationStatus() {
            return certificationStatus;
        }

        public void setCertificationStatus(String certificationStatus) {
            this.certificationStatus = certificationStatus;
        }

        public int getDelFlag() {
            return delFlag;
        }

        public void setDelFlag(int delFlag) {
            this.delFlag = delFlag;
        }

        public int getInnerHidden() {
            return innerHidden;
        }

        public void setInnerHidden(int innerHidden) {
            this.innerHidden = innerHidden;
        }

        public int getOuterHidden() {
            return outerHidden;
        }

        public void setOuterHidden(int outerHidden) {
            this.outerHidden = outerHidden;
        }

        public int getSort() {
            return sort;
        }

        public void setSort(int sort) {
            this.sort = sort;
        }

        public List<Integer> getOrganizations() {
            return organizations;
        }

        public void setOrganizations(List<Integer> organizations) {
            this.organizations = organizations;
        }
    }
}
