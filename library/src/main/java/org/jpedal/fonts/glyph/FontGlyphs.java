package org.jpedal.fonts.glyph;

/**
 * The glyph set of a font: tells whether outlines can be drawn from it.
 */
public class FontGlyphs {

    private final boolean outlines;

    public FontGlyphs(final boolean outlines) {
        this.outlines = outlines;
    }

    public boolean hasOutlines() {
        return outlines;
    }
}
