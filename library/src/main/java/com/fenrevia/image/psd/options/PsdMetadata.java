package com.fenrevia.image.psd.options;

import com.fenrevia.image.ImageFormat;
import com.fenrevia.image.metadata.Metadata;

/**
 * Metadata of a PSD image. The image type is fixed to PSD when the object is built.
 */
public class PsdMetadata extends Metadata {

    public PsdMetadata() {
        this.type = ImageFormat.PSD_IMAGE;
    }
}
