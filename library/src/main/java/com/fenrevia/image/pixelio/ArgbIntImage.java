/*
 * Holds a TYPE_INT_ARGB image and writes straight into its backing int array, so pixels set here
 * appear in the returned image without a copy. Rows are width ints long.
 */
package com.fenrevia.image.pixelio;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

public final class ArgbIntImage implements PixelImage {
    private final BufferedImage image;
    private final int[] pixels;
    private final int width;

    public ArgbIntImage(final int width, final int height) {
        this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        this.pixels = ((DataBufferInt) this.image.getRaster().getDataBuffer()).getData();
        this.width = width;
    }

    @Override
    public final void setPixel(final int x, final int y, final int argb) {
        this.pixels[y * this.width + x] = argb;
    }

    @Override
    public final BufferedImage getImage() {
        return this.image;
    }

    @Override
    public final void fillPixels(final byte[] data) {
        int pos = 0;

        final int size = data.length / 4;

        for (int i = 0; i < size; i++) {
            // Each group of four bytes is read as red, green, blue, alpha, so 10 20 30 80 gives
            // 0x80102030. Leftover bytes past a multiple of four are ignored.
            this.pixels[i] = (data[pos++] & 0xFF) << 16 | (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF) | (data[pos++] & 0xFF) << 24;
        }
    }
}
