package org.jpedal.fonts.glyph;

import java.awt.geom.Area;

/**
 * One glyph of a font: its outline in glyph space (units of 1/1000 em unless scaled) and its id.
 */
public class StreamReader {

    private final Area shape;
    private final int id;
    private final boolean scaled;

    public StreamReader(final Area shape, final int id, final boolean scaled) {
        this.shape = shape;
        this.id = id;
        this.scaled = scaled;
    }

    public Area getShape() {
        return shape;
    }

    public int getID() {
        return id;
    }

    /**
     * true when the outline is in units of 1/100000 em (100 times glyph space)
     */
    public boolean isScaled() {
        return scaled;
    }
}
