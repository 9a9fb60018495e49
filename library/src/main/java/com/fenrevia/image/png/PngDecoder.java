/*
 * Decodes PNG bytes, or a file read fully into memory, into a BufferedImage through a fixed
 * pipeline. Chunk parsing fills an Info holder and joins the IDAT payloads, which are inflated,
 * split into scanlines with their filter bytes, unfiltered in place, scattered from the seven
 * Adam7 passes into full rows when interlaced, and finally copied into a raster chosen by colour
 * type. Each read builds its own Info, which carries header values, palette, transparency, filter
 * bytes and pass boundaries between the stages. Every stage depends on fields set by the one
 * before it, so the order in read must be kept.
 */
package com.fenrevia.image.png;

import com.fenrevia.image.Decoder;
import com.fenrevia.image.utility.BitReader;
import com.fenrevia.image.utility.DataByteBig;
import com.fenrevia.image.utility.DataReader;
import com.fenrevia.image.tiff.Deflate;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Decodes Portable Network Graphics (PNG) images.
 */
public class PngDecoder implements Decoder {

    /**
     * The first eight bytes of the input must equal this table byte for byte, or decoding stops
     * with an IOException.
     */
    private static final byte[] SIGNATURE = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};

    /**
     * Chunk types are compared as the big-endian 32-bit value of the four type bytes that getU32
     * returns.
     */
    private static final int IHDR = 1229472850;
    private static final int PLTE = 1347179589;
    private static final int IDAT = 1229209940;
    private static final int IEND = 1229278788;

    private static final int tRNS = 1951551059;
    private static final int cHRM = 1665684045;
    private static final int gAMA = 1732332865;
    private static final int iCCP = 1766015824;
    private static final int sBIT = 1933723988;
    private static final int sRGB = 1934772034;
    private static final int tEXt = 1950701684;
    private static final int iTXt = 1767135348;
    private static final int zTXt = 2052348020;
    private static final int bKGD = 1649100612;
    private static final int hIST = 1749635924;
    private static final int pHYs = 1883789683;
    private static final int sPLT = 1934642260;
    private static final int tIME = 1950960965;

    /**
     * Colour type codes from the IHDR header; they select which image builder getImageFromList
     * calls.
     */
    private static final int COLORTYPE_GRAY = 0;
    private static final int COLORTYPE_RGB = 2;
    private static final int COLORTYPE_PALETTE = 3;
    private static final int COLORTYPE_GRAYALPHA = 4;
    private static final int COLORTYPE_RGBALPHA = 6;

    /**
     * Low-bit masks that fillBits indexes by bit offset to pick which low bits of the target byte
     * are kept.
     */
    private static final int[] LEFTVALUES = {1, 3, 7, 15, 31, 63, 127, 255};

    private static final boolean debug = false;

    @Override
    public BufferedImage read(final File file) throws Exception {
        return read(Files.readAllBytes(file.toPath()));
    }

    @Override
    public BufferedImage read(byte[] pngData) throws Exception {
        // Unfiltering must come before de-interlacing, because each pass is filtered as its own
        // small image whose rows are only adjacent within that pass.
        final Info info = new Info();
        final byte[] imageData = getUncompressedPngData(info, pngData);
        List<byte[]> scanData = getScanList(imageData, info);
        filterScans(scanData, info);
        if (info.interlace == 1) {
            scanData = fillInterlaced(scanData, info);
        }
        return getImageFromList(scanData, info);
    }

    /**
     * To remove PNG header and decompressing the image, then returning the image data.
     */
    private static byte[] getUncompressedPngData(final Info info, final byte[] pngData) throws Exception {

        // Chunk fields are read big-endian through this reader.
        final DataReader reader = new DataByteBig(pngData);

        final byte[] signature = new byte[8];
        reader.read(signature);

        for (int i = 0; i < 8; i++) {
            if (SIGNATURE[i] != signature[i]) {
                throw new IOException("Not a valid PNG File");
            }
        }

        final ByteArrayOutputStream imageStream = new ByteArrayOutputStream();

        // Chunks are read until the input runs out, not until IEND, so trailing chunks are still
        // parsed.
        while (reader.getPosition() < reader.getLength()) {
            final int length = reader.getU32();
            final int chunkType = reader.getU32();

            // Rejects negative lengths, which can come from a value at or above 2^31, and lengths
            // longer than the bytes left, before the array is allocated.
            if (length < 0 || length > reader.getLength() - reader.getPosition()) {
                throw new IOException("Invalid PNG chunk length");
            }

            final byte[] data = new byte[length];
            reader.read(data);

            //skip chunk CRC
            reader.getU32();

            switch (chunkType) {
                case IHDR:
                    if (data.length < 13) {
                        throw new IOException("Invalid PNG header");
                    }
                    info.width = (data[0] & 0xFF) << 24 | (data[1] & 0xFF) << 16 | (data[2] & 0xFF) << 8 | data[3] & 0xFF;
                    info.height = (data[4] & 0xFF) << 24 | (data[5] & 0xFF) << 16 | (data[6] & 0xFF) << 8 | data[7] & 0xFF;
                    info.bps = data[8] & 0xFF;
                    info.colorType = data[9] & 0xFF;
                    info.compression = data[10] & 0xFF;
                    info.filter = data[11] & 0xFF;
                    info.interlace = data[12] & 0xFF;
                    // The bound keeps a full row's bit count below Integer.MAX_VALUE even at four
                    // components, so later int arithmetic on scanline sizes cannot overflow.
                    if (info.width <= 0 || info.height <= 0 || (long) info.width * info.bps * 4 + 7 > Integer.MAX_VALUE) {
                        throw new IOException("Invalid PNG dimensions");
                    }
                    break;

                case PLTE:
                    // Each palette entry takes three bytes; a trailing partial entry is dropped by
                    // the integer division.
                    info.rr = new byte[data.length / 3];
                    info.gg = new byte[data.length / 3];
                    info.bb = new byte[data.length / 3];
                    int counter = 0;
                    for (int z = 0; z < info.rr.length; z++) {
                        info.rr[z] = data[counter++];
                        info.gg[z] = data[counter++];
                        info.bb[z] = data[counter++];
                    }
                    break;

                case IEND:
                    //end of file, but still scanning for more meta-data
                    break;

                case IDAT:
                    // IDAT payloads are joined in file order, because they form one continuous
                    // compressed stream.
                    imageStream.write(data);
                    break;

                case tRNS:
                    // Kept for getPaletteImage, where its bytes become alpha values for palette
                    // entries.
                    info.trnsData = data.clone();
                    break;

                default:
                    break;
            }
        }

        imageStream.close();

        // Inflation runs only after all chunks are read, since the stream may span many IDAT
        // chunks.
        final byte[] decoded = Deflate.decompress(imageStream.toByteArray());

        final long rows = info.interlace == 0 ? info.height : info.height >> 1;
        if (rows * (info.getScaneLineLength() + 1L) > decoded.length) {
            throw new IOException("Insufficient PNG image data");
        }

        return decoded;
    }

    /**
     * Splits decodedImage data into scanlines for easier access.
     */
    private static List<byte[]> getScanList(final byte[] decodedImage, final Info info) {
        // Each decoded row starts with one filter-type byte followed by the packed pixel bytes;
        // the filter bytes are moved into info.filters and the pixel bytes become one list entry
        // per row.
        final List<byte[]> scanData = new ArrayList<>();

        final int scaneLineLength = info.getScaneLineLength();

        int imagePos = 0;

        if (info.interlace == 0) {

            info.filters = new byte[info.height];

            for (int y = 0; y < info.height; y++) {
                final byte[] line = new byte[scaneLineLength];

                info.filters[y] = decodedImage[imagePos++];
                System.arraycopy(decodedImage, imagePos, line, 0, scaneLineLength);

                imagePos += scaneLineLength;

                scanData.add(line);
            }

        } else {

            // Adam7 counts per pass are built from whole eight-pixel blocks times w2 or h2, plus a
            // partial count from the remainder. For width 10 (remX 2) the column counts for passes
            // 0 to 6 are 2, 1, 3, 2, 5, 5 and 10.
            int remX = info.width % 8, remY = info.height % 8;

            //extra columns and rows each pass gets from the width and height remainders
            final int[] extraX = new int[7];
            final int[] extraY = new int[7];

            if (remX != 0) {
                extraX[0] = 1;
                extraX[1] = (remX + 3) >> 3;
                extraX[2] = (remX + 3) >> 2;
                extraX[3] = (remX + 1) >> 2;
                extraX[4] = (remX + 1) >> 1;
                extraX[5] = remX >> 1;
                extraX[6] = remX;
            }

            if (remY !=0) {
                extraY[0] = 1;
                extraY[1] = 1;
                extraY[2] = (remY + 3) >> 3;
                extraY[3] = (remY + 3) >> 2;
                extraY[4] = (remY + 1) >> 2;
                extraY[5] = (remY + 1) >> 1;
                extraY[6] = remY >> 1;
            }

            // Palette pixels hold one index each, so they count as a single component.
            final int numComp = info.colorType == COLORTYPE_PALETTE ? 1 : info.getNComp();


            final int[] w2 = {1, 1, 2, 2, 4, 4, 8};
            final int[] h2 = {1, 1, 1, 2, 2, 4, 4};

            final ByteArrayOutputStream filterOut = new ByteArrayOutputStream();
            info.passStarts = new java.util.BitSet();

            // Each pass is laid out as scans rows of diff bytes, every row preceded by its own
            // filter byte, all packed back to back in the decoded data.
            for (int i = 0; i < 7; i++) {
                final int scans = (info.height >> 3) * h2[i] + extraY[i];
                final int bits = info.bps * ((info.width >> 3) * w2[i] + extraX[i]) * numComp;
                final int diff = (bits + 7) >> 3;
                // Skipping here also leaves no filter bytes to consume, keeping imagePos aligned
                // with the next pass.
                if (diff == 0) {
                    continue; // a pass with no columns has no scans
                }

                // Records the index of the pass's first row, so filterScans knows that row has no
                // row above it.
                info.passStarts.set(scanData.size());
                for (int c = 0; c < scans; c++) {
                    filterOut.write(decodedImage[imagePos++]); // filter type of this scan
                    final byte[] part = new byte[diff];
                    System.arraycopy(decodedImage, imagePos, part, 0, diff);

                    imagePos += diff;

                    scanData.add(part);
                }
            }
            info.filters = filterOut.toByteArray();
        }

        return scanData;
    }

    /**
     * Recalculates the pixel values based on the filter used.
     */
    private static void filterScans(final List<byte[]> scanData, final Info info) {

        //palette and sub-byte data are filtered by whole bytes, one byte per pixel step
        {
            int filterIndex = 0;
            // Bytes per pixel step: below 8 bits the step is one byte, as it is for palette data;
            // otherwise one byte per component, doubled below for 16-bit samples.
            final int comps = info.colorType == COLORTYPE_PALETTE || info.bps < 8 ? 1 : info.getNComp();

            if (info.bps == 16) {

                byte[] before = null;

                for (final byte[] line : scanData) {

                    // At the start of a new interlace pass the row above is cleared, so Up,
                    // Average and Paeth treat it as zeros.
                    if (info.passStarts != null && info.passStarts.get(filterIndex)) {
                        before = null;
                    }
                    final byte filter = info.filters[filterIndex++];

                    if (filter != 0)
                        filterBytes(filter, line, before, line.length / (comps * 2), comps * 2);

                    // The copy is taken after unfiltering, so the next row is predicted from
                    // reconstructed bytes.
                    before = line.clone();

                }
            } else {

                final int size = scanData.size();
                for (int y = 0; y < size; y++) {

                    final byte filter = info.filters[y];
                    final byte[] line = scanData.get(y);
                    // Rows are unfiltered in order and in place, so the previous list entry
                    // already holds reconstructed bytes when it serves as the row above.
                    final byte[] before = y == 0 || info.passStarts != null && info.passStarts.get(y) ? null : scanData.get(y - 1);

                    if (filter != 0)
                        filterBytes(filter, line, before, line.length / comps, comps);
                }
            }
        }
    }

    /**
     * Unpacks the interlaced scans into a single list.
     */
    private static List<byte[]> fillInterlaced(final List<byte[]> scanData, final Info info) {
        // The output rows start zeroed, so each pixel slot is written exactly once by its pass.
        final List<byte[]> interlacedData = new ArrayList<>();
        for (int y = 0; y < info.height; y++)
            interlacedData.add(new byte[info.getScaneLineLength()]);

        int pos = 0;

        final int numComp = info.colorType == COLORTYPE_PALETTE ? 1 : info.getNComp();

        int remX = info.width % 8, remY = info.height % 8;

        //extra columns and rows each pass gets from the width and height remainders
        final int[] extraX = new int[7];
        final int[] extraY = new int[7];

        if (remX != 0) {
            extraX[0] = 1;
            extraX[1] = (remX + 3) >> 3;
            extraX[2] = (remX + 3) >> 2;
            extraX[3] = (remX + 1) >> 2;
            extraX[4] = (remX + 1) >> 1;
            extraX[5] = remX >> 1;
            extraX[6] = remX;
        }

        if (remY !=0) {
            extraY[0] = 1;
            extraY[1] = 1;
            extraY[2] = (remY + 3) >> 3;
            extraY[3] = (remY + 3) >> 2;
            extraY[4] = (remY + 1) >> 2;
            extraY[5] = (remY + 1) >> 1;
            extraY[6] = remY >> 1;
        }


        final int[] w2 = {1, 1, 2, 2, 4, 4, 8};
        final int[] h2 = {1, 1, 1, 2, 2, 4, 4};

        // Start column, start row and column and row strides of each Adam7 pass in full-image
        // coordinates.
        final int[] offsetX = {0, 4, 0, 2, 0, 1, 0};
        final int[] offsetY = {0, 0, 4, 0, 2, 0, 1};
        final int[] jumpX = {8, 8, 4, 4, 2, 2, 1};
        final int[] jumpY = {8, 8, 8, 4, 4, 2, 2};

        // Holds one whole pixel when samples are 8 or 16 bits wide; for sub-byte depths it is
        // unused and BitReader extracts each pixel instead.
        final byte[] swap = new byte[(info.bps * numComp) / 8];

        final int bitsPerPixel = info.bps * numComp;

        for (int pass = 0; pass < 7; pass++) {
            final int scans = (info.height >> 3) * h2[pass] + extraY[pass];
            final int pixels = (info.width >> 3) * w2[pass] + extraX[pass];
            if (pixels == 0) {
                continue;
            }

            // offsetY[pass] advances by jumpY after each row, so it always names the full-image
            // row that the current pass row fills.
            for (int y = 0; y < scans; y++) {
                //get initial data
                final byte[] row = scanData.get(pos++);
                final ByteBuffer raw = ByteBuffer.wrap(row);
                final BitReader bit = new BitReader(row);

                //get y position on unpacked data
                byte[] data = interlacedData.get(offsetY[pass]);

                switch (pass) {
                    case 6:
                        // Pass 6 covers every column of its rows, so its bytes already match the
                        // full-row layout and are copied whole.
                        System.arraycopy(row, 0, data, 0, row.length);
                        break;
                    case 5:
                    case 4:
                    case 3:
                    case 2:
                    case 1:
                    case 0:
                        int x = offsetX[pass];

                        if (info.bps < 8) {
                            for (int i = 0; i < pixels; i++) {
                                final int lowerBits = bit.readBits(bitsPerPixel);

                                fillBits(data, x, lowerBits, bitsPerPixel);

                                x += jumpX[pass];
                            }

                        } else {
                            for (int i = 0; i < pixels; i++) {

                                raw.get(swap);

                                // For byte-aligned pixels, column x starts at byte x times the
                                // pixel size, for example byte 12 for column 4 at three bytes per
                                // pixel.
                                System.arraycopy(swap, 0, data, x * swap.length, swap.length);

                                x += jumpX[pass];
                            }
                        }
                        break;
                    default:
                        break;
                }

                //update y position
                offsetY[pass] += jumpY[pass];
            }
        }
        return interlacedData;
    }

    /**
     * Assumes data[] contains 1,2 or 4-bit pixel data.
     *
     * @param data  non-interlaced scanline
     * @param index index of the pixel to overwrite
     * @param value pixel value to insert
     * @param bits  number of bits per pixel
     */
    private static void fillBits(final byte[] data, int index, final int value, final int bits) {

        if (bits == 8) {
            data[index] = (byte) value;
        } else {
            // Finds the byte holding the pixel and its bit position from the most significant end.
            // For bits 1 and index 3: pos 0, move 5, offset 4, so the value lands at bit 4.
            final int pos = index * bits >> 3;
            final int current = (data[pos] & 0xFF);
            final int move = 8 - ((index * bits) % 8);

            final int offset = move - bits;

            final int insert = value << offset;
            final int retain = LEFTVALUES[offset];

            // The bits above the slot are kept by shifting down and back up, the new value is ORed
            // in at offset, and low bits of the current byte are kept through the LEFTVALUES mask.
            final int edited = current >> move << move | insert | (retain & current);

            data[pos] = (byte) edited;
        }
    }

    private static BufferedImage getImageFromList(final List<byte[]> scanData, final Info info) throws Exception {

        // Colour types not listed produce a null image rather than an exception.
        switch (info.colorType) {
            case COLORTYPE_GRAY:
            case COLORTYPE_GRAYALPHA:
                return getGrayImage(scanData, info);

            case COLORTYPE_RGB:
            case COLORTYPE_RGBALPHA:
                return getRGBImage(scanData, info);

            case COLORTYPE_PALETTE:
                return getPaletteImage(scanData, info);

            default:
                return null;
        }
    }

    private static BufferedImage getPaletteImage(final List<byte[]> scanData, final Info info) {
        final int width = info.width;
        final int height = info.height;
        final int bps = info.bps;

        BufferedImage dest = null;

        int pos = 0;

        // Packed bytes per row; width 10 at 2 bits gives 3 bytes, matching the byte-padded rows of
        // the packed raster so each line copies straight across.
        final int sl = (width * bps + 7) / 8;

        final IndexColorModel palette;

        if (info.trnsData == null) {
            palette = new IndexColorModel(bps, info.rr.length, info.rr, info.gg, info.bb);
        } else {
            // Alpha defaults to opaque, and tRNS supplies leading entries. A 4-entry palette with
            // a 2-byte tRNS gives alpha {t0, t1, 255, 255}.
            final byte[] aa = new byte[info.rr.length];
            Arrays.fill(aa, (byte) 255);

            System.arraycopy(info.trnsData, 0, aa, 0, Math.min(info.rr.length, info.trnsData.length));

            palette = new IndexColorModel(bps, info.rr.length, info.rr, info.gg, info.bb, aa);
        }

        switch (bps) {
            case 8:
                dest = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, palette);
                break;

            case 4:
            case 2:
            case 1:
                dest = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY, palette);
                break;
            default:
                break;
        }

        final byte[] db = ((DataBufferByte) dest.getRaster().getDataBuffer()).getData();

        for (final byte[] line : scanData) {
            System.arraycopy(line, 0, db, pos * sl, sl);
            pos++;
        }

        return dest;
    }

    private static BufferedImage getRGBImage(final List<byte[]> scanData, final Info info) {
        final int width = info.width;
        final int height = info.height;
        final int bps = info.bps;

        int pos = 0;

        BufferedImage dest;

        //bytes per row at 8 bits per sample
        final int len = width * info.getNComp();


        if (info.colorType == COLORTYPE_RGB)
            dest = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR); //yes should be BGR
        else {

            dest = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);//yes should be reversed

        }

        final byte[] db = ((DataBufferByte) dest.getRaster().getDataBuffer()).getData();

        if (bps == 8) {
            for (final byte[] line : scanData) {
                System.arraycopy(line, 0, db, pos * len, len);
                pos++;
            }
        } else { //16 bps
            for (final byte[] line : scanData) {

                //convert down to 8 bit per pixel
                int p = 0;
                final byte[] smsbData = new byte[len];

                int k = len;
                for (int l = 0; l < k; l++) {
                    smsbData[l] = line[p++];
                    p++;
                }

                System.arraycopy(smsbData, 0, db, pos * len, len);

                pos++;
            }

        }

        int i = 0;

        if (info.colorType == COLORTYPE_RGB) {
            while (i < db.length) {
                final byte temp = db[i]; //swap R and B
                db[i] = db[i + 2];
                db[i + 2] = temp;
                i += 3;
            }
        } else {
            // Reorders each 4-byte pixel from R, G, B, A into A, B, G, R, the byte order of
            // TYPE_4BYTE_ABGR; r, g and b are saved first because their slots are overwritten.
            while (i < db.length) {
                final byte r = db[i];
                final byte g = db[i + 1];
                final byte b = db[i + 2];

                db[i] = db[i+3]; //RGBA to ABGR
                db[i+1] = b;
                db[i+2] = g;
                db[i+3] = r;
                i += 4;
            }
        }
        return dest;
    }

    private static BufferedImage getGrayImage(final List<byte[]> scanData, final Info info) {

        final int width = info.width;
        final int height = info.height;
        final int bps = info.bps;

        BufferedImage dest = null;

        int pos = 0;

        // Bytes per row at this depth; for sub-byte depths it equals the padded row of the packed
        // raster so whole lines copy directly.
        final int sl = (bps * width * info.getNComp() + 7) / 8;

        // Evenly spaced grey levels from 0 to 255 for 2-bit and 4-bit samples, used as palettes so
        // each small value maps to a full-range grey.
        final byte[] test2 = {0, (byte) 85, (byte) 170, (byte) 255};

        final byte[] test4 = {0, (byte) 17, (byte) 34, (byte) 51, (byte) 68, (byte) 85, (byte) 102, (byte) 119, (byte) 136, (byte) 153, (byte) 170, (byte) 187, (byte) 204, (byte) 221, (byte) 238, (byte) 255};

        byte[] db;

        switch (bps) {
            case 16:
                dest = info.colorType == COLORTYPE_GRAYALPHA ? getGrayAlphaImage(width, height, DataBuffer.TYPE_USHORT) : new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);

                final short[] dbs = ((DataBufferUShort) dest.getRaster().getDataBuffer()).getData();

                for (final byte[] line : scanData) {

                    int lp = 0;
                    // Each sample is two big-endian bytes joined into one unsigned short; with
                    // alpha there are two samples per pixel, grey then alpha.
                    for (int t = 0; t < width * info.getNComp(); t++) {
                        dbs[pos++] = (short) (((line[lp++] & 0xff) << 8) | (line[lp++] & 0xff));
                    }
                }
                break;

            case 8:
                // Grey and grey-alpha rows are both interleaved 8-bit samples, so one row copy of
                // sl bytes fills either raster.
                dest = info.colorType == COLORTYPE_GRAYALPHA ? getGrayAlphaImage(width, height, DataBuffer.TYPE_BYTE) : new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);

                db = ((DataBufferByte) dest.getRaster().getDataBuffer()).getData();


                for (final byte[] line : scanData) {
                    System.arraycopy(line, 0, db, pos * sl, sl);
                    pos++;
                }
                break;

            case 4:
                final IndexColorModel gry4 = new IndexColorModel(4, 16, test4, test4, test4);
                dest = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY, gry4);

                db = ((DataBufferByte) dest.getRaster().getDataBuffer()).getData();

                for (final byte[] line : scanData) {
                    System.arraycopy(line, 0, db, pos * sl, sl);
                    pos++;
                }

                break;

            case 2:
                final IndexColorModel gry2 = new IndexColorModel(2, 4, test2, test2, test2);
                dest = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY, gry2);

                db = ((DataBufferByte) dest.getRaster().getDataBuffer()).getData();

                for (final byte[] line : scanData) {
                    System.arraycopy(line, 0, db, pos * sl, sl);
                    pos++;
                }
                break;

            case 1:
                // Without a colour model TYPE_BYTE_BINARY maps 0 to black and 1 to white, matching
                // 1-bit grey.
                dest = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);

                db = ((DataBufferByte) dest.getRaster().getDataBuffer()).getData();

                for (final byte[] line : scanData) {
                    System.arraycopy(line, 0, db, pos * sl, sl);
                    pos++;
                }
                break;
        }

        return dest;
    }

    private static BufferedImage getGrayAlphaImage(final int width, final int height, final int dataType) {
        // Two interleaved bands, grey then alpha, not premultiplied, so decoded row bytes can be
        // copied into the raster unchanged.
        final ComponentColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), true, false, Transparency.TRANSLUCENT, dataType);
        return new BufferedImage(cm, cm.createCompatibleWritableRaster(width, height), false, null);
    }

    /**
     * filter a scan line
     */
    private static void filterBytes(final int op, final byte[] row, final byte[] prev, final int width, final int scan) {
        // width is the number of pixel steps and scan the bytes per step, so byte y of step x sits
        // at y + x * scan; left means the same byte one step earlier, and a null prev counts as a
        // row of zeros.
        int x, y, pos, left, up, leftUp;
        switch (op) {
            case 0:
                break;

            case 2:
                for (x = 0; x < width; x++) {
                    for (y = 0; y < scan; y++) {
                        // Up filter adds the byte directly above, modulo 256.
                        row[y + x * scan] = (byte) ((row[y + x * scan] & 0xFF) + (prev != null ? (prev[y + x * scan] & 0xFF) : 0) & 0xFF);
                    }
                }
                break;
            case 1:
                for (x = 0; x < width; x++) {
                    for (y = 0; y < scan; y++) {
                        pos = y + x * scan;
                        left = x == 0 ? 0 : row[y + (x - 1) * scan] & 0xFF;
                        // Sub filter adds the already reconstructed byte one step to the left.
                        row[pos] = (byte) (left + (row[pos] & 0xFF) & 0xFF);
                    }
                }
                break;
            case 3:
                for (x = 0; x < width; x++) {
                    for (y = 0; y < scan; y++) {
                        pos = y + x * scan;
                        left = x == 0 ? 0 : row[y + (x - 1) * scan] & 0xFF;
                        up = prev != null ? prev[pos] & 0xFF : 0;
                        // Average filter adds the floor of the mean of left and up; left 10 and up
                        // 21 give 15.
                        row[pos] = (byte) ((row[pos] & 0xFF) + ((left + up) >> 1) & 0xFF);
                    }
                }
                break;
            case 4:
                // With no row above, up and upper-left are zero, so the predictor is always left.
                if (prev == null) {
                    //without a previous line paeth reduces to the sub filter
                    for (x = 0; x < width; x++) {
                        for (y = 0; y < scan; y++) {
                            pos = y + x * scan;
                            left = x == 0 ? 0 : row[y + (x - 1) * scan] & 0xFF;
                            row[pos] = (byte) (left + (row[pos] & 0xFF) & 0xFF);
                        }
                    }
                    break;
                }
                for (x = 0; x < width; x++) {
                    for (y = 0; y < scan; y++) {
                        pos = y + x * scan;
                        // compute predictor
                        left = x == 0 ? 0 : row[y + (x - 1) * scan] & 0xFF;
                        up = prev[pos] & 0xFF;
                        leftUp = x == 0 ? 0 : prev[y + (x - 1) * scan] & 0xFF;
                        // Paeth picks the neighbour nearest to left + up - upper-left, checking
                        // left, then up, then upper-left on ties. Left 10, up 20 and upper-left 5
                        // give p 25 and distances 15, 5 and 20, so up is chosen.
                        final int p = left + up - leftUp;
                        final int pLeft = Math.abs(p - left);
                        final int pUp = Math.abs(p - up);
                        final int pLeftUp = Math.abs(p - leftUp);
                        final int paeth;
                        if (pLeft <= pUp && pLeft <= pLeftUp) {
                            paeth = left;
                        } else if (pUp <= pLeftUp) {
                            paeth = up;
                        } else {
                            paeth = leftUp;
                        }
                        row[pos] = (byte) ((row[pos] & 0xFF) + paeth & 0xFF);
                    }
                }
                break;
            default:
                break;
        }
    }
}
