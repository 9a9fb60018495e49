package com.fenrevia.image.heic.options;

import com.fenrevia.image.ImageFormat;
import com.fenrevia.image.metadata.Metadata;

/**
 * Metadata of a HEIC image. The image type is fixed to HEIC when the object is built.
 */
public class HeicMetadata extends Metadata {

    public HeicMetadata() {
        this.type = ImageFormat.HEIC_IMAGE;
    }
}
