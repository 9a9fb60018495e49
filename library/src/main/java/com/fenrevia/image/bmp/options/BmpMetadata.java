package com.fenrevia.image.bmp.options;

import com.fenrevia.image.ImageFormat;
import com.fenrevia.image.metadata.Metadata;

/**
 *  Metadata for the BMP format.
 */
public final class BmpMetadata extends Metadata {
    /**
     * Marks this metadata as BMP through the inherited type field.
     */
    public BmpMetadata() {
        this.type = ImageFormat.BMP_IMAGE;
    }
}
