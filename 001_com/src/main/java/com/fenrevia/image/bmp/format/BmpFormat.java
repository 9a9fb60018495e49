package com.fenrevia.image.bmp.format;

import com.fenrevia.image.ImageType;
import com.fenrevia.image.format.options.ImageMetadata;

/**
 *  Metadata for the BMP format.
 */
public final class BmpFormat extends ImageMetadata {
    /**
     * Marks this metadata as BMP through the inherited imageType field.
     */
    public BmpFormat() {
        this.imageType = ImageType.BMP_IMAGE;
    }
}
