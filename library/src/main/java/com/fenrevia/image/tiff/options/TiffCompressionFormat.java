package com.fenrevia.image.tiff.options;

/**
 * How the pixels of a TIFF file are compressed
 */
public enum TiffCompressionFormat {
    NONE,
    DEFLATE,
    DEFLATE_BETTER_COMPRESSION
}
