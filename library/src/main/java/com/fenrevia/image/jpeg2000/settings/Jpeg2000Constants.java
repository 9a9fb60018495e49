/*
 * Holds the integer codes of the two encoding modes, assigned in a static initializer.
 */
package com.fenrevia.image.jpeg2000.settings;

public final class Jpeg2000Constants {

    /**
     * Default encoding mode
     */
    public static final int DEFAULT_MODE;

    /**
     * Alternate encoding mode
     */
    public static final int ALTERNATE_MODE;

    static {
        ALTERNATE_MODE = 2;
        DEFAULT_MODE = 1;
    }
}
