/*
 * Wraps a packed TYPE_BYTE_BINARY image of 1, 2 or 4 bits per pixel and writes samples directly
 * into its backing byte array, either one at a time through setPixel or as raw packed rows through
 * fillPixels. Depths 2 and 4 get evenly spaced grey palettes. Any other depth matches no case,
 * which leaves the image and the buffer null.
 */
package com.fenrevia.image.pixelio;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;

public final class PackedIndexedImage implements PixelImage {
    private final byte[] buffer;
    private BufferedImage image;
    private final int bitsPerSample;
    private final int stride;
    private final int sampleMask;

    public PackedIndexedImage(final int width, final int height, final int bitsPerSample) {
        switch (bitsPerSample) {
            case 1 -> {
                this.image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
            }
            case 2 -> {
                final byte[] palette = {0, (byte) 0x55, (byte) 0xAA, (byte) 0xFF};

                final IndexColorModel colours = new IndexColorModel(2, 4, palette, palette, palette);
                this.image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY, colours);
            }
            case 4 -> {
                final byte[] palette = {0, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88, (byte) 0x99, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD, (byte) 0xEE, (byte) 0xFF};

                final IndexColorModel colours = new IndexColorModel(4, 16, palette, palette, palette);
                this.image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY, colours);
            }
        }

        this.bitsPerSample = bitsPerSample;

        // Width times depth rounded up to a multiple of 8, so 10 at depth 1 gives 16. The result
        // is used as the row length in bits.
        this.stride = (((width * bitsPerSample + 7) >> 3) << 3);
        // Selects the low bitsPerSample bits of a value, so depth 2 gives 0b11.
        this.sampleMask = (1 << bitsPerSample) - 1;

        this.buffer = this.image != null ? ((DataBufferByte) this.image.getRaster().getDataBuffer()).getData() : null;
    }

    @Override
    public final void setPixel(final int x, final int y, final int value) {
        final int mask = value & this.sampleMask;

        final int index = y * this.stride + x * this.bitsPerSample;

        final int pos = index >> 3;
        final int r = index & 7;

        final int byteData = this.buffer[pos] & 0xff;
        // Samples are packed from the high bit down. For depth 2, width 10, x 5 and y 1, the index
        // is 24 + 10 = 34, which gives byte 4, offset 2 and bitPos 4.
        final int bitPos = 8 - r - this.bitsPerSample;

        // Keeps the other bits of the byte: for bitPos 4 at depth 2 the mask is 0xCF, so only bits
        // 5 and 4 are replaced.
        final int clearMask = ~(0xffffff00 | (this.sampleMask << bitPos));
        this.buffer[pos] = (byte) (((mask << bitPos) | (byteData & clearMask)));
    }

    @Override
    public final BufferedImage getImage() {
        return this.image;
    }

    @Override
    public final void fillPixels(final byte[] data) {
        System.arraycopy(data, 0, this.buffer, 0, data.length);
    }
}
