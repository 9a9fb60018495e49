package com.fenrevia.image.png.options;

/**
 * The ways the PNG encoder can compress, each standing for one {@link CompressionLevel}
 */
public enum PngCompressionFormat {
    /**
     * reduces the image to at most 256 colours (lossy), then compresses it
     */
    QUANTISED8BIT(CompressionLevel.LOW),
    /**
     * compresses as well as zlib can, without loss
     */
    ZLIB_BETTER_COMPRESSION(CompressionLevel.MEDIUM),
    /**
     * compresses as fast as zlib can, without loss
     */
    ZLIB_BETTER_SPEED(CompressionLevel.SPEED);

    private final int level;

    PngCompressionFormat(final int level) {
        this.level = level;
    }

    int getLevel() {
        return level;
    }
}
