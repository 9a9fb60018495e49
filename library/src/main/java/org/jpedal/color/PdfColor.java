package org.jpedal.color;

import java.awt.Paint;

/**
 * A colour or paint of the PDF graphics state, usable as a java.awt.Paint.
 */
public interface PdfColor extends Paint {

    int getRGB();

    default boolean isPattern() {
        return false;
    }

    default boolean isShading() {
        return false;
    }

    /**
     * Offset and scale of the device space, for paints that depend on position (patterns)
     */
    default void setScaling(final float offset, final float scale) {
    }
}
