// Stand-in for the TakePhoto library (com.jph.takephoto, not served by any registry): the result of one pick.
package com.jph.takephoto.model;

/** The image a take or pick produced. */
public class TResult {
    private final TImage image;

    private TResult(TImage image) {
        this.image = image;
    }

    public static TResult of(TImage image) {
        return new TResult(image);
    }

    public TImage getImage() {
        return image;
    }
}
