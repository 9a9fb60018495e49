package com.fenrevia.image.tiff.options;

import com.fenrevia.image.ImageFormat;
import com.fenrevia.image.metadata.Exif;
import com.fenrevia.image.metadata.Metadata;

/**
 * Metadata of a TIFF image. The image type is fixed to TIFF when the object is built.
 */
public class TiffMetadata extends Metadata {

    private Exif exif;

    public TiffMetadata() {
        this.type = ImageFormat.TIFF_IMAGE;
    }

    public void setExif(final Exif exif) {
        this.exif = exif;
    }

    public Exif getExif() {
        return exif;
    }
}
