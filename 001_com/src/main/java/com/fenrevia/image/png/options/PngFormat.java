package com.fenrevia.image.png.options;

import com.fenrevia.image.ImageType2;
import com.fenrevia.image.encoder.options.ImageMetadata;

public final class PngFormat extends ImageMetadata {

    /**
     * Marks this metadata object with the PNG image type.
     */
    public PngFormat() {
        this.imageType = ImageType2.PNG_IMAGE;
    }
}
