/*
 * Turns a BufferedImage into a flat byte array plus its width, height, component count and bits
 * per sample. getImageInfoWithBytes picks a branch by image type. The byte-backed types take the
 * raster's byte array as it is. The int, ushort-gray and indexed types are repacked by a private
 * helper into a new array. Each helper sets nComp and bps to match the layout it writes; unhandled
 * types keep the defaults and leave pBytes null.
 */
package com.fenrevia.image.utility;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.IndexColorModel;

/**
 * Class to help parsing the BufferedImage type.
 */
public class ImageInfo {

    /**
     * The defaults of 3 components and 24 bits stand for TYPE_INT_RGB, TYPE_3BYTE_BGR and
     * unmatched types; bps is 8 per component except for binary images.
     */
    private int iw, ih, nComp = 3, bps = 8 * nComp;
    private byte[] pBytes;

    public static ImageInfo getImageInfoWithBytes(final BufferedImage image) {
        final ImageInfo imageInfo = new ImageInfo();

        imageInfo.iw = image.getWidth();
        imageInfo.ih = image.getHeight();
        // The pixel count; each helper reads exactly this many elements from the start of the data
        // buffer and sizes its output from it.
        final int dim = imageInfo.iw * imageInfo.ih;

        switch (image.getType()) {
            case BufferedImage.TYPE_INT_RGB:
                setRGB(image, imageInfo, dim);
                break;

            case BufferedImage.TYPE_INT_ARGB:
                setARGB(image, imageInfo, dim);
                break;
            case BufferedImage.TYPE_INT_ARGB_PRE:
                setARGB(image, imageInfo, dim);
                break;

            case BufferedImage.TYPE_INT_BGR:
                setBGR(image, imageInfo, dim);
                break;

            case BufferedImage.TYPE_3BYTE_BGR:
                imageInfo.pBytes = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
                break;

            case BufferedImage.TYPE_4BYTE_ABGR_PRE:
            case BufferedImage.TYPE_4BYTE_ABGR:
                // Both premultiplied and plain ABGR byte rasters carry four bytes per pixel, so
                // only the component count changes.
                imageInfo.nComp = 4;
                imageInfo.bps = 8 * imageInfo.nComp;
                imageInfo.pBytes = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
                break;

            case BufferedImage.TYPE_BYTE_GRAY:
                imageInfo.nComp = 1;
                imageInfo.bps = 8 * imageInfo.nComp;
                imageInfo.pBytes = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
                break;

            case BufferedImage.TYPE_USHORT_GRAY:
                setGray(image, imageInfo, dim);
                break;

            case BufferedImage.TYPE_BYTE_BINARY:
                imageInfo.nComp = 1;
                // Here bps is 1 rather than 8 * nComp, and pBytes holds the raster's packed bytes,
                // not one byte per pixel.
                imageInfo.bps = 1;
                imageInfo.pBytes = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
                break;

            case BufferedImage.TYPE_BYTE_INDEXED:
                setIndexed(image, imageInfo, dim);
                break;
            default:
                break;
        }

        return imageInfo;
    }

    /**
     * Each int is written as four bytes, most significant first; for example 0x00332211 becomes
     * 00, 33, 22, 11.
     */
    private static void setBGR(final BufferedImage image, final ImageInfo imageInfo, final int dim) {
        imageInfo.nComp = 4;
        imageInfo.bps = 8 * imageInfo.nComp;
        int p = 0;
        final int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();

        imageInfo.pBytes = new byte[dim * 4];
        for (int i = 0; i < dim; i++) {
            final int pix = pixels[i];
            imageInfo.pBytes[p++] = (byte) ((pix >> 24) & 0xff);
            imageInfo.pBytes[p++] = (byte) ((pix >> 16) & 0xff);
            imageInfo.pBytes[p++] = (byte) ((pix >> 8) & 0xff);
            imageInfo.pBytes[p++] = (byte) (pix & 0xff);
        }
    }

    /**
     * Premultiplied and plain ARGB ints share this path, so premultiplied colour values are copied
     * unchanged.
     */
    private static void setARGB(final BufferedImage image, final ImageInfo imageInfo, final int dim) {
        imageInfo.nComp = 4;
        imageInfo.bps = 8 * imageInfo.nComp;
        int p = 0;
        final int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();

        imageInfo.pBytes = new byte[dim * 4];
        for (int i = 0; i < dim; i++) {
            final int pix = pixels[i];

            // alpha first, then colour channels in reverse order
            imageInfo.pBytes[p++] = (byte) ((pix >> 24) & 0xff);
            // The order is alpha, then bits 0–7, 8–15 and 16–23; for example 0x80FF4020 becomes
            // 80, 20, 40, FF.
            imageInfo.pBytes[p++] = (byte) (pix & 0xff);
            imageInfo.pBytes[p++] = (byte) ((pix >> 8) & 0xff);
            imageInfo.pBytes[p++] = (byte) ((pix >> 16) & 0xff);

        }
    }

    /**
     * The output is reduced to 8 bits per pixel, so bps stays 8 even though the source samples are
     * 16 bits.
     */
    private static void setGray(final BufferedImage image, final ImageInfo imageInfo, final int dim) {
        final short[] sPixels = ((DataBufferUShort) image.getRaster().getDataBuffer()).getData();
        imageInfo.nComp = 1;
        imageInfo.bps = 8 * imageInfo.nComp;

        imageInfo.pBytes = new byte[dim];
        int pix;
        int p = 0;

        for (int i = 0; i < dim; i++) {
            pix = sPixels[i] & 0xffff;
            // Only the high byte is kept; for example 0xABCD becomes 0xAB.
            imageInfo.pBytes[p++] = (byte) ((pix >> 8) & 0xff);
        }
    }

    private static void setIndexed(final BufferedImage image, final ImageInfo imageInfo, final int dim) {
        int pix;
        int p;
        // The table has 256 slots so that any unsigned byte index fits; slots beyond the palette
        // size stay 0.
        final int[] ar = new int[256];

        imageInfo.nComp = 4;
        imageInfo.bps = 8 * imageInfo.nComp;

        final IndexColorModel icm = (IndexColorModel) image.getColorModel();
        icm.getRGBs(ar);

        p = 0;
        imageInfo.pBytes = new byte[dim * 4];
        final byte[] temp = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();

        for (int i = 0; i < dim; i++) {
            // The byte is masked to 0–255 before lookup, so index 200 reads ar[200] rather than a
            // negative slot.
            pix = ar[temp[i] & 0xff];

            // alpha first, then colour channels in reverse order
            imageInfo.pBytes[p++] = (byte) ((pix >> 24) & 0xff);
            imageInfo.pBytes[p++] = (byte) (pix & 0xff);
            imageInfo.pBytes[p++] = (byte) ((pix >> 8) & 0xff);
            imageInfo.pBytes[p++] = (byte) ((pix >> 16) & 0xff);
        }
    }

    /**
     * nComp and bps are not set here; the field defaults of 3 and 24 already match the three bytes
     * written per pixel.
     */
    private static void setRGB(final BufferedImage image, final ImageInfo imageInfo, final int dim) {
        int p;
        final int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        p = 0;
        imageInfo.pBytes = new byte[dim * 3];
        for (int i = 0; i < dim; i++) {
            final int pix = pixels[i];
            // reverse colour order only
            imageInfo.pBytes[p++] = (byte) (pix & 0xff);
            imageInfo.pBytes[p++] = (byte) ((pix >> 8) & 0xff);
            imageInfo.pBytes[p++] = (byte) ((pix >> 16) & 0xff);

        }
    }

    @Override
    public String toString() {
        // pBytes is left out of the text, so printing stays short for large images.
        return "ImageInfo{" + "iw=" + iw + ", ih=" + ih + ", nComp=" + nComp + ", bps=" + bps + '}';
    }
}
