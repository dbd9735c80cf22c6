// Stand-in for the album module's com.king.photo.util.ImageItem (one picked image), not served by any registry.
package com.king.photo.util;

/**
 * One picked image: its file path.
 */
public class ImageItem {

    private String imagePath;

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
}
