// Stand-in for the TakePhoto library (com.jph.takephoto, not served by any registry): take/pick settings.
package com.jph.takephoto.model;

import java.io.Serializable;

/** Whether camera photos are turned upright from their EXIF orientation. */
public class TakePhotoOptions implements Serializable {
    private boolean withOwnGallery;
    private boolean correctImage;

    private TakePhotoOptions() {
    }

    public boolean isCorrectImage() {
        return correctImage;
    }

    public static class Builder {
        private final TakePhotoOptions options = new TakePhotoOptions();

        /** Kept for the caller; this stand-in always picks through the platform gallery. */
        public Builder setWithOwnGallery(boolean withOwnGallery) {
            options.withOwnGallery = withOwnGallery;
            return this;
        }

        public Builder setCorrectImage(boolean correctImage) {
            options.correctImage = correctImage;
            return this;
        }

        public TakePhotoOptions create() {
            return options;
        }
    }
}
