package com.zenlevio.im.bean;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

import java.util.List;

/**
 * Organisation tree replies (FIND_TOPORGLIST, FIND_ORG_BY_PARENT_ID, FIND_ALLORG): Result is one
 * top-level organisation, Childrens its departments and ChildrensX their sections.
 */
public class AllOrganization {

    /**
     * A top-level organisation; its natural order is by sort.
     */
    public static class Result implements Comparable<Result> {

        /**
         * A plain field with no column annotation; Result itself is not a table entity.
         */
        private int id;

        private String name;

        private int sort;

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

        public int getSort() {
            return sort;
        }

        public void setSort(int sort) {
            this.sort = sort;
        }

        @Override
        public int compareTo(Result another) {
            // Integer.compare avoids the overflow a subtraction could hit; for example sort 2
            // against sort 5 gives a negative result, which places the first earlier.
            return Integer.compare(sort, another.sort);
        }

        /**
         * A department; rows of the department table, replaced whole by DBCoreData.saveAllOrgs.
         */
        @Table(name = "all_org_childrens")
        public static class Childrens {

            /**
             * The primary key comes from the server, so saving a department with an existing id
             * targets that same row.
             */
            @Column(name = "id", isId = true, autoGen = false)
            private int id;

            @Column(name = "name")
            private String name;

            @Column(name = "flag")
            private int flag;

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

            public int getFlag() {
                return flag;
            }

            public void setFlag(int flag) {
                this.flag = flag;
            }

            /**
             * May be null when the reply has no sections or when the row was read back from the
             * table.
             */
            public List<ChildrensX> getChildrensX() {
                return childrensX;
            }

            public void setChildrensX(List<ChildrensX> childrensX) {
                this.childrensX = childrensX;
            }

            /**
             * A section under a department; rows of the section table.
             */
            @Table(name = "all_org_childrens_x")
            public static class ChildrensX {

                /**
                 * Keyed like Childrens, by a server-supplied id, in a separate table.
                 */
                @Column(name = "id", isId = true, autoGen = false)
                private int id;

                @Column(name = "name")
                private String name;

                @Column(name = "flag")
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

                public int getFlag() {
                    return flag;
                }

                public void setFlag(int flag) {
                    this.flag = flag;
                }
            }
        }
    }
}
