/*
 * Plain holder of a tile's id, drawable id and label, set and read through getters and setters
 * with no checks or derived values.
 */
package com.zenlevio.im.bean;

/**
 * One tile of the work tab.
 */
public class Work {

    private int id;

    /** Drawable resource id. */
    private int imgId;

    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getImgId() {
        return imgId;
    }

    public void setImgId(int imgId) {
        this.imgId = imgId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
