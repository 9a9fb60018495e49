/*
 * Wraps an indexed-colour BufferedImage built from a palette and exposes its raster bytes for
 * direct writes by pixel, whole buffer or row strip. Samples wider than 4 bits take one byte each,
 * while 1, 2, 3 or 4 bit samples are packed, with 3 widened to 4. set writes packed samples by bit
 * arithmetic, while get reads back through the raster.
 */
package com.fenrevia.image.utility;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;

import org.jpedal.utils.LogWriter;

public class ToolIndex implements Tooler {

    /**
     * Backing array of the image raster, so writes appear in the image without copying.
     */
    private final byte[] pixels;

    private final int bitsPerSample, rowStride, mask;
    private final BufferedImage image;

    private final int stripPixels;

    public ToolIndex(final int width, final int height, final int bitsPerSample, final byte[] reds, final byte[] greens, final byte[] blues) {

        final IndexColorModel colorModel = new IndexColorModel(bitsPerSample, 1 << bitsPerSample, reds, greens, blues);

        if (bitsPerSample > 4) {
            image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, colorModel);
        } else {
            image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY, colorModel);
        }

        // Storage bits per sample: anything above 4 becomes 8 and 3 becomes 4, since
        // TYPE_BYTE_BINARY packs only 1, 2 or 4 bits.
        this.bitsPerSample = bitsPerSample > 4 ? 8 : (bitsPerSample == 3 ? 4 : bitsPerSample);
        // bytes per row for 8 bit samples, bits per (byte padded) row for packed samples
        rowStride = this.bitsPerSample == 8 ? width : (width * this.bitsPerSample + 7) / 8 * 8;
        mask = (1 << bitsPerSample) - 1;
        pixels = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        // Bytes per row, used by setStrips as the row pitch; width 10 at 1 bit gives 2 bytes.
        stripPixels = (width * this.bitsPerSample + 7) / 8;
    }

    @Override
    public int get(final int x, final int y) {
        // Reading through the raster unpacks packed samples.
        return image.getRaster().getSample(x, y, 0);
    }

    @Override
    public void set(final int x, final int y, int value) {
        try {
            if (bitsPerSample == 8) {
                pixels[y * rowStride + x] = (byte) value;
            } else {
                value = value & mask;
                // Width 10 at 1 bit gives rowStride 16, so x 3, y 1 is bit 19: byte 2, bit offset
                // 3, and shift 4 places the sample inside that byte.
                final int bitPos = y * rowStride + x * bitsPerSample;
                final int byteIndex = bitPos >> 3;

                final int bitOffset = bitPos & 7;
                int current = pixels[byteIndex] & 0xff;

                int shift = 8 - bitOffset - bitsPerSample;
                if (shift >= 0) {
                    // keepMask keeps every bit of the byte except the sample's, and 0xffffff00
                    // clears bits above the byte.
                    final int keepMask = ~(0xffffff00 | mask << shift);
                    pixels[byteIndex] = (byte) ((value << shift) | (current & keepMask));
                } else {
                    // sample spans two bytes
                    current = current << 8 | pixels[byteIndex + 1] & 0xff;

                    shift = 16 - bitOffset - bitsPerSample;
                    final int keepMask = ~(0xffff0000 | mask << shift);
                    current = (value << shift) | (current & keepMask);
                    pixels[byteIndex] = (byte) (current >> 8);
                    pixels[byteIndex + 1] = (byte) (current & 0xff);
                }
            }

        } catch (final Exception e) {
            // Out-of-range coordinates are logged instead of thrown, so the caller carries on.
            LogWriter.error(e, e.getMessage());
        }
    }

    @Override
    public BufferedImage getBufferedImage() {
        return image;
    }

    @Override
    public void setData(final byte[] data) {
        // Copies data into the raster array from its start; data must not be longer than the
        // array.
        System.arraycopy(data, 0, pixels, 0, data.length);
    }

    @Override
    public void setStrips(final int y, final byte[] data) {
        // y is the row where the strip starts, and the data may cover several rows.
        System.arraycopy(data, 0, pixels, y * stripPixels, data.length);
    }
}
