/*
 * Nests the shapes of one user-detail reply: an empty outer class, a Result holder with no fields
 * of its own, the UserInfo profile, and one Educations entry per school. All data lives in
 * UserInfo and Educations as private fields with plain getters and setters. Nothing converts,
 * defaults or validates a value, so every String may be null and every int is 0 when never set.
 * UserInfo keeps its schools as a List that is stored and returned as the same reference, not a
 * copy.
 */
package com.zenlevio.im.bean;

import java.util.List;

/**
 * Type token of USER_GET_URL; callers parse the reply's "userInfo" object into Result.UserInfo.
 */
public class FriendDetailInfo {

    /**
     * Holds no fields; it only namespaces the UserInfo type.
     */
    public static class Result {

        /**
         * A user's profile. gender 0 = secret, 1 = male, 2 = female; certificationStatus "0" = not
         * activated; publishDetail "1" = contact details are public.
         */
        public static class UserInfo {

            /**
             * An int here, while Friend and FriendInfo keep userId as a String, so passing it
             * between them needs a conversion such as String.valueOf.
             */
            private int userId;

            private String name;

            private String nickname;

            private String title;

            private String telephone;

            private String mobile;

            private String shortNumber;

            /**
             * Kept as a String, so the "0" check must compare text, not numbers; null does not
             * equal "0".
             */
            private String certificationStatus;

            private String description;

            private String duty;

            private String married;

            private String occupation;

            private String occupationItem;

            private String specialities;

            /**
             * 0 is also the int default, so a profile whose gender was never set reads as the
             * secret value.
             */
            private int gender;

            /**
             * Raw text; no date parsing or format check happens here.
             */
            private String birthDate;

            private String hometown;

            private String address;

            /**
             * Compared as text; null or any value other than "1" does not equal "1".
             */
            private String publishDetail;

            private String email;

            private String qqCode;

            private String wechart;

            /**
             * Stays null until setEducations runs, so code iterating it must handle null.
             */
            private List<Educations> educations;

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

            public String getNickname() {
                return nickname;
            }

            public void setNickname(String nickname) {
                this.nickname = nickname;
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

            public String getCertificationStatus() {
                return certificationStatus;
            }

            public void setCertificationStatus(String certificationStatus) {
                this.certificationStatus = certificationStatus;
            }

            public String getDescription() {
                return description;
            }

            public void setDescription(String description) {
                this.description = description;
            }

            public String getDuty() {
                return duty;
            }

            public void setDuty(String duty) {
                this.duty = duty;
            }

            public String getMarried() {
                return married;
            }

            public void setMarried(String married) {
                this.married = married;
            }

            public String getOccupation() {
                return occupation;
            }

            public void setOccupation(String occupation) {
                this.occupation = occupation;
            }

            public String getOccupationItem() {
                return occupationItem;
            }

            public void setOccupationItem(String occupationItem) {
                this.occupationItem = occupationItem;
            }

            public String getSpecialities() {
                return specialities;
            }

            public void setSpecialities(String specialities) {
                this.specialities = specialities;
            }

            public int getGender() {
                return gender;
            }

            /**
             * Accepts any int; values other than 0, 1 and 2 are stored as given.
             */
            public void setGender(int gender) {
                this.gender = gender;
            }

            public String getBirthDate() {
                return birthDate;
            }

            public void setBirthDate(String birthDate) {
                this.birthDate = birthDate;
            }

            public String getHometown() {
                return hometown;
            }

            public void setHometown(String hometown) {
                this.hometown = hometown;
            }

            public String getAddress() {
                return address;
            }

            public void setAddress(String address) {
                this.address = address;
            }

            public String getPublishDetail() {
                return publishDetail;
            }

            public void setPublishDetail(String publishDetail) {
                this.publishDetail = publishDetail;
            }

            public String getEmail() {
                return email;
            }

            public void setEmail(String email) {
                this.email = email;
            }

            public String getQqCode() {
                return qqCode;
            }

            public void setQqCode(String qqCode) {
                this.qqCode = qqCode;
            }

            public String getWechart() {
                return wechart;
            }

            public void setWechart(String wechart) {
                this.wechart = wechart;
            }

            /**
             * Returns the stored list itself, so changes made through it show up in this UserInfo.
             */
            public List<Educations> getEducations() {
                return educations;
            }

            /**
             * Keeps the caller's list without copying; later changes to that list are visible
             * here.
             */
            public void setEducations(List<Educations> educations) {
                this.educations = educations;
            }

            /**
             * One school: order 0..3 is the level shown in the profile.
             */
            public static class Educations {

                /**
                 * A plain int; nothing here keeps it within 0..3 or unique across one user's
                 * schools, so a value such as 5 passes through unchanged.
                 */
                private int order;

                private String name;

                /**
                 * Raw text, like birthDate; it is not parsed or checked here.
                 */
                private String finishTime;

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
    }
}
