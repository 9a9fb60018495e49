/*
 * Holds a TYPE_USHORT_555_RGB image and writes pixels straight into its short array, either one at
 * a time or from big endian 16 bit data.
 */
package com.fenrevia.image.utility;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;

/**
 * Manages TiffImages that are in RGB555
 */
public class ToolRGB555 implements Tooler {

    private final int width;

    private final short[] pixels;
    private final BufferedImage image;

    public ToolRGB555(final int width, final int height) {

        image = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_555_RGB);
        this.width = width;

        pixels = ((DataBufferUShort) image.getRaster().getDataBuffer()).getData();
    }

    @Override
    public int get(final int x, final int y) {
        // Masking with 0xffff returns the stored short as an unsigned value.
        return pixels[y * width + x] & 0xffff;
    }

    @Override
    public void set(final int x, final int y, final int value) {
        pixels[y * width + x] = (short) value;
    }

    @Override
    public BufferedImage getBufferedImage() {
        return image;
    }

    @Override
    public void setData(final byte[] data) {
        // data holds big endian 16 bit values
        int p = 0;

        // Two bytes per pixel; an odd trailing byte is ignored.
        final int count = data.length >> 1;

        for (int i = 0; i < count; i++) {
            final int value = (data[p++] & 0xff) << 8 | data[p++] & 0xff;
            // The masks keep red, green and blue in bits 14-10, 9-5 and 4-0 and drop the top bit,
            // so 0xFFFF is stored as 0x7FFF.
            pixels[i] = (short) ((value & 0x7C00) | (value & 0x3E0) | (value & 0x1F));
        }
    }

    @Override
    public void setStrips(final int y, final byte[] data) {
        // Strip writes are not available for this format; data must come through setData.
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
