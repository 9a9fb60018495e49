package com.fenrevia.image.jpeg2000.settings;

import com.fenrevia.image.ImageType;
import com.fenrevia.image.common.base.ImageMetadata;

public final class Jpeg2000ImageInfo extends ImageMetadata {

    public Jpeg2000ImageInfo() {
        // Fixes the image type, so this metadata always reports JPEG2000_IMAGE.
        this.imageType = ImageType.JPEG2000_IMAGE;
    }
}
