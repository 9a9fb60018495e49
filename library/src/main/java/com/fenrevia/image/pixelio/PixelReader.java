/*
 * Reads pixels of a BufferedImage as ARGB ints, decoding common storage types straight from the
 * raster's backing array and falling back to getRGB for the others. The constructor picks the
 * backing array and a row stride once, based on the image type. getArgb then uses the same type to
 * choose the decoding, so the two switches must stay in step.
 */
package com.fenrevia.image.pixelio;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;

public final class PixelReader {
    private final BufferedImage image;
    private final int width;
    /**
     * Row length in array elements, not pixels: width for int and ushort types, and width times
     * components for byte types.
     */
    private int stride;

    private int[] ints;
    private byte[] bytes;
    private short[] shorts;

    private final int type;

    public PixelReader(final BufferedImage image) {
        this.image = image;
        this.width = image.getWidth();
        this.type = image.getType();

        switch (this.type) {
            case BufferedImage.TYPE_INT_RGB:
            case BufferedImage.TYPE_INT_ARGB:
            case BufferedImage.TYPE_INT_ARGB_PRE:
            case BufferedImage.TYPE_INT_BGR:
                this.ints = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
                this.stride = this.width;
                break;
            case BufferedImage.TYPE_BYTE_GRAY:
            case BufferedImage.TYPE_3BYTE_BGR:
            case BufferedImage.TYPE_4BYTE_ABGR:
            case BufferedImage.TYPE_4BYTE_ABGR_PRE:
                this.bytes = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
                // One byte per component with no row padding, so a 3BYTE_BGR image 10 wide has a
                // stride of 30.
                this.stride = this.width * image.getColorModel().getNumComponents();
                break;
            case BufferedImage.TYPE_USHORT_GRAY:
                this.stride = this.width;
                this.shorts = ((DataBufferUShort) image.getRaster().getDataBuffer()).getData();
                break;
            case BufferedImage.TYPE_BYTE_BINARY:
                this.bytes = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
                // Set for packed binary data, though getArgb still decodes TYPE_BYTE_BINARY
                // through getRGB.
                this.stride = (this.width + 7) / 8;
                break;
            case BufferedImage.TYPE_USHORT_555_RGB:
            case BufferedImage.TYPE_USHORT_565_RGB:
            case BufferedImage.TYPE_BYTE_INDEXED:
            case BufferedImage.TYPE_CUSTOM:
            default:
                break;
        }
    }

    public final int getArgb(final int x, final int y) {
        switch (this.type) {
            case BufferedImage.TYPE_INT_RGB: {
                final int pixel = this.ints[y * this.stride + x];
                // TYPE_INT_RGB leaves the top byte unused, so alpha is forced to opaque.
                return 0xff000000 | pixel;
            }
            case BufferedImage.TYPE_INT_ARGB:
            case BufferedImage.TYPE_INT_ARGB_PRE:
                // Premultiplied values are returned as stored, without dividing out alpha.
                return this.ints[y * this.stride + x];
            case BufferedImage.TYPE_INT_BGR: {
                final int pixel = this.ints[y * this.stride + x];
                // Swaps the red and blue bytes, so 0x00112233 becomes 0xFF332211.
                return 0xff000000 | (pixel & 0xff) << 16 | (pixel >> 8 & 0xff) << 8 | pixel >> 16 & 0xff;
            }
            case BufferedImage.TYPE_3BYTE_BGR: {
                // Three bytes per pixel in blue, green, red order, so x 2, y 1 at width 10 reads
                // bytes 36 to 38.
                final int offset = y * this.stride + x * 3;
                final int b = this.bytes[offset] & 0xff;
                final int g = this.bytes[offset + 1] & 0xff;
                final int r = this.bytes[offset + 2] & 0xff;
                return 0xff000000 | r << 16 | g << 8 | b;
            }
            case BufferedImage.TYPE_4BYTE_ABGR:
            case BufferedImage.TYPE_4BYTE_ABGR_PRE: {
                // Four bytes per pixel, stored alpha first and then blue, green, red.
                final int offset = y * this.stride + (x << 2);
                final int b = this.bytes[offset + 1] & 0xff;
                final int g = this.bytes[offset + 2] & 0xff;
                final int r = this.bytes[offset + 3] & 0xff;
                final int a = this.bytes[offset] & 0xff;

                return a << 24 | r << 16 | g << 8 | b;
            }
            case BufferedImage.TYPE_BYTE_GRAY: {
                final int pixel = this.bytes[y * this.stride + x] & 0xff;
                return 0xff000000 | pixel << 16 | pixel << 8 | pixel;
            }
            case BufferedImage.TYPE_USHORT_GRAY: {
                final int pixel = this.shorts[y * this.stride + x] & 0xffff;
                // Keeps only the high byte of the 16-bit grey, so 0xABCD becomes shade 0xAB.
                final int shade = pixel >> 8;
                return 0xff000000 | shade << 16 | shade << 8 | shade;
            }
            case BufferedImage.TYPE_BYTE_INDEXED:
            case BufferedImage.TYPE_BYTE_BINARY:
            case BufferedImage.TYPE_CUSTOM:
            case BufferedImage.TYPE_USHORT_555_RGB:
            case BufferedImage.TYPE_USHORT_565_RGB:
            default:
                // Other types, including those whose arrays were not captured, are converted by
                // BufferedImage.getRGB.
                return this.image.getRGB(x, y);
        }
    }
}
