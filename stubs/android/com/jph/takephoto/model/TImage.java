// Stand-in for the TakePhoto library (com.jph.takephoto, not served by any registry): one picked image.
package com.jph.takephoto.model;

/**
 * A picked or taken image: the original file and its compressed copy (the original itself when
 * compression is off or not needed).
 */
public class TImage {
    private String originalPath;
    private String compressPath;

    public TImage(String originalPath) {
        this.originalPath = originalPath;
        this.compressPath = originalPath;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public String getCompressPath() {
        return compressPath;
    }

    public void setCompressPath(String compressPath) {
        this.compressPath = compressPath;
    }
}
