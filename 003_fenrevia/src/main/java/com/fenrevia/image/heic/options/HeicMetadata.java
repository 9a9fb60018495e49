package com.fenrevia.image.heic.options;

import com.fenrevia.image.ImageFormat;
import com.fenrevia.image.metadata.Exif;
import com.fenrevia.image.metadata.Metadata;

/**
 * Metadata of a HEIC image. The image type is fixed to HEIC when the object is built.
 */
public class HeicMetadata extends Metadata {

    private Exif exif;

    public HeicMetadata() {
        this.type = ImageFormat.HEIC_IMAGE;
    }

    public void setExif(final Exif exif) {
        this.exif = exif;
    }

    public Exif getExif() {
        return exif;
    }
}
