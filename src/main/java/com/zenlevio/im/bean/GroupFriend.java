/*
 * Models the friend-list reply as three nested levels. Result is one friend group with its id,
 * name and friend list; Friends is one friendship row; Orgas holds only the name of one
 * organisation the friend belongs to. The outer class has no fields and only groups the nested
 * types. Every level is a mutable holder with plain getters and setters. Lists are stored and
 * returned as the same reference, and each stays null if never set.
 */
package com.zenlevio.im.bean;

import java.util.List;

/**
 * The friend list of FRIENDS_LIST: Result is one friend group with its friends; Friends.orgas are
 * the friend's organisations.
 */
public class GroupFriend {

    public static class Result {

        private int groupId;

        private String groupName;

        /**
         * Null until setFriends runs; a group with no friends may hold null or an empty list,
         * depending on what was set.
         */
        private List<Friends> friends;

        public int getGroupId() {
            return groupId;
        }

        public void setGroupId(int groupId) {
            this.groupId = groupId;
        }

        public String getGroupName() {
            return groupName;
        }

        public void setGroupName(String groupName) {
            this.groupName = groupName;
        }

        public List<Friends> getFriends() {
            return friends;
        }

        public void setFriends(List<Friends> friends) {
            this.friends = friends;
        }

        /**
         * One friend: userId is the owner, toUserId the friend; createTime is in seconds.
         */
        public static class Friends {

            /**
             * Both ids are ints here, while Friend stores userId as a String, so copying into
             * Friend needs a conversion such as String.valueOf.
             */
            private int userId;

            private int toUserId;

            private String toNickname;

            /**
             * Either this or toNickname may be null or empty; Friend.getShowName treats null and
             * "" alike when choosing between its remark and nick name.
             */
            private String remarkName;

            /**
             * Int seconds, the same type and unit as Friend.timeCreate, so it can be copied across
             * without conversion.
             */
            private int createTime;

            private int companyId;

            private int status;

            private String mobile;

            private String telephone;

            private String shortNumber;

            private String title;

            /**
             * A friend can belong to several organisations, each reduced to its name; the list is
             * null when none were set.
             */
            private List<Orgas> orgas;

            public int getUserId() {
                return userId;
            }

            public void setUserId(int userId) {
                this.userId = userId;
            }

            public int getToUserId() {
                return toUserId;
            }

            public void setToUserId(int toUserId) {
                this.toUserId = toUserId;
            }

            public String getToNickname() {
                return toNickname;
            }

            public void setToNickname(String toNickname) {
                this.toNickname = toNickname;
            }

            public String getRemarkName() {
                return remarkName;
            }

            public void setRemarkName(String remarkName) {
                this.remarkName = remarkName;
            }

            public int getCreateTime() {
                return createTime;
            }

            public void setCreateTime(int createTime) {
                this.createTime = createTime;
            }

            public int getCompanyId() {
                return companyId;
            }

            public void setCompanyId(int companyId) {
                this.companyId = companyId;
            }

            public int getStatus() {
                return status;
            }

            public void setStatus(int status) {
                this.status = status;
            }

            public String getMobile() {
                return mobile;
            }

            public void setMobile(String mobile) {
                this.mobile = mobile;
            }

            public String getTelephone() {
                return telephone;
            }

            public void setTelephone(String telephone) {
                this.telephone = telephone;
            }

            public String getShortNumber() {
                return shortNumber;
            }

            public void setShortNumber(String shortNumber) {
                this.shortNumber = shortNumber;
            }

            public String getTitle() {
                return title;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            /**
             * Returns the stored list itself, not a copy, so edits through it change this friend.
             */
            public List<Orgas> getOrgas() {
                return orgas;
            }

            public void setOrgas(List<Orgas> orgas) {
                this.orgas = orgas;
            }

            /**
             * Carries only a name and no id, so two organisations with the same name cannot be
             * told apart here.
             */
            public static class Orgas {

                private String name;

                public String getName() {
                    return name;
                }

                public void setName(String name) {
                    this.name = name;
                }
            }
        }
    }
}
