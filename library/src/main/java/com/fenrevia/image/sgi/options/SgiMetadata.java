package com.fenrevia.image.sgi.options;

import com.fenrevia.image.ImageFormat;
import com.fenrevia.image.metadata.Metadata;

/**
 * Metadata of a SGI image. The image type is fixed to SGI when the object is built.
 */
public class SgiMetadata extends Metadata {

    public SgiMetadata() {
        this.type = ImageFormat.SGI_IMAGE;
    }
}
