/*
 * Metadata for JPEG 2000 images; its constructor sets the inherited type field to JPEG2000_IMAGE.
 */
package com.fenrevia.image.jpeg2000.options;

import com.fenrevia.image.ImageFormat;
import com.fenrevia.image.metadata.Metadata;

public final class Jpeg2000Metadata extends Metadata {

    public Jpeg2000Metadata() {
        this.type = ImageFormat.JPEG2000_IMAGE;
    }
}
