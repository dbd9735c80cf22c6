package com.zenlevio.im.bean;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

import java.io.Serializable;

/**
 * One province, city or district of the local area table; rows are looked up by parent_id
 * (0 = provinces).
 */
@Table(name = "tb_area")
public class AreaBean implements Serializable {

    @Column(name = "id", isId = true, autoGen = false)
    private int id;

    @Column(name = "name")
    private String name;

    @Column(name = "parent_id")
    private String parentId;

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

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }
}
