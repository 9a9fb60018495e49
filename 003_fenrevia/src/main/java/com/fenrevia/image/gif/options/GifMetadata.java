package com.fenrevia.image.gif.options;

import com.fenrevia.image.ImageFormat;
import com.fenrevia.image.metadata.Metadata;

/**
 * Metadata of a GIF image. The image type is fixed to GIF when the object is built.
 */
public class GifMetadata extends Metadata {

    public GifMetadata() {
        this.type = ImageFormat.GIF_IMAGE;
    }
}
