/*
 * Metadata subclass whose constructor sets the inherited type field to WebP.
 */
package com.fenrevia.image.webp.format;

import com.fenrevia.image.ImageFormat;
import com.fenrevia.image.metadata.Metadata;

public final class WebpType extends Metadata {

    public WebpType() {
        type = ImageFormat.WEBP_IMAGE;
    }
}
