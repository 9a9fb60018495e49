package com.fenrevia.image.tiff;

/**
 * Enum representing possible tags for a TIFF to have
 */
@SuppressWarnings("unused")
public enum TiffTag {
    /**
     * Image width
     */
    ImageWidth(256),
    /**
     * Image height
     */
    ImageHeight(257),
    /**
     * Bits per sample
     */
    BitsPerSample(258),
    /**
     * Compression type
     */
    Compression(259),

    /**
     * No compression (i.e. raw bitmap)
     */
    Uncompressed(1),
    /**
     * Codes are not unique across this enum, because tag numbers and value codes share it. For
     * example, CCITT_ID and RGB are both 2, so a code alone does not identify a constant.
     */
    CCITT_ID(2),
    /**
     * Group 3 Fax
     */
    Group_3_Fax(3),
    /**
     * Group 4 Fax
     */
    Group_4_Fax(4),
    /**
     * Lempel‐Ziv‐Welch
     */
    LZW(5),
    /**
     * JPEG
     */
    JPEG(6),
    /**
     * JPEG (technote)
     */
    JPEG_TechNote(7),
    /**
     * This is the compression code the encoder writes for deflate.
     */
    ADOBEDEFLATE(8),
    /**
     * Packbits
     */
    PackBits(32773),
    /**
     * Deflate
     */
    Deflate(32946),
    /**
     * Thunderscan
     */
    Thunderscan(32809),

    /**
     * Photometric interpretation
     */
    PhotometricInterpolation(262),

    /**
     * For bitonal and grayscale images; 0 is imaged as white
     */
    WhiteIsZero(0),

    /**
     * RGB is red, green, blue in that order
     */
    RGB(2),

    /**
     * RGB color map is used
     */
    RGB_Palette(3),

    /**
     * Tag `5` {@link #PhotometricInterpolation} option; cyan, magenta, yellow, black
     */
    CMYK(5),

    YCbCr(6),

    /**
     * FillOrder - the logical order of bits within a byte
     */
    FillOrder(266),

    /**
     * Strip offsets
     */
    StripOffsets(273),

    /**
     * Number of components per pixel
     */
    SamplesPerPixel(277),

    /**
     * Number of rows per strips
     */
    RowsPerStrip(278),

    /**
     * Number of bytes in each strip
     */
    StripByteCounts(279),

    /**
     * Image resolution in width direction
     */
    Xresolution(282),

    /**
     * Image resolution in height direction
     */
    Yresolution(283),

    /**
     * Image data arrangement
     */
    PlanarConfiguration(284),

    /**
     * Options for Group 3 Fax compression
     */
    T4Options(292),

    /**
     * Options for Group 4 Fax compression
     */
    T6Options(293),

    /**
     * Unit of measurement for Xresolution and Yresolution
     */
    ResolutionUnit(296),

    /**
     * Prediction scheme w/ LZW compression
     */
    Predictor(317),

    /**
     * RGB color map for each pixel in palette-color image
     */
    ColorMap(320),
    /**
     * These are the tile layout tags, an alternative to strips.
     */
    TileWidth(322),
    TileLength(323),
    TIleOffsets(324),
    TIleByteCounts(325),

    /**
     * Specifies how to interpret each data sample in a pixel
     */
    SampleFormat(339),

    /**
     * JPEG tables
     */
    JPEGTables(347),

    /**
     * Process used to produce JPEG data
     */
    JPEGProc(512),

    /**
     * Offset to JPEG SOI
     */
    JPEGInterchangeFormat(513),

    /**
     * Bytes of JPEG data
     */
    JPEGInterchangeFormatLength(514),

    /**
     * Restart interval length
     */
    JPEGRestartInterval(515),

    /**
     * Quantization tables for planar config images
     */
    JPEGQTables(519),

    /**
     * DC tables for planar config images
     */
    JPEGDCTables(520),

    /**
     * AC tables for planar config images
     */
    JPEGACTables(521),

    /**
     * XMP data
     */
    XMP(700),

    /**
     * ICC Profile
     */
    ICC(34675),
    /**
     * -1 is not a valid TIFF tag number, so it cannot collide with a real tag.
     */
    JDELI_UNSUPPORTED(-1);

    /**
     * The field is package-private so the encoder reads codes directly.
     */
    final int code;

    TiffTag(final int code) {
        this.code = code;
    }

    public static TiffTag[] getAllTags() {
        // values() already returns a new array on each call, so callers always get their own copy.
        return values().clone();
    }
}
