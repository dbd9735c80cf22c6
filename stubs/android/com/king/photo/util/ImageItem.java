// Stand-in for the album module's com.king.photo.util.ImageItem (one picked image), not served by any registry.
package com.king.photo.util;

import android.graphics.Bitmap;

/**
 * One picked image: its MediaStore id, file path, optional thumbnail path and a lazily loaded small bitmap.
 */
public class ImageItem {

    private String imageId;
    private String imagePath;
    private String thumbnailPath;
    private Bitmap bitmap;

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    /**
     * The image scaled down for display, decoded on first use from the thumbnail, else from the image file;
     * null when neither can be decoded.
     */
    public Bitmap getBitmap() {
        if (bitmap == null) {
            bitmap = Bimp.revitionImageSize(thumbnailPath != null ? thumbnailPath : imagePath);
        }
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
