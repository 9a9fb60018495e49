package com.fenrevia.image.webp.options;

/**
 * How a WEBP file is compressed
 */
public enum WebpCompressionFormat {
    LOSSY,
    LOSSLESS
}
