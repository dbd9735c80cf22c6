/*
 * Plain holder of one service entry, with a name, link and remark; it is Serializable with a fixed
 * serialVersionUID, so it can go through Java serialization.
 */
package com.zenlevio.im.bean;

import java.io.Serializable;

/**
 * One service of a user: a named link with a remark.
 */
public class MyService implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed Long, so an entry parsed without an id holds null rather than 0.
     */
    private Long id;

    private String name;

    private String url;

    private String remark;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
