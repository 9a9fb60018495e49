/*
 * Metadata subclass that marks itself as a WEBP image by setting the inherited type field.
 */
package com.fenrevia.image.webp.options;

import com.fenrevia.image.ImageFormat;
import com.fenrevia.image.metadata.Metadata;

public class WebpMetadata extends Metadata {

    public WebpMetadata() {
        this.type = ImageFormat.WEBP_IMAGE;
    }
}
