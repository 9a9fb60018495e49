package com.fenrevia.image.process;

/**
 * The axis a {@code Mirror} operation flips the image over
 */
public enum MirrorOperations {

    /**
     * Swap left and right
     */
    HORIZONTAL,

    /**
     * Swap top and bottom
     */
    VERTICAL
}
