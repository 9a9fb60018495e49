package com.fenrevia.image.encoder;

/**
 * The formats the library can write
 */
public enum OutputFormat {
    BMP,
    GIF,
    HEIC,
    JPEG,
    JPEG2000,
    PDF,
    PNG,
    TIFF,
    WEBP
}
