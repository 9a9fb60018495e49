package com.fenrevia.image;

/**
 * Image formats
 */
public enum ImageType2 {

    BMP_IMAGE,
    DICOM_IMAGE,
    EMF_IMAGE,
    GIF_IMAGE,
    HEIC_IMAGE,
    JPEG_IMAGE,
    JPEG2000_IMAGE,
    PNG_IMAGE,
    PSD_IMAGE,
    SGI_IMAGE,
    TIFF_IMAGE,
    WEBP_IMAGE,
    WMF_IMAGE,
    UNSUPPORTED_IMAGE;

    /**
     * Get the values enum set
     *
     * @return a copy of the enum set as an array
     */
    public static ImageType2[] copyValues() {
        return values().clone();
    }

    @Override
    public final String toString() {
        return super.toString().toLowerCase();
    }
}
