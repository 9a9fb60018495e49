/*
 * Device gray converter. setColor turns a single integer or fraction into an RgbColor with three
 * equal channels, and the byte methods triple each gray byte into RGB. toImage pads short data
 * before building the gray image. decodeToRgb also marks the data as decoded, so setColor skips
 * the lookup table afterwards.
 */
package org.jpedal.color;

import com.fenrevia.image.heic.cabac.ArgumentParser;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;

/**
 * Colour(s) on the page in PDF format
 */
public final class GrayConverter extends ColorConverter {

    public GrayConverter() {

        initTag(1568372915);

        colorSpace = ColorSpace.getInstance(ColorSpace.CS_GRAY);     //GRAY value
    }

    @Override
    public final BufferedImage toImage(final byte[] data, final int w, final int h) {

        byte[] newData = data;
        final int imageLen = w * h;
        final int len = newData.length;

        // Missing pixels are zero-filled, i.e. black; data longer than w*h is passed on unchanged.
        if (len < imageLen) { //pad out as image assumes size w*h
            newData = new byte[imageLen];
            System.arraycopy(data, 0, newData, 0, len);
        }

        return ArgumentParser.createGrayImage(w, h, newData);

    }

    @Override
    public final void setColor(int[] vals) {

        if (lookupTable() != null && !decoded) { //perform any lookup we have
            vals = lookup(vals);
        }

        // Integer input is clamped to 0..255, so 300 gives 255 and -5 gives 0.
        final int col = vals[0] > 255 ? 255 : Math.max(vals[0], 0);

        color = new RgbColor(col, col, col);
    }

    @Override
    public final void setColor(float[] vals) {

        if (lookupTable() != null && !decoded) { //perform any lookup we have
            vals = lookup(vals);
        }

        float val = vals[0];
        if (val > 1) {
            val = 1;
        } else if (val < 0) {
            val = 0;
        }

        // Fraction input is clamped to 0..1, then scaled and truncated, so 0.5 gives 127.
        final int col = (int) (255 * val);

        color = new RgbColor(col, col, col);
    }

    @Override
    public final byte[] expandToRgb(final byte[] data, final int width, final int height) {

        final int len = data.length;
        final byte[] bytes = new byte[len * 3];
        int k = 0;

        for (final byte b : data) {
            bytes[k++] = b;
            bytes[k++] = b;
            bytes[k++] = b;
        }

        return bytes;
    }

    @Override
    public final byte[] decodeToRgb(final byte[] newData) {

        decoded = true;

        final int len = newData.length;

        //convert grey to rgb
        final byte[] rgb = new byte[len * 3];

        int id = 0;
        final byte[] values = newData;

        for (int ii = 0; ii < len; ii++) {
            for (int jj = 0; jj < 3; jj++) {
                rgb[id] = values[ii];
                id++;
            }
        }

        return rgb;
    }
}
