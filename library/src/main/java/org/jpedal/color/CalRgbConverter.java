/*
 * Turns calibrated RGB component values into a display RgbColor, and wraps data that already holds
 * three bytes per pixel in an RGB image. The constructor fixes a scale for each channel from the
 * white point. setColor raises each input to its gamma and mixes the results through the matrix
 * into XYZ. It then converts XYZ to linear RGB, divides by the white point's own RGB so the white
 * point lands on 1, and applies a square root before scaling to 0..255. The last inputs and
 * channels are kept, so a repeat of the same values reuses them.
 */
package org.jpedal.color;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * Colour(s) on the page in PDF format
 */
public final class CalRgbConverter extends ColorConverter {

    /**
     * Channel levels from the most recent conversion, reused while the inputs repeat.
     */
    private int red;

    private int green;

    private int blue;

    private final double redScale;

    private final double greenScale;

    private final double blueScale;

    /**
     * These start outside the 0..1 input range, so the first setColor call always computes.
     */
    private float lastA = -255;
    private float lastB = -255;
    private float lastC = -255;

    public CalRgbConverter(float[] gamma, float[] matrix, float[] whitePoint) {

        colorSpace = ColorSpace.getInstance(ColorSpace.CS_CIEXYZ);

        setParams(gamma, null, matrix, whitePoint);

        initTag(1008872003);

        // Reciprocal of the white point's red after the XYZ-to-RGB row. These read
        // this.whitePoint, so they must come after setParams. With whitePoint {1,1,1} this is
        // 1/1.204782, about 0.830.
        redScale = 1 / (3.240449 * this.whitePoint[0] + -1.537136 * this.whitePoint[1] + -0.498531 * this.whitePoint[2]);

        greenScale = 1 / (-0.969265 * this.whitePoint[0] + 1.876011 * this.whitePoint[1] + 0.041556 * this.whitePoint[2]);

        blueScale = 1 / (0.055643 * this.whitePoint[0] + -0.204026 * this.whitePoint[1] + 1.057229 * this.whitePoint[2]);

    }

    @Override
    public final byte[] expandToRgb(final byte[] data, final int width, final int height) {

        // Data is returned unchanged, so callers must already supply three bytes per pixel.
        return data;

    }

    @Override
    public final BufferedImage toImage(final byte[] newData, final int w, final int h) {

        final DataBufferByte imgData = new DataBufferByte(newData, newData.length);
        final int[] offsets = {0, 1, 2};

        final BufferedImage rawImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);

        // Scanline stride
        final int scanlineStride = w * 3;

        // Three interleaved bytes per pixel with band offsets 0,1,2 and stride w*3, so newData
        // must hold at least w*h*3 bytes.
        final WritableRaster raster = Raster.createInterleavedRaster(imgData,
                w, h, scanlineStride, 3,
                offsets, null);

        rawImage.setData(raster);

        return rawImage;

    }


    /**
     * Holds the current inputs; entries past numComponents keep whatever they held before.
     */
    private final float[] inputs = {1, 1, 1};

    @Override
    public final void setColor(float[] vals) {

        if (lookupTable() != null && !decoded) { //perform any lookup we have
            vals = lookup(vals);
        }

        //get decoded rgb values for display
        for (int i = 0; i < numComponents; i++) {
            inputs[i] = vals[i];

            // Any value above 1 ends the call early and leaves color as the previous call set it.
            if (inputs[i] > 1) {
                return;
            }
        }

        final float aValue = inputs[0];
        final float bValue = inputs[1];
        final float cValue = inputs[2];

        if (lastA != aValue || lastB != bValue || lastC != cValue) {
            lastA = aValue;
            lastB = bValue;
            lastC = cValue;

            final double a = Math.pow(aValue, gamma[0]);
            final double b = Math.pow(bValue, gamma[1]);
            final double c = Math.pow(cValue, gamma[2]);

            // The matrix is read by column: entries 0, 3 and 6 weight a, b and c for the first
            // output.
            final double l = matrix[0] * a + matrix[3] * b + matrix[6] * c;
            final double m = matrix[1] * a + matrix[4] * b + matrix[7] * c;
            final double n = matrix[2] * a + matrix[5] * b + matrix[8] * c;

            double r = l * 3.240449 + m * -1.537136 + n * -0.498531;
            double g = l * -0.969265 + m * 1.876011 + n * 0.041556;
            double bl = l * 0.055643 + m * -0.204026 + n * 1.057229;

            r = r * redScale;
            r = clamp01(r);

            g = g * greenScale;
            g = clamp01(g);

            bl = bl * blueScale;
            bl = clamp01(bl);

            // The square root stands in for display gamma. Worked: identity matrix, gamma 1,
            // whitePoint {1,1,1} and input (1,1,1) give r = 1.204782 * 0.830 = 1, so red = 255.
            red = (int) (255 * Math.sqrt(r));
            green = (int) (255 * Math.sqrt(g));
            blue = (int) (255 * Math.sqrt(bl));
        }

        color = new RgbColor(red, green, blue);
    }

    private static double clamp01(final double v) {
        return v > 1.0 ? 1.0 : v;
    }
}
