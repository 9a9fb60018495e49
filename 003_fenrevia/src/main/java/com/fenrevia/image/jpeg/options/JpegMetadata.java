package com.fenrevia.image.jpeg.options;

import com.fenrevia.image.ImageFormat;
import com.fenrevia.image.metadata.Exif;
import com.fenrevia.image.metadata.Metadata;

/**
 * Metadata of a JPEG image. The image type is fixed to JPEG when the object is built.
 */
public class JpegMetadata extends Metadata {

    private Exif exif;

    public JpegMetadata() {
        this.type = ImageFormat.JPEG_IMAGE;
    }

    public void setExif(final Exif exif) {
        this.exif = exif;
    }

    public Exif getExif() {
        return exif;
    }
}
