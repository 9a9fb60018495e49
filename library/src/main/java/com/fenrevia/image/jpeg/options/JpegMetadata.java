/*
 * Metadata for a JPEG image, typed JPEG_IMAGE on construction; its Exif stays null unless
 * JpegDecoder finds an Exif APP1 segment.
 */
package com.fenrevia.image.jpeg.options;

import com.fenrevia.image.ImageFormat;
import com.fenrevia.image.metadata.Exif;
import com.fenrevia.image.metadata.Metadata;

public final class JpegMetadata extends Metadata {

    private Exif exif;

    public JpegMetadata() {
        // Fixes the image type to JPEG_IMAGE, not JPEG2000_IMAGE.
        this.type = ImageFormat.JPEG_IMAGE;
    }

    public void setExif(final Exif exif) {
        this.exif = exif;
    }

    public Exif getExif() {
        return exif;
    }
}
