package org.jpedal.color;

/**
 * A colour space of the graphics state with its current colour. The id is the dictionary key of
 * the colour space name (DeviceRGB, Pattern, ...).
 */
public class ColorConverter {

    protected int id;
    protected PdfColor color;

    public ColorConverter(final int id, final PdfColor color) {
        this.id = id;
        this.color = color;
    }

    public PdfColor getColor() {
        return color;
    }

    public int getID() {
        return id;
    }
}
