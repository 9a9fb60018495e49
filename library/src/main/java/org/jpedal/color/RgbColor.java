/*
 * Wraps java.awt.Color as a PdfColor that keeps the interface's default non-pattern, non-shading
 * answers.
 */
package org.jpedal.color;

import java.awt.Color;

/**
 * A plain RGB colour.
 */
public class RgbColor extends Color implements PdfColor {

    public RgbColor(final int r, final int g, final int b) {
        super(r, g, b);
    }

    public RgbColor(final float r, final float g, final float b) {
        super(r, g, b);
    }

    /**
     * Takes a packed 0xRRGGBB value; any alpha bits are ignored, so the colour is opaque.
     */
    public RgbColor(final int rgb) {
        super(rgb);
    }
}
