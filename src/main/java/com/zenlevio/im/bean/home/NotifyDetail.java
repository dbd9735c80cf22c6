/*
 * Groups notice data under the nested Result class, a serialisable holder whose fields are copied
 * in and out through accessors with no parsing. The HTML content and the comma-separated name
 * lists stay raw strings, for callers to render or split.
 */
package com.zenlevio.im.bean.home;

import java.io.Serializable;

/**
 * Unit news and notices (FIND_UNITDYNAMICES); Result is one notice.
 */
public class NotifyDetail {

    /**
     * One notice: content is HTML; readnames and unreadnames are comma-separated names.
     */
    public static class Result implements Serializable {

        /**
         * Defaults to 0 when never set.
         */
        private int id;

        private String title;

        private String content;

        /**
         * Stored exactly as received; nothing here parses or formats the time.
         */
        private String createTime;

        /**
         * Splitting on commas and trimming the names is left to the reader of this field.
         */
        private String readnames;

        private String unreadnames;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getCreateTime() {
            return createTime;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }

        public String getReadnames() {
            return readnames;
        }

        public void setReadnames(String readnames) {
            this.readnames = readnames;
        }

        public String getUnreadnames() {
            return unreadnames;
        }

        public void setUnreadnames(String unreadnames) {
            this.unreadnames = unreadnames;
        }
    }
}
