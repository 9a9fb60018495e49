/*
 * Collects four-byte CMYK samples in a TYPE_INT_RGB image and converts them in place to RGB
 * through ColourConverter the first time getImage is called. The converted flag records that the
 * pixel array now holds RGB. fillPixels clears it, so new data is converted again.
 */
package com.fenrevia.image.pixelio;

import com.fenrevia.image.jpeg2000.ColourConverter;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

public final class RgbIntImage implements PixelImage {
    private final BufferedImage image;
    private final int[] pixels;
    private final int width;
    private boolean converted;

    public RgbIntImage(final int width, final int height) {
        this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        this.pixels = ((DataBufferInt) this.image.getRaster().getDataBuffer()).getData();
        this.width = width;
    }

    @Override
    public final void setPixel(final int x, final int y, final int argb) {
        this.pixels[y * this.width + x] = argb;
    }

    @Override
    public final BufferedImage getImage() {
        if (this.converted) {
            return this.image;
        }

        final ColourConverter converter = new ColourConverter();

        for (int i = 0; i < pixels.length; i++) {
            final int rgb = this.pixels[i];

            // The packed int is unpacked with C in the top byte down to K in the low byte, the
            // order fillPixels packs them.
            final int c = rgb >>> 24;
            final int M = rgb >> 16 & 0xFF;
            final int Y = rgb >> 8 & 0xFF;
            final int K = rgb & 0xFF;

            this.pixels[i] = converter.convert(c, M, Y, K);
        }

        this.converted = true;

        return this.image;
    }

    @Override
    public final void fillPixels(final byte[] data) {
        int pos = 0;
        this.converted = false;

        final int size = data.length / 4;

        for (int i = 0; i < size; i++) {
            // Bytes 10 20 30 40 pack to 0x10203040, so the first byte lands in the top byte.
            this.pixels[i] = (data[pos++] & 0xFF) << 24 | (data[pos++] & 0xFF) << 16 | (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF);
        }
    }
}
