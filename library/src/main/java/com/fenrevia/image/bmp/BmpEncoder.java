/*
 * Writes a BufferedImage to a stream as a BMP file. write first normalises the image, then tries
 * to rebuild it as a 1-, 4- or 8-bit palette image when it has few enough colours, and may redraw
 * it into the subtype set in the options. It then writes the file and info headers, the 16-bit
 * channel masks or the palette when needed, and finally the pixel rows. The rows are written
 * bottom-up by the writeImage dispatcher, with one routine per raster type. Offsets and sizes in
 * the headers come from the bits per pixel and row size of that final image, so all of them must
 * be worked out before any byte is written. The options object is the only instance state; every
 * helper is static.
 */
package com.fenrevia.image.bmp;

import com.fenrevia.image.Encoder;
import com.fenrevia.image.JDeliImage;
import com.fenrevia.image.bmp.options.BmpEncoderOptions;
import com.fenrevia.image.encoder.options.EncoderOptions;
import com.fenrevia.image.png.data.BitWriter;
import com.fenrevia.image.util.ImageUtils;
import com.fenrevia.image.utility.BitReader;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 *
 * This is the encoder for BMP files to allow writing out of a BufferedImage to
 * bmp and control some aspects of the output file
 */
public class BmpEncoder extends JDeliImage implements Encoder {

    /**
     * Used unless a non-null options object is passed to the constructor.
     */
    private BmpEncoderOptions bmpEncoderOptions = new BmpEncoderOptions();

    /**
     * @param format Use an EncoderOptions object to control file creation
     */
    public BmpEncoder(final EncoderOptions format) {
        if (format != null) {
            // The cast throws ClassCastException if any other EncoderOptions subclass is passed.
            bmpEncoderOptions = (BmpEncoderOptions) format;
        }
    }

    /**
     * Default constructor, use this to encode a file using the default settings
     */
    public BmpEncoder() {
    }

    /**
     *
     * @return The EncoderOptions object being used by this instance of the
     * encoder
     */
    @Override
    public BmpEncoderOptions getEncoderOptions() {
        return this.bmpEncoderOptions;
    }

    /**
     * @param image is the input image to be written out
     * @param outputStream is the OutputStream where the image will be written
     * @throws IOException if writing to the OutputStream fails
     */
    @Override
    public void write(final BufferedImage image, final OutputStream outputStream) throws IOException {

        // Custom-type images are converted first because every pixel routine below reads the
        // raster's data buffer according to a known BufferedImage type.
        final BufferedImage subFixed = ImageUtils.fixSubBufferedImage(image.getType() == BufferedImage.TYPE_CUSTOM ? ImageUtils.convertImage(image) : image);

        final int iw = subFixed.getWidth();
        final int ih = subFixed.getHeight();
        BufferedImage imageToCompress = subFixed;

        // Gives null when the image has too many colours or a raster type it does not scan, and
        // the unindexed image is then kept.
        BufferedImage test = BmpEncoder.testIndexed(subFixed, iw, ih);
        if (test != null) {
            imageToCompress = test;
        }

        final int type;
        // A subtype of -1 means none was requested, so the type of the image being compressed is
        // used.
        if (bmpEncoderOptions.getOutputSubtype() != -1) {
            type = bmpEncoderOptions.getOutputSubtype();

            if (type != imageToCompress.getType()) {
                // The requested type is reached by drawing onto a new image of that type, which
                // converts the colours; its size is taken from the caller's image.
                test = new BufferedImage(image.getWidth(), image.getHeight(), type);
                test.getGraphics().drawImage(imageToCompress, 0, 0, null);
                imageToCompress = test;
            }
        } else {
            type = imageToCompress.getType();
        }
        // bps and rowSize must match the image that writeImage will actually receive, because the
        // headers promise exactly this layout.
        final int bps = BmpEncoder.getBPS(imageToCompress);
        // Rows are padded to a multiple of 4 bytes. For example, width 5 at 24 bits gives
        // (120+31)/32 = 4 words, so 16 bytes: 15 bytes of pixels and 1 pad byte.
        final int rowSize = ((iw * bps + 31) / 32) * 4;
        final int pixArrayLen = rowSize * ih;

        // 14-byte file header plus 40-byte info header; 16-bit images add four 4-byte channel
        // masks (30 = 14 + 16).
        int offset = 40 + (bps == 16 ? 30 : 14);
        int padding = 0, nCol = 1 << bps;
        if (type == BufferedImage.TYPE_BYTE_BINARY || type == BufferedImage.TYPE_BYTE_INDEXED
                || type == BufferedImage.TYPE_BYTE_GRAY) {
            // The palette size comes from the written image's colour model only when that model is
            // exactly IndexColorModel. Otherwise it is 2^bps, e.g. 256 for 8-bit gray. Each entry
            // takes 4 bytes.
            nCol = imageToCompress.getColorModel().getClass() == IndexColorModel.class ? ((IndexColorModel) imageToCompress.getColorModel()).getMapSize() : nCol;
            // Palette bytes sit between the headers and the pixels, so they are added to the pixel
            // data offset.
            padding = nCol * 4;
            offset += padding;
        }
        // 3 marks BITFIELDS compression, where the masks written below define the channels; 0
        // means uncompressed RGB.
        final int comp = type == BufferedImage.TYPE_USHORT_565_RGB || type == BufferedImage.TYPE_USHORT_555_RGB ? 3 : 0;
        putLe16(outputStream, 0x4d42); // ID 'BM'
        // The file size: headers, masks and palette (the pixel data's offset) plus the pixel data.
        putLe32(outputStream, pixArrayLen + offset);
        // Reserved field, then the pixel data offset and the 40-byte info header size.
        putLe32(outputStream, 0);
        putLe32(outputStream, offset);
        putLe32(outputStream, 40);
        putLe32(outputStream, iw);
        // A positive height tells readers the rows are stored bottom-up, which is the order every
        // encode routine uses.
        putLe32(outputStream, ih);
        // One colour plane, then bits per pixel, compression and the pixel array size.
        putLe16(outputStream, 1);
        putLe16(outputStream, bps);
        putLe32(outputStream, comp);
        putLe32(outputStream, pixArrayLen);
        // Horizontal and vertical resolution are left at 0.
        putLe32(outputStream, 0);
        putLe32(outputStream, 0);
        // Colours used and colours important are only set when a palette is written.
        putLe32(outputStream, padding > 0 ? nCol : 0);
        putLe32(outputStream, padding > 0 ? nCol : 0);
        // Four masks in red, green, blue, alpha order, matching how the two 16-bit raster types
        // split a pixel.
        if (bps == 16) {
            if (type == BufferedImage.TYPE_USHORT_565_RGB) {
                putLe32(outputStream, 0xf800);
                putLe32(outputStream, 0x7e0);
                putLe32(outputStream, 0x1f);
                putLe32(outputStream, 0xffffffff);
            } else { // TYPE_USHORT_555_RGB
                putLe32(outputStream, 0x7c00);
                putLe32(outputStream, 0x3e0);
                putLe32(outputStream, 0x1f);
                putLe32(outputStream, 0);
            }
        }
        // The palette is written after the headers and before the pixels, matching the offset
        // computed above.
        if (padding > 0) {
            BmpEncoder.addPadding(imageToCompress, outputStream);
        }
        BmpEncoder.writeImage(imageToCompress, outputStream, bps, rowSize);
    }

    /**
     * Builds a table of distinct ARGB values with a linear search and records each pixel's table
     * index in cpArr. It returns null as soon as a pixel is reached while 255 colours are already
     * in the table, even if that pixel's colour is among them.
     */
    private static BufferedImage testIndexed(final BufferedImage image, final int iw, final int ih) {
        int i, j, nComp = image.getColorModel().getNumComponents();
        int v, a = 255, b, g, r, cp = 0, count = 0, p = 0, dim = iw * ih;
        int[] pixInts, countMap = new int[256];
        byte[] pixBytes, cpArr = new byte[dim];

        switch (image.getType()) {
            case BufferedImage.TYPE_3BYTE_BGR:
            case BufferedImage.TYPE_4BYTE_ABGR:
            case BufferedImage.TYPE_4BYTE_ABGR_PRE:
                pixBytes = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();

                for (i = 0; i < dim; i++) {
                    // For 3-byte BGR, a stays 255, so every colour is recorded as opaque.
                    if (nComp == 4) {
                        a = pixBytes[p++] & 0xff;
                    }
                    b = pixBytes[p++] & 0xff;
                    g = pixBytes[p++] & 0xff;
                    r = pixBytes[p++] & 0xff;
                    // Bytes are stored as A,B,G,R (or B,G,R) and are repacked as 0xAARRGGBB, the
                    // layout getOptimizedImage splits into palette channels.
                    v = (a << 24) | (r << 16) | (g << 8) | b;
                    if (count < 255) {
                        final int ii = count;
                        int hasInd = -1;
                        for (j = 0; j < ii; j++) {
                            if (countMap[j] == v) {
                                hasInd = j;
                                break;
                            }
                        }
                        if (hasInd == -1) {
                            countMap[count] = v;
                            hasInd = count;
                            count++;
                        }
                        // The index is below 255 here, so it fits in a byte; getOptimizedImage
                        // writes it back out with only bps bits.
                        cpArr[cp++] = (byte) hasInd;
                    } else {
                        return null;
                    }
                }
                break;
            case BufferedImage.TYPE_INT_RGB:
            case BufferedImage.TYPE_INT_ARGB:
            case BufferedImage.TYPE_INT_BGR:
            case BufferedImage.TYPE_INT_ARGB_PRE:
                pixInts = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
                for (i = 0; i < dim; i++) {
                    v = pixInts[i];
                    if (image.getType() == BufferedImage.TYPE_INT_BGR) { // palette entries are RGB
                        // INT_BGR keeps red in the low byte, so red and blue are swapped to put
                        // every table entry in RGB order.
                        v = (v & 0xff) << 16 | v & 0xff00 | (v >> 16) & 0xff;
                    }
                    if (count < 255) {
                        int ii = count;
                        int hasInd = -1;
                        for (j = 0; j < ii; j++) {
                            if (countMap[j] == v) {
                                hasInd = j;
                                break;
                            }
                        }
                        if (hasInd == -1) {
                            countMap[count] = v;
                            hasInd = count;
                            count++;
                        }
                        cpArr[cp++] = (byte) hasInd;
                    } else {
                        return null;
                    }
                }
                break;
            // Other raster types are not scanned, so they are never converted to a palette.
            default:
                return null;
        }
        return getOptimizedImage(iw, ih, count, nComp, countMap, cpArr);
    }

    /**
     * Turns the colour table and per-pixel indices into a palette image. It packs the indices with
     * BitWriter, bps bits each, and each row ends on a byte boundary.
     */
    private static BufferedImage getOptimizedImage(final int iw, final int ih, final int nColors, final int nComp,
            final int[] countMap, final byte[] cpArr) {
        int i, v, x, y, xx, yy, cp;
        final int bps, paletteLen;
        final byte[] aa, rr, gg, bb;
        final int[] palette = new int[nColors];
        IndexColorModel cm;
        BufferedImage img;

        System.arraycopy(countMap, 0, palette, 0, nColors);

        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final BitWriter bw = new BitWriter(bos);

        // Chooses 1, 4 or 8 bits so the palette can hold nColors entries.
        bps = getAvailableBps(nColors);
        // Palette arrays hold 2^bps entries; any past nColors stay zero.
        paletteLen = 1 << bps;

        // Zero bits needed to finish a row on a byte. For example, width 5 at 4 bits is 20 bits,
        // so gap = 4 and each row takes 3 bytes; when the row is already byte-aligned gap is 8 and
        // nothing is added.
        final int gap = 8 - ((iw * bps) % 8);

        cp = 0;
        for (y = 0, yy = ih; y < yy; y++) {
            for (x = 0, xx = iw; x < xx; x++) {
                bw.write(cpArr[cp++], bps);
            }
            if (gap != 8) {
                bw.write(0, gap);
            }
        }
        bw.flush();

        aa = new byte[paletteLen];
        rr = new byte[paletteLen];
        gg = new byte[paletteLen];
        bb = new byte[paletteLen];

        for (i = 0; i < nColors; i++) {
            v = palette[i];
            aa[i] = (byte) ((v >> 24) & 0xff);
            rr[i] = (byte) ((v >> 16) & 0xff);
            gg[i] = (byte) ((v >> 8) & 0xff);
            bb[i] = (byte) (v & 0xff);
        }

        // Alpha is kept in the colour model only when the source had four components; otherwise
        // the palette is opaque.
        if (nComp == 4) { // add transparent index
            cm = new IndexColorModel(bps, paletteLen, rr, gg, bb, aa);
        } else {
            cm = new IndexColorModel(bps, paletteLen, rr, gg, bb);
        }
        // 1- and 4-bit palettes use the packed TYPE_BYTE_BINARY raster, and 8-bit uses
        // TYPE_BYTE_INDEXED.
        if (bps <= 4) {
            img = new BufferedImage(iw, ih, BufferedImage.TYPE_BYTE_BINARY, cm);
        } else {
            img = new BufferedImage(iw, ih, BufferedImage.TYPE_BYTE_INDEXED, cm);
        }

        final byte[] dd = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
        // Only dd.length bytes are copied, the size of the new raster's backing array.
        System.arraycopy(bos.toByteArray(), 0, dd, 0, dd.length);
        return img;
    }

    /**
     * 1 or 2 colours give 1 bit, up to 16 give 4 bits, and more give 8. A count of 0 falls through
     * to the default branch and gives 4.
     */
    private static int getAvailableBps(final int nColors) {
        switch (nColors) {
            case 1:
            case 2:
                return 1;
            default:
                if (nColors <= 16) {
                    return 4;
                }
                return 8;
        }
    }

    /**
     * Picks the row writer for the image's raster type. Types with no routine of their own are
     * redrawn as 3-byte BGR, which matches the 24 bits getBPS gives them by default.
     */
    private static void writeImage(final BufferedImage image, final OutputStream os, final int bps, final int rowSize) throws IOException {
        switch (image.getType()) {
            case BufferedImage.TYPE_BYTE_BINARY:
                encodeBinary(image, bps, os);
                break;
            case BufferedImage.TYPE_BYTE_INDEXED:
            case BufferedImage.TYPE_BYTE_GRAY:
                encodeGrayOrIndexed(image, os, rowSize);
                break;
            case BufferedImage.TYPE_4BYTE_ABGR:
            case BufferedImage.TYPE_4BYTE_ABGR_PRE:
                encodeBYTE_ABGR(image, os);
                break;
            case BufferedImage.TYPE_3BYTE_BGR:
                encodeBYTE_BGR(image, os, rowSize);
                break;
            case BufferedImage.TYPE_USHORT_555_RGB:
                encodeUSHORT_RGB555(image, os);
                break;
            case BufferedImage.TYPE_USHORT_565_RGB:
                encodeUSHORT_RGB565(image, os);
                break;
            case BufferedImage.TYPE_INT_RGB:
                encodeINT_RGB(image, os, rowSize);
                break;
            case BufferedImage.TYPE_INT_BGR:
                encodeINT_BGR(image, os, rowSize);
                break;
            case BufferedImage.TYPE_INT_ARGB:
            case BufferedImage.TYPE_INT_ARGB_PRE:
                encodeINT_ARGB(image, os);
                break;
            default:
                final BufferedImage converted = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
                converted.getGraphics().drawImage(image, 0, 0, null);
                encodeBYTE_BGR(converted, os, rowSize);
                break;
        }
    }

    /**
     * Writes the palette as 4-byte B,G,R,A entries. Indexed images use the entries from their
     * IndexColorModel; any other type gets a 256-step grey ramp with alpha 0xff.
     */
    private static void addPadding(final BufferedImage image, final OutputStream outputStream) throws IOException {
        byte[] r, g, b, a;
        int i, nCols;
        switch (image.getType()) {
            case BufferedImage.TYPE_BYTE_INDEXED:
            case BufferedImage.TYPE_BYTE_BINARY:
                final IndexColorModel icm = (IndexColorModel) image.getColorModel();
                nCols = icm.getMapSize();
                r = new byte[nCols];
                g = new byte[nCols];
                b = new byte[nCols];
                a = new byte[nCols];
                icm.getReds(r);
                icm.getGreens(g);
                icm.getBlues(b);
                icm.getAlphas(a);
                for (i = 0; i < nCols; i++) {
                    outputStream.write(new byte[]{b[i], g[i], r[i], a[i]});
                }
                break;
            case BufferedImage.TYPE_BYTE_GRAY:
                for (i = 0; i < 256; i++) {
                    final byte v = (byte) i;
                    outputStream.write(new byte[]{v, v, v, -1});
                }
                break;
            default:
                // grayscale palette
                for (i = 0; i < 256; i++) {
                    outputStream.write(new byte[]{(byte) i, (byte) i, (byte) i, -1});
                }
                break;
        }
    }

    /**
     * Copies packed 1-, 2- or 4-bit pixels bottom-up, re-padding each row from the source's
     * byte-aligned length to the BMP's 4-byte length. For example, width 5 at 4 bits: buf8 = 3
     * source bytes, rowSize8 = 32 bits, so iwx = 12 zero bits are added.
     */
    private static void encodeBinary(BufferedImage image, int bps, OutputStream os) {
        final byte[] pix = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        final int iw = image.getWidth(), ih = image.getHeight();
        final int rowSize8 = ((iw * bps + 31) / 32) * 4 * 8;
        final int iwx = rowSize8 - iw * bps; // get balance
        final BitReader br = new BitReader(pix);
        final BitWriter bw = new BitWriter(os);
        final int buf8 = (iw * bps + 7) / 8;
        for (int y = ih - 1; y >= 0; y--) {
            // The reader is given the byte offset of source row y, buf8*y, before that row is
            // read.
            br.moovBoundary(buf8 * y);
            for (int x = 0; x < iw; x++) {
                bw.write(br.readBits(bps), bps);
            }
            for (int i = 0; i < iwx; i++) {
                bw.write(0, 1);
            }
        }
        // Flushes bits still held by the writer so the last row's final byte reaches the stream.
        bw.flush();
    }

    private static void encodeGrayOrIndexed(BufferedImage image, OutputStream os, int rowSize) throws IOException {
        final byte[] pix = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        // One byte per pixel, so the padding is the row size minus the width.
        int x, xx, i, y, p, balance = rowSize - image.getWidth();
        for (y = image.getHeight() - 1; y >= 0; y--) {
            // The source offset y*width assumes the raster rows have no padding of their own.
            p = y * image.getWidth();
            for (x = 0, xx = image.getWidth(); x < xx; x++) {
                os.write(pix[p++] & 0xff);
            }
            for (i = 0; i < balance; i++) {
                os.write(0);
            }
        }
    }

    /**
     * TYPE_3BYTE_BGR bytes are already in BMP's B,G,R order, so they are copied as they are, with
     * pad bytes added to each row.
     */
    private static void encodeBYTE_BGR(BufferedImage image, OutputStream os, int rowSize) throws IOException {
        final byte[] pix = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        // For example, width 5 gives 15 pixel bytes against a 16-byte row, so pad = 1.
        int x, xx, i, y, p, pad = rowSize > (image.getWidth() * 3) ? rowSize - (image.getWidth() * 3) : 0;
        for (y = image.getHeight() - 1; y >= 0; y--) {
            p = y * image.getWidth() * 3;
            for (x = 0, xx = image.getWidth(); x < xx; x++) {
                os.write(pix[p++] & 0xff);
                os.write(pix[p++] & 0xff);
                os.write(pix[p++] & 0xff);
            }
            for (i = 0; i < pad; i++) {
                os.write(0);
            }
        }
    }

    /**
     * Source bytes are A,B,G,R; they are written as B,G,R,A. Rows of 4-byte pixels are always
     * multiples of 4, so no padding is added.
     */
    private static void encodeBYTE_ABGR(BufferedImage image, OutputStream os) throws IOException {
        final byte[] pix = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        int x, iw = image.getWidth(), y, p, ih = image.getHeight();
        for (y = ih - 1; y >= 0; y--) {
            p = y * iw * 4;
            for (x = 0; x < iw; x++) {
                os.write(pix[p + 1] & 0xff);
                os.write(pix[p + 2] & 0xff);
                os.write(pix[p + 3] & 0xff);
                os.write(pix[p] & 0xff); // alpha
                p += 4;
            }
        }
    }

    /**
     * INT_BGR puts blue in bits 16-23, so that byte is written first to produce B,G,R on disk.
     */
    private static void encodeINT_BGR(BufferedImage image, OutputStream os, int rowSize) throws IOException {
        final int[] pix = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        int x, xx, i, y, p, t, pad = rowSize > (image.getWidth() * 3) ? rowSize - (image.getWidth() * 3) : 0;
        for (y = image.getHeight() - 1; y >= 0; y--) {
            p = y * image.getWidth();
            for (x = 0, xx = image.getWidth(); x < xx; x++) {
                t = pix[p++];
                os.write((t >> 16) & 0xff);
                os.write((t >> 8) & 0xff);
                os.write(t & 0xff);
            }
            for (i = 0; i < pad; i++) {
                os.write(0);
            }
        }
    }

    /**
     * INT_RGB keeps blue in the low byte, so the low byte is written first to produce B,G,R.
     */
    private static void encodeINT_RGB(BufferedImage image, OutputStream os, int rowSize) throws IOException {
        final int[] pix = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        int x, xx, i, y, p, t, pad = rowSize > (image.getWidth() * 3) ? rowSize - (image.getWidth() * 3) : 0;
        for (y = image.getHeight() - 1; y >= 0; y--) {
            p = y * image.getWidth();
            for (x = 0, xx = image.getWidth(); x < xx; x++) {
                t = pix[p++];
                os.write(t & 0xff);
                os.write((t >> 8) & 0xff);
                os.write((t >> 16) & 0xff);
            }
            for (i = 0; i < pad; i++) {
                os.write(0);
            }
        }
    }

    /**
     * Each 16-bit pixel is written low byte first.
     */
    private static void encodeUSHORT_RGB555(BufferedImage image, OutputStream os) throws IOException {
        BufferedImage img = image;
        final short[] pixels = ((DataBufferUShort) img.getRaster().getDataBuffer()).getData();
        final int iw = img.getWidth(), ih = img.getHeight();
        for (int y = ih - 1; y >= 0; y--) {
            int pix;
            int p = y * iw;
            for (int x = 0; x < iw; x++) {
                pix = pixels[p];
                byte[] pixel = new byte[2];
                pixel[0] = (byte) pix;
                pixel[1] = (byte) (pix >> 8);
                os.write(pixel, 0, 2);
                p++;
            }
            // Two-byte pixels leave an odd-width row 2 bytes short of a 4-byte boundary. For
            // example, width 3 is 6 bytes plus 2 zeros, which matches rowSize 8.
            if (iw % 2 != 0) { // rows end on 4 bytes
                os.write(0);
                os.write(0);
            }
        }
    }

    /**
     * Same layout as the 555 routine; only the masks in the header differ.
     */
    private static void encodeUSHORT_RGB565(BufferedImage image, OutputStream os) throws IOException {
        BufferedImage img = image;
        final short[] pixels = ((DataBufferUShort) img.getRaster().getDataBuffer()).getData();
        final int iw = img.getWidth(), ih = img.getHeight();
        for (int y = ih - 1; y >= 0; y--) {
            int pix;
            int p = y * iw;
            for (int x = 0; x < iw; x++) {
                pix = pixels[p];
                byte[] pixel = new byte[2];
                pixel[0] = (byte) pix;
                pixel[1] = (byte) (pix >> 8);
                os.write(pixel, 0, 2);
                p++;
            }
            if (iw % 2 != 0) { // rows end on 4 bytes
                os.write(0);
                os.write(0);
            }
        }
    }

    /**
     * Writes B,G,R,A, low byte first, from each 0xAARRGGBB int; 4-byte pixels need no row padding.
     */
    private static void encodeINT_ARGB(BufferedImage image, OutputStream os) throws IOException {
        int x, xx;
        int y;
        int p;
        int t;
        final int[] pix = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        for (y = image.getHeight() - 1; y >= 0; y--) {
            p = y * image.getWidth();
            for (x = 0, xx = image.getWidth(); x < xx; x++) {
                t = pix[p++];
                os.write(t & 0xff);
                os.write((t >> 8) & 0xff);
                os.write((t >> 16) & 0xff);
                os.write((t >> 24) & 0xff);
            }
        }
    }

    /**
     * Writes the low byte first, so 0x4d42 goes out as 0x42 then 0x4d.
     */
    private static void putLe16(final OutputStream os, final int v) throws IOException { // Little endian or  little-endian
        os.write(v & 0xff); // order in which bytes of a word are stored in memory
        os.write((v >> 8) & 0xff);
    }

    /**
     * Writes the least significant byte first, as every multi-byte BMP header field requires.
     */
    private static void putLe32(final OutputStream os, final int v) throws IOException { // Little endian or  little-endian 
        os.write(v & 0xff); // order in which bytes of a word are stored in memory
        os.write((v >> 8) & 0xff);
        os.write((v >> 16) & 0xff);
        os.write((v >> 24) & 0xff);
    }

    /**
     * Bits per pixel written to the header and used for the row size. TYPE_BYTE_BINARY takes its
     * depth from the colour model (1, 2 or 4), and every type not listed counts as 24 because
     * writeImage converts it to 3-byte BGR.
     */
    private static int getBPS(final BufferedImage image) {
        final int i;
        switch (image.getType()) {
            case BufferedImage.TYPE_4BYTE_ABGR:
            case BufferedImage.TYPE_INT_ARGB:
            case BufferedImage.TYPE_4BYTE_ABGR_PRE:
            case BufferedImage.TYPE_INT_ARGB_PRE:
                i = 32;
                break;
            case BufferedImage.TYPE_BYTE_BINARY:
                i = image.getColorModel().getPixelSize();
                break;
            case BufferedImage.TYPE_BYTE_INDEXED:
            case BufferedImage.TYPE_BYTE_GRAY:
                i = 8;
                break;
            case BufferedImage.TYPE_USHORT_565_RGB:
            case BufferedImage.TYPE_USHORT_555_RGB:
                i = 16;
                break;
            default:
                i = 24;
                break;
        }
        return i;
    }

}
