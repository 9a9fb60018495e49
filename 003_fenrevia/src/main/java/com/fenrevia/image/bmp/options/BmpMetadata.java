package com.fenrevia.image.bmp.options;

import com.fenrevia.image.ImageFormat;
import com.fenrevia.image.metadata.Metadata;

/**
 * Metadata of a BMP image. The image type is fixed to BMP when the object is built.
 */
public class BmpMetadata extends Metadata {

    public BmpMetadata() {
        this.type = ImageFormat.BMP_IMAGE;
    }
}
