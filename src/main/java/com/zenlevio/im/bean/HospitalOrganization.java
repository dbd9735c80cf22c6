/*
 * Describes a three-level organisation tree as nested classes. Result carries a Childrens list,
 * and each Childrens carries a ChildrensX list; ChildrensX has no list of its own, so the tree
 * stops at three levels. Every level repeats the same identifying fields: numeric id and parentId,
 * text uniqueId and parentUniqueId, roomId, delFlag and flag. Result alone adds orgMsgNum. All
 * levels are mutable holders with plain getters and setters, and child lists are stored and
 * returned as the same reference.
 */
package com.zenlevio.im.bean;

import java.util.List;

/**
 * Organisation search and creation replies (FIND_QUERYOERGANIZATION, ADD_ORG_INFO): Result is a
 * hospital, Childrens a department and ChildrensX a section.
 */
public class HospitalOrganization {

    /**
     * The outer class has no fields; only Result and the classes nested in it carry data.
     */
    public static class Result {

        private int id;

        private String name;

        /**
         * A node is linked to its parent twice: by the int parentId against id, and by the String
         * parentUniqueId against uniqueId. Nothing here keeps the two links consistent.
         */
        private int parentId;

        private String uniqueId;

        private String parentUniqueId;

        /**
         * Text, like Friend.roomId, so it can be copied there without conversion.
         */
        private String roomId;

        /**
         * Copied as given; the lists are not filtered by it here, so nodes marked as deleted can
         * still appear among the children.
         */
        private int delFlag;

        private int flag;

        /**
         * Exists only on the top level; Childrens and ChildrensX have no counterpart, so a count
         * for a department or section cannot be held.
         */
        private int orgMsgNum;

        /**
         * Null until setChildrens runs; a hospital without departments may hold either null or an
         * empty list.
         */
        private List<Childrens> childrens;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getParentId() {
            return parentId;
        }

        public void setParentId(int parentId) {
            this.parentId = parentId;
        }

        public String getUniqueId() {
            return uniqueId;
        }

        public void setUniqueId(String uniqueId) {
            this.uniqueId = uniqueId;
        }

        public String getParentUniqueId() {
            return parentUniqueId;
        }

        public void setParentUniqueId(String parentUniqueId) {
            this.parentUniqueId = parentUniqueId;
        }

        public String getRoomId() {
            return roomId;
        }

        public void setRoomId(String roomId) {
            this.roomId = roomId;
        }

        public int getDelFlag() {
            return delFlag;
        }

        public void setDelFlag(int delFlag) {
            this.delFlag = delFlag;
        }

        public int getFlag() {
            return flag;
        }

        public void setFlag(int flag) {
            this.flag = flag;
        }

        public int getOrgMsgNum() {
            return orgMsgNum;
        }

        public void setOrgMsgNum(int orgMsgNum) {
            this.orgMsgNum = orgMsgNum;
        }

        /**
         * Returns the stored list itself, so edits through it change this Result.
         */
        public List<Childrens> getChildrens() {
            return childrens;
        }

        /**
         * Keeps the caller's list without copying; later changes to that list show up here.
         */
        public void setChildrens(List<Childrens> childrens) {
            this.childrens = childrens;
        }

        /**
         * Same fields as Result except orgMsgNum, plus the childrensX list one level down.
         */
        public static class Childrens {

            private int id;

            private String name;

            /**
             * Expected to equal the id of the enclosing Result, but nothing here enforces it.
             */
            private int parentId;

            private String uniqueId;

            private String parentUniqueId;

            private String roomId;

            private int delFlag;

            private int flag;

            /**
             * Null until setChildrensX runs; its elements cannot hold children of their own.
             */
            private List<ChildrensX> childrensX;

            public int getId() {
                return id;
            }

            public void setId(int id) {
                this.id = id;
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public int getParentId() {
                return parentId;
            }

            public void setParentId(int parentId) {
                this.parentId = parentId;
            }

            public String getUniqueId() {
                return uniqueId;
            }

            public void setUniqueId(String uniqueId) {
                this.uniqueId = uniqueId;
            }

            public String getParentUniqueId() {
                return parentUniqueId;
            }

            public void setParentUniqueId(String parentUniqueId) {
                this.parentUniqueId = parentUniqueId;
            }

            public String getRoomId() {
                return roomId;
            }

            public void setRoomId(String roomId) {
                this.roomId = roomId;
            }

            public int getDelFlag() {
                return delFlag;
            }

            public void setDelFlag(int delFlag) {
                this.delFlag = delFlag;
            }

            public int getFlag() {
                return flag;
            }

            public void setFlag(int flag) {
                this.flag = flag;
            }

            /**
             * Returns the stored list itself, not a copy.
             */
            public List<ChildrensX> getChildrensX() {
                return childrensX;
            }

            public void setChildrensX(List<ChildrensX> childrensX) {
                this.childrensX = childrensX;
            }

            /**
             * Leaf level with no list field, so anything below a section cannot be represented in
             * this structure.
             */
            public static class ChildrensX {

                private int id;

                private String name;

                /**
                 * Expected to equal the id of the enclosing Childrens; like the other parent
                 * links, it is not checked.
                 */
                private int parentId;

                private String uniqueId;

                private String parentUniqueId;

                private String roomId;

                private int delFlag;

                private int flag;

                public int getId() {
                    return id;
                }

                public void setId(int id) {
                    this.id = id;
                }

                public String getName() {
                    return name;
                }

                public void setName(String name) {
                    this.name = name;
                }

                public int getParentId() {
                    return parentId;
                }

                public void setParentId(int parentId) {
                    this.parentId = parentId;
                }

                public String getUniqueId() {
                    return uniqueId;
                }

                public void setUniqueId(String uniqueId) {
                    this.uniqueId = uniqueId;
                }

                public String getParentUniqueId() {
                    return parentUniqueId;
                }

                public void setParentUniqueId(String parentUniqueId) {
                    this.parentUniqueId = parentUniqueId;
                }

                public String getRoomId() {
                    return roomId;
                }

                /**
                 * Replaces only this section's room id; the parent department and hospital keep
                 * their own.
                 */
                public void setRoomId(String roomId) {
                    this.roomId = roomId;
                }

                public int getDelFlag() {
                    return delFlag;
                }

                public void setDelFlag(int delFlag) {
                    this.delFlag = delFlag;
                }

                public int getFlag() {
                    return flag;
                }

                /**
                 * Stores any int; this class gives no meaning to any flag value.
                 */
                public void setFlag(int flag) {
                    this.flag = flag;
                }
            }
        }
    }
}
