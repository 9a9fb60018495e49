package com.fenrevia.image.png.options;

import com.fenrevia.image.encoder.OutputFormat;
import com.fenrevia.image.encoder.options.EncoderOptions;

/**
 * Contains settings related to PNG encoding
 */
public final class PngEncoderOptions implements EncoderOptions {

    /**
     * The property is read once, when the class loads, so changing it later has no effect on any
     * instance.
     */
    private static final boolean alwaysUseZlibSpeed = "true".equals(System.getProperty("ALWAYS_USE_ZLIB_SPEED"));

    /**
     * This defaults to MEDIUM, and setLevel accepts any int without checking it against the
     * CompressionLevel constants.
     */
    private int level = CompressionLevel.MEDIUM;
    private boolean enabled;

    /**
     * {@inheritDoc}
     */
    @Override
    public final OutputFormat getFormat() {
        return OutputFormat.PNG;
    }

    /**
     * Set the level of compression
     *
     * @param level compression level
     *
     * @see CompressionLevel
     */
    public final void setLevel(final int level) {
        this.level = level;
    }

    /**
     * Get the level of compression, which is always {@link CompressionLevel#SPEED}
     * when the system property ALWAYS_USE_ZLIB_SPEED is "true"
     *
     * @return the level of compression
     */
    public final int getLevel() {
        int level;
        // When the property is "true", it overrides whatever setLevel stored.
        if (alwaysUseZlibSpeed) {
            level = CompressionLevel.SPEED;
        } else {
            level = this.level;
        }
        return level;
    }

    /**
     * Get whether image should be compressed with deflate
     *
     * @return true if will use deflate otherwise false
     */
    public final boolean getEnabled() {
        return enabled;
    }

    /**
     * Set whether to compress image with deflate
     *
     * @param on true if should compress with deflate, otherwise false
     */
    public final void setEnabled(final boolean on) {
        this.enabled = on;
    }

    /**
     * Sets the compression level that the format stands for
     */
    public final void setCompressionFormat(final PngCompressionFormat format) {
        this.level = format.getLevel();
    }
}
