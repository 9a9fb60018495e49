/*
 * Holds a tile's coding parameters and component data for the JPEG 2000 encoder, lays out its
 * precinct and code-block geometry, and turns a BufferedImage into packed pixels. prepare builds
 * the component levels from params. updatePrecinctInfo must run on a Subband before
 * assignCodeBlocks, which reads the sizes it stores to give each code block its precinct.
 * loadPixels picks a converter by image type: the colour ones write one int per pixel with red in
 * the low byte, green next, blue in bits 16 to 23 and alpha, where present, on top, while the grey
 * ones write one 0 to 255 sample per pixel.
 */
package com.fenrevia.image.jpeg2000.precinct;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.IndexColorModel;
import java.util.ArrayList;
import java.util.List;

/**
 * The one tile of an image being encoded: its SIZ, COD and QCD values and its component data
 */
public final class Tile {

    public CodingParameters params;
    public CodingStyle style;
    public QuantizationParams quant;
    public final List<ComponentTileData> components = new ArrayList<>();

    /**
     * Sets up the component data: one ResolutionLevel covering the tile for each component
     */
    public void prepare() {
        // All components share this one ComponentTileData, and each call appends another entry to
        // components.
        final ComponentTileData data = new ComponentTileData();
        for (int c = 0; c < params.numComponents; c++) {
            final ResolutionLevel level = new ResolutionLevel();
            // x0 and y0 stay 0, so for a 256x256 tile each level spans 0..256 in x and y.
            level.x1 = params.tileWidth;
            level.y1 = params.tileHeight;
            data.levels.add(level);
        }
        components.add(data);
    }

    /**
     * Splits a sub-band into code blocks of 2^cbw x 2^cbh, row by row, each assigned to the
     * precinct of the subband (resolution) it starts in
     */
    public static void assignCodeBlocks(final Subband subband, final CodeBlockGroup group, final int cbw, final int cbh) {
        // precinctInfo must already be set by updatePrecinctInfo, or this read gives null.
        final PrecinctInfo precincts = subband.precinctInfo;
        // Blocks start every 2^cbh rows and 2^cbw columns from the group's origin; cbw 6 gives x =
        // x0, x0+64, and so on.
        for (int y = group.y0; y < group.y1; y += 1 << cbh) {
            for (int x = group.x0; x < group.x1; x += 1 << cbw) {
                final CodeBlock block = new CodeBlock();
                block.x0 = x;
                block.y0 = y;
                // The last block of a row or column is cut at the group's end: a group 100 wide
                // with cbw 6 gives blocks 0..64 and 64..100.
                block.x1 = Math.min(x + (1 << cbw), group.x1);
                block.y1 = Math.min(y + (1 << cbh), group.y1);
                // Precincts are numbered row by row: with 32x32 precincts in the subband and 4
                // precincts wide, a block at x0+64, y0+32 gets 2 + 1*4 = 6. A width or height in
                // the subband of 0, as with ppx or ppy 0 above resolution 0, makes this division
                // throw.
                block.precinctIndex = (x - group.x0) / precincts.precinctWidthInSubband
                        + (y - group.y0) / precincts.precinctHeightInSubband * precincts.numPrecinctsWide;
                group.codeBlocks.add(block);
            }
        }
    }

    /**
     * Fills subband.precinctInfo for resolution r with precincts of 2^ppx x 2^ppy
     */
    public static void updatePrecinctInfo(final Subband subband, final int r, final int ppx, final int ppy) {
        final PrecinctInfo info = new PrecinctInfo();
        info.precinctWidth = 1 << ppx;
        info.precinctHeight = 1 << ppy;
        // An empty subband keeps both counts at 0, so numPrecincts is 0.
        if (subband.x1 > subband.x0 && subband.y1 > subband.y0) {
            // Counts the precinct columns the span touches on a grid anchored at 0: x0 10, x1 100
            // and width 32 give ceil(100/32) - 10/32 = 4 - 0 = 4.
            info.numPrecinctsWide = ceilDiv(subband.x1, info.precinctWidth) - subband.x0 / info.precinctWidth;
            info.numPrecinctsHigh = ceilDiv(subband.y1, info.precinctHeight) - subband.y0 / info.precinctHeight;
        }
        info.numPrecincts = info.numPrecinctsWide * info.numPrecinctsHigh;
        // Below resolution 0 a precinct covers half its size in each sub-band.
        info.precinctWidthInSubband = r == 0 ? info.precinctWidth : info.precinctWidth >> 1;
        info.precinctHeightInSubband = r == 0 ? info.precinctHeight : info.precinctHeight >> 1;
        subband.precinctInfo = info;
    }

    /**
     * Rounds up for a non-negative a and positive b: ceilDiv(100, 32) = 131/32 = 4.
     */
    private static int ceilDiv(final int a, final int b) {
        return (a + b - 1) / b;
    }

    /**
     * pix must hold at least one entry per pixel; any type not listed falls back to getRGB, one
     * call per pixel.
     */
    public static void loadPixels(BufferedImage image, final int[] pix) {
        switch (image.getType()) {
            case BufferedImage.TYPE_INT_RGB:
            case BufferedImage.TYPE_INT_ARGB:
                updateRGB(image, pix);
                break;

            case BufferedImage.TYPE_INT_BGR:
                updateBGR_INT(image, pix);
                break;

            case BufferedImage.TYPE_3BYTE_BGR:
                updateBGR(image, pix);
                break;

            case BufferedImage.TYPE_4BYTE_ABGR:
                updateABGR(image, pix);
                break;

            case BufferedImage.TYPE_BYTE_INDEXED:
                updateIndexed(image, pix);
                break;

            case BufferedImage.TYPE_BYTE_GRAY:
                updateGray(image, pix);
                break;

            case BufferedImage.TYPE_USHORT_GRAY:
                updateGray16(image, pix);
                break;

            default:
                updateCustom(image, pix);
        }
    }

    /**
     * One byte per pixel, masked to 0..255 so bytes above 127 don't turn negative.
     */
    private static void updateGray(BufferedImage image, int[] r) {
        final byte[] data = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        for (int i = 0; i < data.length; i++) {
            r[i] = data[i] & 255;
        }
    }

    private static void updateGray16(BufferedImage image, final int[] pix) {
        final short[] data = ((DataBufferUShort) image.getRaster().getDataBuffer()).getData();
        for (int i = 0; i < data.length; i++) {
            // Keeps the high byte of each 16-bit sample, so 0xABCD becomes 0xAB; the mask stops
            // sign extension before the shift.
            pix[i] = (data[i] & 0xffff) >> 8;
        }
    }

    private static void updateBGR(BufferedImage image, final int[] pix) {
        final byte[] data = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        int p = 0;
        // Bytes come as blue, green, red, three per pixel; there is no alpha, so the top byte is
        // 0.
        for (int i = 0; i < data.length; i += 3) {
            final int b = data[i] & 255;
            final int g = data[i + 1] & 255;
            final int r = data[i + 2] & 255;
            //TYPE_INT_BGR
            pix[p++] = b << 16 | g << 8 | r;
        }
    }

    private static void updateABGR(BufferedImage image, final int[] pix) {
        final byte[] data = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        int p = 0;
        // Bytes come as alpha, blue, green, red, four per pixel.
        for (int i = 0; i < data.length; i += 4) {
            final int a = data[i] & 255;
            final int b = data[i + 1] & 255;
            final int g = data[i + 2] & 255;
            final int r = data[i + 3] & 255;
            pix[p++] = a << 24 | b << 16 | g << 8 | r;
        }
    }

    private static void updateRGB(BufferedImage image, final int[] pix) {
        final int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        for (int i = 0; i < pixels.length; i++) {
            final int v = pixels[i];
            // Swaps red and blue into the TYPE_INT_BGR layout with alpha kept on top: 0xFF112233
            // becomes 0xFF332211.
            final int a = (v >> 24) & 0xff, r = (v >> 16) & 0xff, g = (v >> 8) & 0xff, b = (v) & 0xff;
            pix[i] = a << 24 | b << 16 | g << 8 | r;
        }
    }

    private static void updateBGR_INT(BufferedImage image, final int[] pix) {
        final int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        // TYPE_INT_BGR already has the output layout, so it is copied whole; pix.length entries
        // are read, so the buffer must hold at least that many.
        System.arraycopy(pixels, 0, pix, 0, pix.length);
    }

    private static void updateIndexed(BufferedImage image, final int[] pix) {
        // 256 entries cover every byte index; getRGBs fills one ARGB value per palette entry, and
        // any entries past a smaller palette stay 0.
        final int[] argb = new int[256];
        final IndexColorModel icm = (IndexColorModel) image.getColorModel();
        icm.getRGBs(argb);
        final byte[] temp = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        for (int i = 0; i < temp.length; i++) {
            final int v = argb[temp[i] & 0xff];
            final int a = (v >> 24) & 0xff, r = (v >> 16) & 0xff, g = (v >> 8) & 0xff, b = (v) & 0xff;
            pix[i] = a << 24 | b << 16 | g << 8 | r;
        }
    }

    private static void updateCustom(final BufferedImage image, final int[] pix) {
        // i keeps counting across rows, so pixels land row by row from the top left.
        for (int y = 0, i = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                final int v = image.getRGB(x, y);
                final int a = (v >> 24) & 0xff, r = (v >> 16) & 0xff, g = (v >> 8) & 0xff, b = (v) & 0xff;
                pix[i++] = a << 24 | b << 16 | g << 8 | r;
            }
        }
    }

}
