package com.fenrevia.image.gif.format;

import com.fenrevia.image.ImageType;
import com.fenrevia.image.format.provider.ImageMetadata;

public final class GifType extends ImageMetadata {

    public GifType() {
        type = ImageType.GIF_IMAGE;
    }
}
