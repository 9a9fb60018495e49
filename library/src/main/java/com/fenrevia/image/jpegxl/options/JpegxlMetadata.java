package com.fenrevia.image.jpegxl.options;

import com.fenrevia.image.ImageFormat;
import com.fenrevia.image.metadata.Metadata;

/**
 * Metadata of a JPEGXL image. The image type is fixed to JPEGXL when the object is built.
 */
public class JpegxlMetadata extends Metadata {

    public JpegxlMetadata() {
        this.type = ImageFormat.JPEGXL_IMAGE;
    }
}
