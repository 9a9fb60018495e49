/*
 * Converts single-component calibrated gray to RGB. setColor raises the value to the gamma and
 * maps it through a cube-root curve scaled by the white point. The byte methods copy each gray
 * byte into three RGB bytes, and decodeToRgb also sets decoded so later setColor calls skip the
 * lookup table.
 */
package org.jpedal.color;

import com.fenrevia.image.heic.cabac.ArgumentParser;

import java.awt.image.BufferedImage;

/**
 * Colour(s) on the page in PDF format
 */
public final class GammaGrayConverter extends ColorConverter {

    public GammaGrayConverter(float[] gamma, float[] whitePoint) {

        numComponents = 1;

        setParams(gamma, null, null, whitePoint);

        initTag(391471749);
    }

    @Override
    public final byte[] expandToRgb(final byte[] data, final int width, final int height) {

        final int len = data.length;
        // Every input byte becomes three equal bytes, so the output is three times data.length.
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
    public final BufferedImage toImage(final byte[] newData, final int w, final int h) {
        return ArgumentParser.createGrayImage(w, h, newData);
    }

    @Override
    public final void setColor(float[] vals) {

        if (lookupTable() != null && !decoded) { //perform any lookup we have
            vals = lookup(vals);
        }

        final int col = toGreyLevel(vals);
        color = new RgbColor(col, col, col);

    }

    @Override
    public final byte[] decodeToRgb(final byte[] newData) {

        decoded = true;

        final int len = newData.length;

        //convert grey to rgb
        final byte[] rgb = new byte[len * 3];

        int id = 0;
        for (int ii = 0; ii < len; ii++) {
            for (int jj = 0; jj < 3; jj++) {
                rgb[id] = newData[ii];
                id++;
            }
        }

        return rgb;
    }

    /**
     * convert CIE grey value to an RGB level
     */
    private int toGreyLevel(final float[] vals) {

        final double mult = 295.8;
        final double sub = 40.8;

        final float grey = (float) Math.pow(vals[0], gamma[0]);

        // Worked: with gamma 1 and whitePoint[1] of 1, an input of 1 gives 295.8 - 40.8 = 255, and
        // 0.125 gives 295.8 * 0.5 - 40.8 = 107.1, returned as 107.
        final double lum = mult * Math.pow(whitePoint[1] * grey, 1 / 3d) - sub;

        // Low inputs produce negative levels, which are floored at 0.
        return (int) Math.max(lum, 0);
    }

}
