/*
 * Buffers five bytes per pixel, read as C, M, Y, K and then alpha. Every getImage call builds a
 * new TYPE_INT_ARGB image from them through ColourConverter. Data arrives only through fillPixels,
 * and setPixel ignores its input.
 */
package com.fenrevia.image.pixelio;

import com.fenrevia.image.jpeg2000.ColourConverter;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

public final class RgbaByteImage implements PixelImage {
    private final byte[] buffer;
    private final int width;
    private final int height;

    public RgbaByteImage(final int width, final int height) {
        this.width = width;
        this.height = height;

        // Five bytes per pixel, so a 2 by 3 image needs 30 bytes.
        this.buffer = new byte[width * height * 5];
    }

    @Override
    public final void setPixel(final int x, final int y, final int argb) {
        // not supported, data is supplied through fillPixels
    }

    @Override
    public final BufferedImage getImage() {
        final BufferedImage image = new BufferedImage(this.width, this.height, BufferedImage.TYPE_INT_ARGB);
        final int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();

        int pos = 0;
        final ColourConverter converter = new ColourConverter();

        final int size = this.width * this.height;
        for (int i = 0; i < size; i++) {
            final int c = this.buffer[pos++] & 0xFF;
            final int M = this.buffer[pos++] & 0xFF;
            final int Y = this.buffer[pos++] & 0xFF;
            final int K = this.buffer[pos++] & 0xFF;

            final int alpha = (this.buffer[pos++] & 0xFF) << 24;

            // The fifth byte becomes the alpha byte, ORed over the converted colour.
            final int rgb = converter.convert(c, M, Y, K) | alpha;

            pixels[i] = rgb;
        }

        return image;
    }

    @Override
    public final void fillPixels(final byte[] data) {
        // Data longer than width times height times five makes arraycopy throw
        // IndexOutOfBoundsException. Shorter data leaves the rest of the buffer as it was.
        System.arraycopy(data, 0, this.buffer, 0, data.length);
    }
}
