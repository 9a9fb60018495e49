package com.fenrevia.image.jpeg2000.settings;

import com.fenrevia.image.ImageType;
import com.fenrevia.image.common.base.ImageMetadata;

public final class JpegImageInfo extends ImageMetadata {

    public JpegImageInfo() {
        // Fixes the image type to JPEG_IMAGE, not JPEG2000_IMAGE.
        this.imageType = ImageType.JPEG_IMAGE;
    }
}
