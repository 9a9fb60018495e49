package com.fenrevia.image.png.options;

/**
 * Contains values for the possible compression levels available when using PNG
 * encoding
 */
public final class CompressionLevel {
    /**
     * Uses minimal compression level
     */
    public static final int MIN = 1;
    /**
     * Uses low compression level
     */
    public static final int LOW = 2;
    /**
     * Uses medium compression level
     */
    public static final int MEDIUM = 3;
    /**
     * Uses the compression level set up for speed
     */
    public static final int SPEED = 4;
}
