package com.fenrevia.image.avif.options;

import com.fenrevia.image.ImageFormat;
import com.fenrevia.image.metadata.Exif;
import com.fenrevia.image.metadata.Metadata;

/**
 * Metadata of a AVIF image. The image type is fixed to AVIF when the object is built.
 */
public class AvifMetadata extends Metadata {

    private Exif exif;

    public AvifMetadata() {
        this.type = ImageFormat.AVIF_IMAGE;
    }

    public void setExif(final Exif exif) {
        this.exif = exif;
    }

    public Exif getExif() {
        return exif;
    }
}
