/*
 * Produces display colours for CMYK values and converts CMYK image bytes to RGB through CmykToRgb.
 * setColor fills the four components from one to four inputs, then rebuilds the RgbColor only when
 * they differ from the last call. reset clears that memory, so the next call always recomputes.
 * decodeToRgb marks the data as decoded, so later setColor calls skip the lookup table.
 */
package org.jpedal.color;

import com.fenrevia.image.heic.cabac.ArgumentParser;
import com.fenrevia.image.jpeg2000.CmykToRgb;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;

/**
 * Colour(s) on the page in PDF format
 */
public final class CmykConverter extends ColorConverter {

    /**
     * -1 lies outside the 0..1 range, so the first call after construction or reset never matches.
     */
    private float lastCyan = -1;
    private float lastMagenta = -1;
    private float lastYellow = -1;
    private float lastBlack = -1;

    @Override
    public final void reset(final int id) {
        super.reset(id);

        lastCyan = -1;
        lastMagenta = -1;
        lastYellow = -1;
        lastBlack = -1;
    }

    /**
     * One colour space instance is shared by every CmykConverter.
     */
    private static final ColorSpace cmykSpace = new CmykColorSpace();

    public CmykConverter() {

        numComponents = 4;

        colorSpace = cmykSpace;      //CMYK value

        initTag(1498837125);
    }

    @Override
    public final BufferedImage toImage(final byte[] newData, final int w, final int h) {
        return ArgumentParser.createCmykImage(w, h, newData);
    }

    @Override
    public final void setColor(float[] vals) {

        int count = vals.length;

        if (lookupTable() != null && !decoded) { //perform any lookup we have
            vals = lookup(vals);
            // Lookup output is treated as four components, whatever vals.length was.
            count = 4;
        }

        // Components not supplied stay at 1.0: two inputs leave yellow and black at 1, and three
        // leave black at 1.
        cyan = 1.0F;
        yellow = 1.0F;
        magenta = 1.0F;
        black = 1.0F;

        switch (count) {
            // A single value is copied to all four components.
            case 1:
                cyan = vals[0];
                magenta = vals[0];
                yellow = vals[0];
                black = vals[0];
                break;
            case 2:
                cyan = vals[0];
                magenta = vals[1];
                break;
            case 3:
                cyan = vals[0];
                magenta = vals[1];
                yellow = vals[2];
                break;
            default:
                cyan = vals[0];
                magenta = vals[1];
                yellow = vals[2];
                black = vals[3];
                break;
        }

        if (lastCyan != cyan || lastMagenta != magenta || lastYellow != yellow || lastBlack != black) {
            // A new array is made each time, so an array handed out earlier keeps its old values.
            currentValues = new float[4];
            currentValues[0] = cyan;
            currentValues[1] = magenta;
            currentValues[2] = yellow;
            currentValues[3] = black;

            lastCyan = cyan;
            lastMagenta = magenta;
            lastYellow = yellow;
            lastBlack = black;

            // Components are scaled to 0..255 and truncated, so 0.5 becomes 127.
            final int rgb = CmykToRgb.toRgb((int) (cyan * 255), (int) (magenta * 255), (int) (yellow * 255), (int) (black * 255));
            color = new RgbColor(rgb);
        }
    }

    @Override
    public final byte[] expandToRgb(final byte[] encodedData, final int width, final int height) {
        // The output holds three bytes for each of the width*height pixels.
        final byte[] temp_rgb_data = new byte[width * height * 3];
        CmykToRgb.convert(encodedData, temp_rgb_data);

        return temp_rgb_data;
    }

    @Override
    public final byte[] decodeToRgb(final byte[] temp_rgb_data) {

        decoded = true;

        //apply decode table
        return lookup(temp_rgb_data);
    }
}
