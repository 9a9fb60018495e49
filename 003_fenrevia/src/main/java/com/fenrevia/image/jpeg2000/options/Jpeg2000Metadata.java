package com.fenrevia.image.jpeg2000.options;

import com.fenrevia.image.ImageFormat;
import com.fenrevia.image.metadata.Metadata;

/**
 * Metadata of a JPEG2000 image. The image type is fixed to JPEG2000 when the object is built.
 */
public class Jpeg2000Metadata extends Metadata {

    public Jpeg2000Metadata() {
        this.type = ImageFormat.JPEG2000_IMAGE;
    }
}
