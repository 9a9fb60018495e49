/*
 * Metadata whose image type is set to GIF when it is built.
 */
package com.fenrevia.image.gif.options;

import com.fenrevia.image.ImageFormat;
import com.fenrevia.image.metadata.Metadata;

public final class GifMetadata extends Metadata {

    public GifMetadata() {
        type = ImageFormat.GIF_IMAGE;
    }
}
