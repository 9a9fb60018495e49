/*
 * Device RGB converter. setColor clamps integer or fractional channels into an RgbColor, and
 * toImage builds an image from raw bytes. toImage checks the data length: exactly one byte per
 * pixel is drawn as gray, and any other length as three-byte RGB, zero-padded when short. The
 * alpha constructor only raises numComponents to 4.
 */
package org.jpedal.color;

import com.fenrevia.image.heic.cabac.ArgumentParser;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import org.jpedal.utils.LogWriter;

/**
 * Colour(s) on the page in PDF format
 */
public final class RgbConverter extends ColorConverter {

    public RgbConverter() {
        initTag(1785221209);
    }

    public RgbConverter(final boolean hasAlpha) {

        initTag(1785221209);

        if (hasAlpha) {
            // Four components per pixel when alpha is present; the no-argument constructor keeps
            // the inherited count.
            numComponents = 4;
        }
    }

    @Override
    public final BufferedImage toImage(final byte[] data, final int w, final int h) {
        BufferedImage bufferedImage;
        // One byte per pixel is taken as gray: a 10x10 image with 100 bytes goes to
        // convertFromGray, and one with 300 bytes to convertFromRgb.
        if (w * h == data.length) {
            bufferedImage = convertFromGray(data, w, h);
        } else {
            LogWriter.writeLog("Converting data to sRGB " + data.length);

            bufferedImage = convertFromRgb(w, h, data);
        }
        return bufferedImage;
    }

    private static BufferedImage convertFromRgb(final int width, final int height, final byte[] data) {
        byte[] newData = data;
        final BufferedImage rawImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

        final int rgbLen = width * height * 3;
        // Short data is zero-padded to width*height*3; longer data is passed on as is.
        if (newData.length < rgbLen) { //pad out
            final byte[] b = new byte[rgbLen];
            System.arraycopy(newData, 0, b, 0, newData.length);

            newData = b;
        }

        rawImage.setData(ArgumentParser.createRgbRaster(newData, width, height));

        return rawImage;
    }

    private static BufferedImage convertFromGray(final byte[] data, final int width, final int height) {
        final DataBufferByte imgData = new DataBufferByte(data, data.length);
        final int[] offsets = {0};

        final BufferedImage rawImage = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);

        // Scanline stride
        final int scanlineStride = width;

        // One byte per pixel with stride width, which fits the exact width*height length toImage
        // has checked.
        final WritableRaster raster = Raster.createInterleavedRaster(imgData,
                width, height, scanlineStride, 1,
                offsets, null);

        rawImage.setData(raster);
        return rawImage;
    }

    @Override
    public final void setColor(int[] vals) {

        if (lookupTable() != null && !decoded) { //perform any lookup we have
            vals = lookup(vals);
        }

        // Each channel is clamped to 0..255, so 300 becomes 255 and -4 becomes 0.
        final int red = clampToByte(vals[0]);
        final int green = clampToByte(vals[1]);
        final int blue = clampToByte(vals[2]);

        color = new RgbColor(red, green, blue);
    }

    private static int clampToByte(final int v) {
        return v > 255 ? 255 : Math.max(v, 0);
    }

    @Override
    public final void setColor(float[] vals) {

        if (lookupTable() != null && !decoded) { //perform any lookup we have
            vals = lookup(vals);
        }

        // Fractions are clamped to 0..1, so 1.2 becomes 1 and -0.1 becomes 0.
        final float red = clampUnit(vals[0]);
        final float green = clampUnit(vals[1]);
        final float blue = clampUnit(vals[2]);

        color = new RgbColor(red, green, blue);
    }

    private static float clampUnit(final float v) {
        if (v > 1) {
            return 1;
        }
        return v < 0 ? 0 : v;
    }
}
