/*
 * Data holder for a person-search reply. The nested Result carries one found user's id, name,
 * title, phone, organisation and department placement, and display flags through plain getters and
 * setters.
 */
package com.zenlevio.im;

/**
 * Person search reply (FIND_QUERYPERSON); Result is one found user.
 */
public class SearchUser {

    /**
     * One found user. orgId and depId may be missing (null). innerHidden or outerHidden 1 hides
     * the phone button. isFriend is set locally when the user is a friend or a colleague.
     */
    public static class Result {

        /**
         * A string id here, unlike the int userId of ChatUser and ActivateUserResult, so comparing
         * ids across these beans needs a conversion.
         */
        private String userId;

        private String name;

        private String title;

        private String specialities;

        private String telephone;

        /**
         * Boxed, so a user without an organisation keeps null rather than 0.
         */
        private Integer orgId;

        private String orgName;

        /**
         * Boxed like orgId, so it is null when the user has no department.
         */
        private Integer depId;

        private String depName;

        /**
         * Starts at 0, which leaves the phone button shown, unless the setter assigns another
         * value.
         */
        private int innerHidden;

        private int outerHidden;

        /**
         * Defaults to false until setIsFriend marks the user.
         */
        private boolean isFriend;

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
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

        public String getSpecialities() {
            return specialities;
        }

        public void setSpecialities(String specialities) {
            this.specialities = specialities;
        }

        public String getTelephone() {
            return telephone;
        }

        public void setTelephone(String telephone) {
            this.telephone = telephone;
        }

        /**
         * May return null; unboxing the result into an int throws NullPointerException.
         */
        public Integer getOrgId() {
            return orgId;
        }

        public void setOrgId(Integer orgId) {
            this.orgId = orgId;
        }

        public String getOrgName() {
            return orgName;
        }

        public void setOrgName(String orgName) {
            this.orgName = orgName;
        }

        public Integer getDepId() {
            return depId;
        }

        public void setDepId(Integer depId) {
            this.depId = depId;
        }

        public String getDepName() {
            return depName;
        }

        public void setDepName(String depName) {
            this.depName = depName;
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

        public boolean isFriend() {
            return isFriend;
        }

        public void setIsFriend(boolean isFriend) {
            this.isFriend = isFriend;
        }
    }
}
