/*
 * Holds a TYPE_USHORT_565_RGB image and writes pixels straight into its short array, either one at
 * a time or from big endian 16 bit data.
 */
package com.fenrevia.image.utility;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;

/**
 * Manages TiffImages that are in RGB565
 */
public class ToolRGB565 implements Tooler {

    private final int width;

    private final short[] pixels;
    private final BufferedImage image;

    public ToolRGB565(final int width, final int height) {

        image = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_565_RGB);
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
            // Red in bits 15-11, green in 10-5 and blue in 4-0 cover all 16 bits, so each value is
            // stored unchanged, with 0xFFFF staying 0xFFFF.
            pixels[i] = (short) ((value & 0xF800) | (value & 0x7E0) | (value & 0x1F));
        }
    }

    @Override
    public void setStrips(final int y, final byte[] data) {
        // Strip writes are not available for this format; data must come through setData.
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
