package com.fenrevia.image.webp.format;

import com.fenrevia.image.ImageType;
import com.fenrevia.image.format.provider.ImageMetadata;

public final class WebpType extends ImageMetadata {

    public WebpType() {
        type = ImageType.WEBP_IMAGE;
    }
}
