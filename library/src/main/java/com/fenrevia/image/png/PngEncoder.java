/*
 * Encodes a BufferedImage as PNG bytes on an output stream or file. write runs the inherited
 * optimiseImage and ImageUtils.fixSubBufferedImage, and may first shrink the image to a 1-, 2- or
 * 8-bit palette image in optimiseColours. It then picks one of two writers by compression level.
 * At LOW, the listed RGB and ARGB pixel layouts become packed ints and are written as an 8-bit
 * palette PNG, through an exact palette or a quantised and dithered one; everything else goes to
 * writePngData, which derives bit depth and colour type from the colour model and packs rows. Both
 * writers emit the signature, IHDR, optional PLTE and tRNS, one IDAT and IEND, and the shared
 * encoderOptions field chooses both the path and, in deflate, the zlib level.
 */
package com.fenrevia.image.png;

import com.fenrevia.image.ImageWriter;
import com.fenrevia.image.Watermark;
import com.fenrevia.image.encoder.options.EncoderOptions;
import com.fenrevia.image.util.ImageUtils;
import com.fenrevia.image.png.options.CompressionLevel;
import com.fenrevia.image.png.options.PngEncoderOptions;
import com.fenrevia.image.png.data.BitWriter;
import com.fenrevia.image.png.quantize.Chunk;
import com.fenrevia.image.png.quantize.PaletteBuilder;
import com.fenrevia.image.png.quantize.RgbDither;
import com.fenrevia.image.png.quantize.RgbaDither;
import com.fenrevia.image.png.quantize.SampleReader;
import com.fenrevia.image.png.quantize.WuQuantizer;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.Deflater;

/**
 * Encodes images to PNG.
 */
public class PngEncoder extends Watermark implements ImageWriter {

    /* Options controlling colour optimisation and compression level */
    private PngEncoderOptions encoderOptions = new PngEncoderOptions();


    /**
     * The options object is kept by reference, not copied, so later changes made to it through
     * getEncoderOptions or by the caller alter how this encoder writes.
     */
    public PngEncoder(EncoderOptions options) {
        if (options != null) {
            // Any other EncoderOptions subtype fails here with a ClassCastException. A null
            // argument keeps the default PngEncoderOptions.
            encoderOptions = (PngEncoderOptions) options;
        }
    }

    public PngEncoder() { }

    @Override
    public void write(final BufferedImage image, final OutputStream outputStream) throws IOException {
        optimiseImage(image);

        // Later steps read the raster's backing array directly from index 0, so they all work on
        // the image returned here rather than on the argument.
        BufferedImage preparedImage = ImageUtils.fixSubBufferedImage(image);

        /* The options handling wether or not to use 256 colours. */
        if (encoderOptions.getEnabled()) {
            // optimiseColours returns its argument unchanged when the image cannot be reduced, so
            // preparedImage may still be the original type.
            preparedImage = optimiseColours(preparedImage);
        }

        /* Palette based encoding; images with more than 256 colours are quantized. */
        if (encoderOptions.getLevel() == CompressionLevel.LOW) {
            int type = preparedImage.getType();
            final int h, w;

            int[] rgbData = null;
            int[] argbData = null;

            h = preparedImage.getHeight();
            w = preparedImage.getWidth();

            final int size = h * w;

            // Each case fills exactly one array: rgbData with 0x00RRGGBB pixels (TYPE_INT_RGB ints
            // are copied as stored), or argbData with 0xAARRGGBB pixels. The premultiplied types
            // are copied with their stored values.
            switch (type) {
                case BufferedImage.TYPE_3BYTE_BGR:
                    rgbData = rgbBytesToInts(preparedImage);
                    break;
                case BufferedImage.TYPE_INT_RGB:

                    rgbData = copyIntPixels(preparedImage);
                    break;
                case BufferedImage.TYPE_4BYTE_ABGR:
                case BufferedImage.TYPE_4BYTE_ABGR_PRE:

                    argbData = argbBytesToInts(preparedImage);
                    break;
                case BufferedImage.TYPE_INT_ARGB_PRE:
                case BufferedImage.TYPE_INT_ARGB:

                    argbData = copyIntPixels(preparedImage);
                    break;
                // TYPE_INT_BGR keeps red in the low byte, so each pixel is reordered to 0x00RRGGBB
                // before palette building.
                case BufferedImage.TYPE_INT_BGR:
                    rgbData = swapRedBlue(preparedImage);
                    break;

                // Types with no case here, including palette and gray images, skip quantisation
                // and are written by the generic writer.
                default:
                    writePngData(preparedImage, outputStream);
                    return;
            }

            // argbData stays null only when an RGB case ran, so the writer follows the source
            // layout, not the pixel values. An ARGB image whose pixels are all opaque still takes
            // the alpha path, which then omits tRNS.
            if (argbData == null) {
                writeIndexedImage(outputStream, h, w, size, rgbData);
            } else {
                writeIndexedAlphaImage(outputStream, h, w, size, argbData);
            }
        } else {
            writePngData(preparedImage, outputStream);
        }
    }

    /**
     * The file is opened before encoding starts and closed in finally. If encoding throws, the
     * stream is still closed and the bytes written up to that point stay in the file.
     */
    public void write(final BufferedImage image, final File destinationFile) throws IOException {
        optimiseImage(image);

        final OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(destinationFile));

        try {
            write(image, outputStream);
            outputStream.flush();
        } finally {
            outputStream.close();
        }
    }

    /**
     * Optimises the colours used within a PNG image.
     *
     * @param img The image that is being optimised.
     * @return The optimised image, or the given image if it cannot be reduced to a palette.
     */
    private BufferedImage optimiseColours(final BufferedImage img) {
        int[] indexColors = null;
        byte[] byteData = null;

        boolean hasTransparent = false;
        int w = img.getWidth();
        int h = img.getHeight();
        int numberPixels = img.getWidth() * img.getHeight();
        int offset = 0;
        int count = 0, alpha = 0;
        // pixelInt holds the distinct non-zero colours seen so far. The slot just past the filled
        // part is never written, so it holds 0, and it later becomes the transparent palette
        // entry.
        int[] pixelInt = new int[256];
        int rgb;
        int size;
        // numColors is the colour model's component count: 4 for the alpha types and 3 otherwise.
        // It decides how many bytes are read per pixel in the byte case and whether the palette
        // gets an alpha table.
        int numColors = img.getColorModel().getNumComponents();
        BufferedImage out = img;

        /* Gets the image pixels and stores them into the right form. */
        switch (img.getType()) {
            case BufferedImage.TYPE_INT_RGB:
            case BufferedImage.TYPE_INT_ARGB:
            case BufferedImage.TYPE_INT_ARGB_PRE:
            case BufferedImage.TYPE_INT_BGR:
                indexColors = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();

                for (int i = 0; i < numberPixels; i++) {
                    rgb = indexColors[i];

                    // A pixel value of 0 is not recorded as a colour; it only sets hasTransparent,
                    // and all such pixels later map to the trailing 0 entry.
                    if (rgb == 0) {
                        hasTransparent = true;
                    } else {
                        // The limit is checked before the lookup. Once 255 distinct non-zero
                        // colours are recorded, the next non-zero pixel, even one already seen,
                        // returns the image unchanged.
                        if (count >= 255) {
                            return out;
                        }
                        // moveToFront searches count + 1 slots. The last of these is the zero slot
                        // and cannot match a non-zero value, so a miss appends the colour at index
                        // count and keeps the entries distinct.
                        if (!moveToFront(pixelInt, count + 1, rgb)) {
                            pixelInt[count++] = rgb;
                        }
                    }
                }
                break;
            case BufferedImage.TYPE_3BYTE_BGR:
            case BufferedImage.TYPE_4BYTE_ABGR:
            case BufferedImage.TYPE_4BYTE_ABGR_PRE:
                byteData = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();

                for (int i = 0; i < numberPixels; i++) {
                    // The four-byte types store each pixel as A, B, G, R, and TYPE_3BYTE_BGR as B,
                    // G, R with alpha left at 0. Either way rgb ends up as 0xAARRGGBB, so black in
                    // a 3-byte image counts as a zero pixel.
                    if (numColors == 4) {
                        alpha = byteData[offset++] & 255;
                    }

                    int b = byteData[offset++] & 255;
                    int g = byteData[offset++] & 255;
                    int r = byteData[offset++] & 255;

                    rgb = alpha << 24 | r << 16 | g << 8 | b;

                    if (rgb == 0) {
                        hasTransparent = true;
                    } else {
                        if (count >= 255) {
                            return out;
                        }
                        if (!moveToFront(pixelInt, count + 1, rgb)) {
                            pixelInt[count++] = rgb;
                        }

                    }
                }
                break;
            default:
                return out;
        }

        // The transparent entry is the zero slot at index count, so it comes last. Example: 3
        // non-zero colours plus some zero pixels give size 4 and colors = {c0, c1, c2, 0}.
        size = hasTransparent ? count + 1 : count;

        if (size <= 256) {
            int[] colors = new int[size];
            System.arraycopy(pixelInt, 0, colors, 0, size);

            // count is reused as the read position into byteData or indexColors for the second
            // pass; the first pass used offset or the loop index instead.
            count = 0;

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            BitWriter bw = new BitWriter(baos);
            int scanBits;
            // Depth is 1 bit for up to 2 entries, 2 bits for 3 or 4, and 8 otherwise. There is no
            // 4-bit step, so 5 to 16 colours also take a byte per pixel.
            switch (size) {
                case 1:
                case 2:
                    scanBits = 1;
                    break;
                case 3:
                case 4:
                    scanBits = 2;
                    break;
                default:
                    scanBits = 8;
            }
            final int scanLength = 1 << scanBits;
            // zeroBits is the padding that brings each row to a whole byte, computed as 8 minus (w
            // * scanBits) mod 8. For w = 5 at 2 bits a row uses 10 bits, so 6 zero bits follow; a
            // row that already ends on a byte gives 8 and gets no padding.
            final int zeroBits = 8 - w * scanBits % 8;

            /* Converts the colors into a palette based system  */
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    if (byteData != null) {
                        if (numColors == 4) {
                            alpha = byteData[count++] & 255;
                        }
                        int b = byteData[count++] & 255;
                        int g = byteData[count++] & 255;
                        int r = byteData[count++] & 255;
                        rgb = alpha << 24 | r << 16 | g << 8 | b;
                    } else {
                        rgb = indexColors[count++];
                    }

                    int ind = 0;

                    // Every non-zero pixel was recorded in the first pass and zero pixels match
                    // the trailing 0 entry, so this search finds a match for every pixel.
                    for (int p = 0; p < size; p++) {
                        if (rgb == colors[p]) {
                            ind = p;
                            break;
                        }
                    }

                    bw.write(ind, scanBits);
                }
                // The per-row padding matches the byte-aligned rows of a TYPE_BYTE_BINARY raster,
                // so the packed stream can be copied into it in one piece below.
                if (zeroBits != 8) {
                    bw.write(0, zeroBits);
                }
            }
            bw.flush();

            // The palette arrays get scanLength entries (2, 4 or 256), as IndexColorModel needs
            // for the chosen depth; slots past size stay zero.
            byte[] a = new byte[scanLength];
            byte[] r = new byte[scanLength];
            byte[] g = new byte[scanLength];
            byte[] b = new byte[scanLength];

            for (int c = 0; c < size; c++) {
                int color = colors[c];
                if (img.getType() == BufferedImage.TYPE_INT_BGR) {
                    // TYPE_INT_BGR keeps red in the low byte.
                    color = (color & 0xff00ff00) | ((color & 0xff) << 16) | ((color >> 16) & 0xff);
                }
                a[c] = (byte) (color >>> 24);
                r[c] = (byte) (color >> 16);
                g[c] = (byte) (color >> 8);
                b[c] = (byte) color;
            }

            IndexColorModel icm;
            // The alpha array is passed only for four-component sources. Palettes built from RGB
            // sources therefore get a colour model without alpha.
            if (numColors == 4) {
                icm = new IndexColorModel(scanBits, scanLength, r, g, b, a);
            } else {
                icm = new IndexColorModel(scanBits, scanLength, r, g, b);
            }

            // TYPE_BYTE_BINARY is used for the 1- and 2-bit cases and TYPE_BYTE_INDEXED for 8
            // bits.
            if (scanBits <= 4) {
                out = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, icm);
            } else {
                out = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, icm);
            }

            byte[] dataBuffer = ((DataBufferByte) out.getRaster().getDataBuffer()).getData();
            // The copy covers exactly the raster buffer's length: h rows of ceil(w * scanBits / 8)
            // bytes, the same layout the padded bit stream has.
            System.arraycopy(baos.toByteArray(), 0, dataBuffer, 0, dataBuffer.length);
        }

        return out;
    }

    /* Favours the color selected by putting it inside the array at zero. */
    private static boolean moveToFront(int[] array, int length, int value) {
        // Returns whether value occurs among the first length entries. On a hit it swaps that
        // entry with index 0, so a colour that keeps recurring is found on the first comparison.
        int first = array[0];

        for (int i = 0; i < length; i++) {
            if (array[i] == value) {
                array[0] = array[i];
                array[i] = first;
                return true;
            }
        }

        return false;
    }

    /**
     * @return true if compression is active.
     * @deprecated use PngEncoderOptions#getLevel()
     */
    @Deprecated
    public boolean isCompressed() {
        // LOW is the only level reported as compressed; it is also the level that routes write
        // through palette quantisation.
        return encoderOptions.getLevel() == CompressionLevel.LOW;
    }



    /**
     * Gets the Encoder Options stored in <code>encoderOptions</code>.
     *
     * @return the set of Encoder Options defined in a PngEncoderOptions object.
     */
    public PngEncoderOptions getEncoderOptions() {
        // The returned object is the live one, so setting fields on it changes later writes.
        return encoderOptions;
    }

    /**
     * Sets the Encoder options that for the Encoder based on the the PngEncoderOptions object provided.
     *
     * @param encoderOptions the set of Encoder Options defined in a PngEncoderOptions object.
     */
    public void setEncoderOptions(PngEncoderOptions encoderOptions) {
        // The same object is read by every later write and deflate call.
        this.encoderOptions = encoderOptions;
    }

    /**
     * @param compressed false to disable, true to enable
     * @deprecated use PngEncoderOptions#setLevel(CompressionLevel)
     */
    @Deprecated
    public void setCompressed(final boolean compressed) {
        // true selects LOW and false selects MIN; whatever level was set before is replaced either
        // way.
        if (compressed) {
            encoderOptions.setLevel(CompressionLevel.LOW);
        } else {
            encoderOptions.setLevel(CompressionLevel.MIN);
        }
    }

    /**
     * @return true if using 256 colour optimisation
     * @deprecated use PngEncoderOptions#getEnabled()
     */
    @Deprecated
    public boolean isOptimizeBasedOnColors() {
        return encoderOptions.getEnabled();
    }

    /**
     * Sets the 256 colour optimisation usage.
     *
     * @deprecated use PngEncoderOptions#setEnabled(boolean)
     */
    @Deprecated
    public void setOptimizeBasedOnColors(final boolean optimizeBasedOnColors) {
        encoderOptions.setEnabled(optimizeBasedOnColors);
    }

    /**
     * Derives PNG bit depth and colour type from the colour model. Palette models become type 3
     * with one channel. Models with more than two components become RGB (2) or RGBA (6) at 8 or 16
     * bits, and all other cases become grey (0) or grey with alpha (4). Example: TYPE_INT_ARGB has
     * 32 bits and 4 components, giving depth 8 and type 6.
     */
    private void writePngData(BufferedImage image, OutputStream os) throws IOException {
        final int h = image.getHeight();
        final int w = image.getWidth();

        final ColorModel cm = image.getColorModel();
        final boolean alpha = cm.hasAlpha();
        final int pixelSize = cm.getPixelSize();
        int channels = cm.getNumComponents();
        final boolean indexed = cm instanceof IndexColorModel;
        final int scanBits = bitDepthFor(pixelSize, channels);

        final int colorType;
        if (indexed) {
            colorType = 3;
            channels = 1;
        } else if (channels > 2) {
            colorType = scanBits >= 8 ? (alpha ? 6 : 2) : (alpha ? 4 : 0);
        } else {
            colorType = alpha ? 4 : 0;
        }

        // Each chunk is written as length, type, data and CRC, which is the PNG chunk layout.
        os.write(Chunk.SIGNATURE);

        // After depth and colour type, IHDR's three zero bytes select deflate compression, the
        // standard filter method and no interlacing.
        Chunk chunk = Chunk.ihdr(w, h, (byte) scanBits, (byte) colorType, (byte) 0, (byte) 0, (byte) 0);
        os.write(chunk.length());
        os.write(chunk.type());
        os.write(chunk.data());
        os.write(chunk.crc());

        final byte[] scanLines;

        // Packed palette rows at 1, 2 or 4 bits are copied as they lie in the raster; every other
        // case is repacked according to its depth.
        if (indexed && scanBits != 8) {
            scanLines = buildFilteredRows(image);
        } else {
            scanLines = packScanlines(image, scanBits, channels, w, h);
        }

        // The palette is written before IDAT, as PNG requires. It must also come before deflate,
        // because at 8 bits writePalette may rewrite the indices in scanLines when it merges
        // duplicate palette entries.
        if (indexed) {
            writePalette(os, (IndexColorModel) cm, scanBits, scanLines);
        }

        // Duplicate-row marking assumes one byte per channel, which is why it is limited to 8-bit
        // non-palette data at the MEDIUM level.
        if (encoderOptions.getLevel() == CompressionLevel.MEDIUM && scanBits == 8 && !indexed) {
            markDuplicateRows(scanLines, w, h, channels);
        }

        final byte[] compressedImageData = deflate(scanLines);
        chunk = Chunk.idat(compressedImageData);
        os.write(chunk.length());
        os.write(chunk.type());
        os.write(chunk.data());
        os.write(chunk.crc());

        chunk = Chunk.iend();
        os.write(chunk.length());
        os.write(chunk.type());
        os.write(chunk.data());
        os.write(chunk.crc());
    }

    /**
     * A row identical to the nearest earlier unmarked row gets filter type 2 (Up) and all-zero
     * data, which decodes to a copy of the row above. The comparison uses lastRow rather than row
     * r - 1 because a marked row's bytes have been zeroed, while its decoded content equals
     * lastRow. Rows are rowSize + 1 bytes with the filter byte first, so for w = 2 and 3 channels,
     * row r's data starts at r * 7 + 1. Row 0 is never marked.
     */
    private static void markDuplicateRows(byte[] scanLines, int w, int h, int channels) {
        final int rowSize = w * channels;
        final int fullRow = rowSize + 1;
        int lastRow = 1;
        for (int r = 1; r < h; ++r) {
            final int cur = r * fullRow + 1;
            boolean same = true;

            for (int b = 0; b < rowSize; ++b) {
                if (scanLines[cur + b] != scanLines[lastRow + b]) {
                    same = false;
                    break;
                }
            }

            if (same) {
                scanLines[cur - 1] = 2;
                Arrays.fill(scanLines, cur, cur + rowSize, (byte) 0);
            } else {
                lastRow = cur;
            }
        }
    }

    /**
     * The palette is read with getRGBs as 0xAARRGGBB ints. At 8 bits, duplicate entries are merged
     * and only the active entries are written: to PLTE as 3 bytes each, and for four-component
     * models also to tRNS as one alpha byte each, in the same order. At lower depths the full map
     * is written.
     */
    private static void writePalette(OutputStream os, IndexColorModel cm, int scanBits, byte[] scanLines) throws IOException {
        int[] palette = new int[cm.getMapSize()];
        byte[] trns = null;
        cm.getRGBs(palette);
        final int active;
        if (scanBits == 8) {
            /* Optimises the palette */
            active = reducePalette(palette.length, palette, scanLines);
        } else {
            active = palette.length;
        }

        ByteBuffer bb = ByteBuffer.allocate(active * 3);
        int rgb;
        for (int i = 0; i < active; i++) {
            rgb = palette[i];
            bb.put(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
        }

        Chunk chunk = Chunk.plte(bb.array());
        os.write(chunk.length());
        os.write(chunk.type());
        os.write(chunk.data());
        os.write(chunk.crc());

        if (cm.getNumComponents() == 4) {
            trns = new byte[active];
            for (int i = 0; i < active; i++) {
                trns[i] = (byte) (palette[i] >> 24);
            }
            chunk = Chunk.trns(trns);
            os.write(chunk.length());
            os.write(chunk.type());
            os.write(chunk.data());
            os.write(chunk.crc());
        }
    }

    /**
     * Gives each distinct colour a new index in order of first appearance and records old-to-new
     * indices in map. For example, palette {A, B, A, C} yields map {0, 1, 0, 2} and active 3. Only
     * when some colour repeats are the indices in scan rewritten and the distinct colours moved to
     * the front of p; entries past active keep stale values and are not written.
     */
    private static int reducePalette(int len, int[] p, byte[] scan) {
        int active = 0;
        byte[] map = new byte[len];
        Map<Integer, Integer> pals = new LinkedHashMap<>();

        for (int i = 0; i < len; ++i) {
            int c = p[i];
            if (!pals.containsKey(c)) {
                map[i] = (byte) active;
                pals.put(c, active);
                ++active;
            } else {
                map[i] = (byte) ((int) pals.get(c));
            }
        }

        if (active < len) {
            for (int i = 0; i < scan.length; ++i) {
                // scan includes each row's filter byte. Those bytes are 0, and map[0] is 0 because
                // the first entry is always new, so they pass through unchanged.
                scan[i] = map[scan[i] & 255];
            }

            int i = 0;

            for (Integer c : pals.keySet()) {
                p[i++] = c;
            }
        }

        return active;
    }

    /**
     * Returns true if any alpha byte differs from 0xFF (-1 as a signed byte), meaning some palette
     * entry is not fully opaque.
     */
    private static boolean hasTransparency(byte[] alpha) {
        for (byte a : alpha) {
            if (a != -1) return true;

        }

        return false;
    }

    /**
     * Writes an 8-bit palette PNG from 0x00RRGGBB pixels. It uses an exact palette when there are
     * at most 256 distinct colours, and otherwise a WuQuantizer palette with indices from
     * RgbDither. Each row of ret is a 0 filter byte followed by w indices, so ret holds
     * numberPixels + h bytes. The alpha array from buildPalette is not used here, so no tRNS is
     * written.
     */
    private void writeIndexedImage(OutputStream os, int h, int w, int numberPixels, int[] img) throws IOException {
        byte[] ret = new byte[numberPixels + h];
        byte[] bytePalette;
        byte[] buf;
        Object[] out = buildPalette(img, w, h);

        if (out != null) {
            buf = (byte[]) out[0];
            bytePalette = (byte[]) out[1];
        } else {
            WuQuantizer quant = new WuQuantizer();
            bytePalette = quant.quantize(img, w, h);
            buf = RgbDither.dither(bytePalette, img, h, w);
        }

        int count = 0, pos = 0;

        for (int y = 0; y < h; y++) {
            ret[pos++] = 0;
            for (int x = 0; x < w; x++) {
                ret[pos++] = buf[count++];
            }
        }

        writeTruecolorImage(os, null, bytePalette, ret, h, w);
    }

    /**
     * Same row layout as writeIndexedImage, but for 0xAARRGGBB pixels, with PaletteBuilder and
     * RgbaDither used when the exact palette fails.
     */
    private void writeIndexedAlphaImage(OutputStream os, int h, int w, int numberPixels, int[] img) throws IOException {
        byte[] ret = new byte[numberPixels + h];
        byte[] a;
        byte[] r;
        byte[] buf;
        Object[] out = buildPalette(img, w, h);

        if (out != null) {
            buf = (byte[]) out[0];
            r = (byte[]) out[1];
            a = (byte[]) out[2];
        } else {
            PaletteBuilder pb = new PaletteBuilder();
            out = pb.build(img, w, h);

            r = (byte[]) out[0];
            a = (byte[]) out[1];

            buf = RgbaDither.dither(r, a, img, h, w);
        }

        // When every entry is fully opaque, the alpha table is dropped so that writeTruecolorImage
        // omits tRNS.
        if (!hasTransparency(a)) {
            a = null;
        }

        int count = 0, pos = 0;
        for (int y = 0; y < h; y++) {
            ret[pos++] = 0;
            for (int x = 0; x < w; x++) {
                ret[pos++] = buf[count++];
            }
        }

        writeTruecolorImage(os, a, r, ret, h, w);
    }

    /**
     * Copies the first w * h ints of the raster's backing array into a new array, treating them as
     * rows with no padding. Changes to the result do not reach the raster.
     */
    private static int[] copyIntPixels(BufferedImage bi) {
        int h = bi.getHeight();
        int w = bi.getWidth();
        int count = 0, pos = 0;

        int[] buffer;
        buffer = ((DataBufferInt) bi.getRaster().getDataBuffer()).getData();
        int[] img = new int[h * w];

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img[pos++] = buffer[count++];
            }
        }

        return img;
    }

    /**
     * Reorders 0x??BBGGRR into 0x00RRGGBB and drops the top byte. For example, 0x00112233 becomes
     * 0x00332211.
     */
    private static int[] swapRedBlue(BufferedImage image) {
        int h = image.getHeight();
        int w = image.getWidth();
        int count = 0, pos = 0;

        int[] buffer;
        buffer = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        int[] img = new int[h * w];

        int newRGB;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = buffer[count++];
                newRGB = (rgb >> 16) & 0xff;
                rgb = (rgb & 0x00ff00) | ((rgb & 0xff) << 16) | newRGB;
                img[pos++] = rgb;
            }
        }

        return img;
    }

    /**
     * Packs four bytes per pixel, stored A, B, G, R, into 0xAARRGGBB. For example, bytes FF 10 20
     * 30 give 0xFF302010.
     */
    private static int[] argbBytesToInts(BufferedImage bi) {
        int h = bi.getHeight();
        int w = bi.getWidth();
        int count = 0, pos = 0;

        byte[] buffer;

        buffer = ((DataBufferByte) bi.getRaster().getDataBuffer()).getData();
        int[] img = new int[h * w];

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int alpha = buffer[count++] & 255;
                int blue = buffer[count++] & 255;
                int green = buffer[count++] & 255;
                int red = buffer[count++] & 255;
                img[pos++] = (alpha << 24) | (red << 16) | (green << 8) | blue;
            }
        }

        return img;
    }

    /**
     * Packs three bytes per pixel, stored B, G, R, into 0x00RRGGBB with a zero top byte.
     */
    private static int[] rgbBytesToInts(BufferedImage bi) {
        int h = bi.getHeight();
        int w = bi.getWidth();
        int count = 0, pos = 0;

        byte[] buffer;

        buffer = ((DataBufferByte) bi.getRaster().getDataBuffer()).getData();
        int[] img = new int[h * w];

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int blue = buffer[count++] & 255;
                int green = buffer[count++] & 255;
                int red = buffer[count++] & 255;
                img[pos++] = (red << 16) | (green << 8) | blue;
            }
        }

        return img;
    }

    /* Builds an exact palette of up to 256 colours, or returns null if there are more. */
    private static Object[] buildPalette(int[] buffer, int w, int h) {
        // Indices follow the order in which colours first appear.
        int pos = 0, count = 0, palpos = 0, apos = 0;

        int[] palArray = new int[256];
        byte[] buf = new byte[h * w];
        byte r, g, b, a;
        byte[] alpha, bytePalette;

        /* Assigns an index to each distinct colour */
        Map<Integer, Integer> pal = new HashMap<>();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = buffer[count++];

                Integer idx = pal.get(p);

                if (idx == null) {
                    // The check runs only when a new colour arrives, so null is returned at the
                    // 257th distinct colour, after 256 colours have taken indices 0 to 255.
                    // Indices above 127 are stored as negative bytes and read back as unsigned.
                    if (apos > 255) {
                        return null;
                    }
                    pal.put(p, apos);
                    palArray[apos] = p;
                    buf[pos++] = (byte) apos;
                    apos++;
                } else {
                    buf[pos++] = (byte) (int) idx;
                }
            }
        }

        // The result holds the per-pixel indices, then RGB triples and alpha bytes, with one
        // triple and one alpha byte per palette entry.
        bytePalette = new byte[apos * 3];
        alpha = new byte[apos];

        /* Splits each 32 bit colour into its 8 bit components */
        for (int i = 0; i < apos; i++) {
            int rgb = palArray[i];

            a = (byte) (rgb >>> 24);
            r = (byte) (rgb >> 16);
            g = (byte) (rgb >> 8);
            b = (byte) (rgb);

            alpha[i] = a;
            bytePalette[palpos++] = r;
            bytePalette[palpos++] = g;
            bytePalette[palpos++] = b;
        }

        return new Object[]{buf, bytePalette, alpha};
    }

    /* Copies the rows of a packed indexed image, each prefixed with filter byte 0. */
    private static byte[] buildFilteredRows(final BufferedImage image) throws IOException {
        // The raster buffer holds h packed rows, so its length divided by h is the byte count of
        // one row; w = 5 at 2 bits gives 2-byte rows. The output is h * (scanLength + 1) bytes,
        // with filter 0 before each row.
        final byte[] source = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        final int h = image.getHeight();
        final int scanLength = source.length / h;
        byte[] data;

        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            int pos = 0;
            byte[] sub;

            /* Adds a zero to the start of the row for compression */
            for (int r = 0; r < h; ++r) {
                out.write(0);
                sub = new byte[scanLength];
                System.arraycopy(source, pos, sub, 0, scanLength);
                out.write(sub);
                pos += scanLength;
            }

            out.close();
            data = out.toByteArray();
        }

        return data;
    }

    /**
     * Packs the incoming rows into the correct format
     *
     * @param image
     * @param scanBits
     * @return byte array of the formatted rows
     */
    private static byte[] packScanlines(final BufferedImage image,
                                        final int scanBits, final int channels,
                                        final int w, final int h) throws IOException {
        // Depths other than 1, 2, 4, 8 and 16 leave data null. The 1/2/4 branch is reached only
        // for non-palette images, since writePngData sends packed palette rows to
        // buildFilteredRows.
        byte[] data = null;
        ColorModel cm = image.getColorModel();
        switch (scanBits) {
            case 1:
            case 2:
            case 4:
                data = packIndexedRows(image, scanBits, w);
                break;
            case 8:
                data = packRasterRows(image, channels, w, h, cm);
                break;
            case 16:
                data = packShortRows(image, w, h, channels);
        }

        return data;
    }

    private static byte[] packIndexedRows(final BufferedImage image, final int scanBits, final int w) throws IOException {
        final byte[] source = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        byte[] data;

        final int channelOffset;
        // channelOffset is the number of samples per byte: 8 at 1 bit, 4 at 2 bits and 2 at 4
        // bits. length is therefore the number of sample slots in the whole buffer, row padding
        // included.
        if (scanBits == 1) {
            channelOffset = 8;
        } else if (scanBits == 2) {
            channelOffset = 4;
        } else {
            channelOffset = 2;
        }

        final SampleReader sr = new SampleReader(source, true);
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final BitWriter bw = new BitWriter(baos);

        int x = 0;
        int length = (source.length * channelOffset);

        // x counts samples within a row, and startRow is called each time x wraps back to 0 after
        // w samples.
        for (int i = 0; i < length; ++i) {
            if (x == 0) {
                bw.startRow();
            }

            bw.write(sr.read(scanBits), scanBits);
            if(++x == w) {
                x = 0;
            }
        }

        bw.flush();
        baos.flush();
        baos.close();
        data = baos.toByteArray();

        return data;
    }

    /**
     * Fallback for int-backed images not matched in packRasterRows. Each pixel is split by
     * Chunk.argbBytes: 1 channel keeps b[3], 2 keep b[2] and b[3], 3 keep b[1] to b[3], and 4
     * write b[1], b[2], b[3] and then b[0]. A 0 filter byte starts every run of w pixels.
     */
    private static byte[] packInt8Rows(BufferedImage image, int w, int h, int channels) {
        ByteBuffer bb = ByteBuffer.allocate(w * h * channels + h);
        int[] source = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        int pos = 0;

        for (int rgb : source) {

            if (pos == 0) {
                bb.put((byte) 0);
            }

            byte[] b = Chunk.argbBytes(rgb);

            switch (channels) {
                case 1:
                    bb.put(b[3]);
                    break;
                case 2:
                    bb.put(new byte[]{b[2], b[3]});
                    break;
                case 3:
                    bb.put(new byte[]{b[1], b[2], b[3]});
                    break;
                case 4:
                    bb.put(new byte[]{b[1], b[2], b[3], b[0]});
                    break;
            }

            ++pos;

            if (pos == w) {
                pos = 0;
            }
        }

        return bb.array();
    }

    /**
     * Writes each 16-bit sample big-endian (ByteBuffer's default order), channels samples per
     * pixel, with a 0 filter byte every w pixels. For w = 2 and 3 channels, each row is 1 + 2 * 3
     * * 2 = 13 bytes.
     */
    private static byte[] packShortRows(BufferedImage image, int w, int h, int channels) {
        short[] source = ((DataBufferUShort) image.getRaster().getDataBuffer()).getData();
        ByteBuffer bb = ByteBuffer.allocate(source.length * 2 + h);
        int pos = 0;

        for (int i = 0; i < source.length; i += channels) {
            if (pos == 0) {
                bb.put((byte) 0);
            }

            for (int j = 0; j < channels; j++) {
                bb.putShort(source[i + j]);
            }

            ++pos;

            if (pos == w) {
                pos = 0;
            }
        }

        return bb.array();
    }

    /**
     * Called only at depth 8. It dispatches first on data buffer type, then on image type, to a
     * packer that puts a filter byte before each row. Int-backed types other than the three named
     * ones use mask shifts when the model is a DirectColorModel and packInt8Rows otherwise.
     * Short-backed data arrives here when bitDepthFor gave 8, for example a 5-6-5 image, whose 16
     * bits over 3 components make neither 8 nor 16. Other buffer types yield null.
     */
    private static byte[] packRasterRows(final BufferedImage image, final int channels, final int w, final int h, final ColorModel cm) {
        final byte[] data;
        DataBuffer db = image.getRaster().getDataBuffer();

        switch (db.getDataType()) {
            case DataBuffer.TYPE_BYTE:

                switch (image.getType()) {
                    case BufferedImage.TYPE_3BYTE_BGR:
                        data = packBgrByteRows(channels, image, h, w);
                        break;

                    case BufferedImage.TYPE_4BYTE_ABGR:
                    case BufferedImage.TYPE_4BYTE_ABGR_PRE:
                        data = packAbgrRows(channels, image, h, w);
                        break;

                    case BufferedImage.TYPE_BYTE_GRAY:
                    case BufferedImage.TYPE_USHORT_GRAY:
                    default:
                        data = packByteRows(channels, image, h, w);
                        break;
                }
                break;

            case DataBuffer.TYPE_INT:

                if (image.getType() == BufferedImage.TYPE_INT_ARGB || image.getType() == BufferedImage.TYPE_INT_ARGB_PRE) {
                    data = packRgbaRows(w, h, image);
                    break;
                } else if (image.getType() == BufferedImage.TYPE_INT_RGB) {
                    data = packRgbRows(w, h, image);
                    break;
                } else if (image.getType() == BufferedImage.TYPE_INT_BGR) {
                    data = packBgrRows(w, h, image);
                    break;
                } else if (cm instanceof DirectColorModel) {
                    data = packDirectColorRows(cm, w, h, image);
                    break;
                }

                data = packInt8Rows(image, w, h, channels);
                break;

            case DataBuffer.TYPE_USHORT:
                data = packUShortRgbRows(w, h, channels, image);
                break;

            default:
                data = null;
                break;
        }
        return data;
    }

    /**
     * Writes R, G, B (and A when channels is 4) bytes per pixel from a short-backed colour image,
     * with filter byte 0 at the start of each row.
     */
    private static byte[] packUShortRgbRows(int w, int h, int channels, BufferedImage image) {
        // Samples come from getRGB, so each component is converted by the colour model to 8 bits
        // whatever its stored width.
        byte[] data = new byte[w * h * channels + h];
        int pos = 0;

        for (int y = 0; y < h; y++) {
            data[pos++] = 0;
            for (int x = 0; x < w; x++) {
                int rgb = image.getRGB(x, y);
                data[pos++] = (byte) (rgb >> 16);
                data[pos++] = (byte) (rgb >> 8);
                data[pos++] = (byte) rgb;
                if (channels == 4) {
                    data[pos++] = (byte) (rgb >>> 24);
                }
            }
        }
        return data;
    }

    /**
     * maskToShift turns each channel mask into a shift, so channels come out as R, G, B, A
     * whatever the bit layout; a red mask in the third byte shifts by 16. Each pixel always takes
     * 4 bytes, and a zero alpha mask maps to shift 24, so the top byte is written as alpha. Each
     * row is w * 4 + 1 bytes.
     */
    private static byte[] packDirectColorRows(ColorModel cm, int w, int h, BufferedImage image) {
        byte[] data;
        int line, pos = 0, count = 0;

        int[] source = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();

        DirectColorModel direct = (DirectColorModel) cm;

        long red = maskToShift(direct.getRedMask());
        long green = maskToShift(direct.getGreenMask());
        long blue = maskToShift(direct.getBlueMask());
        long alpha = maskToShift(direct.getAlphaMask());

        line = w * h << 2;
        line += h;
        data = new byte[line];

        /* Swaps the order from ARGB to RGBA */
        for (int y = 0; y < h; y++) {
            data[pos++] = 0;
            for (int x = 0; x < w; x++) {
                int rgb = source[count++];
                data[pos++] = (byte) (rgb >> red);  //R
                data[pos++] = (byte) (rgb >> green);  //G
                data[pos++] = (byte) (rgb >> blue);  //B
                data[pos++] = (byte) (rgb >> alpha);  //A
            }
        }
        return data;
    }

    /**
     * TYPE_INT_BGR keeps red in the low byte, so bytes are taken at shifts 0, 8 and 16 to write R,
     * G, B.
     */
    private static byte[] packBgrRows(int w, int h, BufferedImage bi) {
        byte[] data;
        int line, pos = 0, count = 0;

        line = w * h * 3;
        line += h;
        data = new byte[line];
        int[] sourceByte = ((DataBufferInt) bi.getRaster().getDataBuffer()).getData();

        for (int y = 0; y < h; y++) {
            data[pos++] = 0;
            for (int x = 0; x < w; x++) {
                int rgb = sourceByte[count++];
                byte red = (byte) (rgb);
                byte green = (byte) (rgb >> 8);
                byte blue = (byte) (rgb >> 16);
                data[pos++] = red;
                data[pos++] = green;
                data[pos++] = blue;
            }
        }
        return data;
    }

    /**
     * Writes 3 bytes per pixel from 0x??RRGGBB and ignores the top byte.
     */
    private static byte[] packRgbRows(int w, int h, BufferedImage bi) {
        byte[] data;
        int line, pos = 0, count = 0;

        line = w * h * 3;
        line += h;
        data = new byte[line];
        int[] sourceByte = ((DataBufferInt) bi.getRaster().getDataBuffer()).getData();

        for (int y = 0; y < h; y++) {
            data[pos++] = 0;
            for (int x = 0; x < w; x++) {
                int rgb = sourceByte[count++];
                byte red = (byte) (rgb >> 16);
                byte green = (byte) (rgb >> 8);
                byte blue = (byte) (rgb);
                data[pos++] = red;
                data[pos++] = green;
                data[pos++] = blue;
            }
        }
        return data;
    }

    /**
     * Turns 0xAARRGGBB into R, G, B, A; each row is w * 4 + 1 bytes.
     */
    private static byte[] packRgbaRows(int w, int h, BufferedImage bi) {
        byte[] data;
        int line, pos = 0, count = 0;

        line = w * h << 2;
        line += h;
        data = new byte[line];
        int[] sourceByte = ((DataBufferInt) bi.getRaster().getDataBuffer()).getData();

        for (int y = 0; y < h; y++) {
            data[pos++] = 0;
            for (int x = 0; x < w; x++) {
                int rgb = sourceByte[count++];
                byte red = (byte) (rgb >> 16);
                byte green = (byte) (rgb >> 8);
                byte blue = (byte) (rgb);
                byte alpha = (byte) (rgb >> 24);
                data[pos++] = red;
                data[pos++] = green;
                data[pos++] = blue;
                data[pos++] = alpha;
            }
        }
        return data;
    }

    /**
     * Copies pixel bytes in stored order without reordering, channels bytes at a time, and inserts
     * a 0 filter byte at the start of every run of w pixels.
     */
    private static byte[] packByteRows(int channels, BufferedImage image, int h, int w) {
        byte[] data;

        int line, x = 0, pos = 0, length;

        byte[] sourceByte = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();

        line = w * h * (channels);
        line += h;
        data = new byte[line];
        length = sourceByte.length;

        for (int y = 0; y < length; y += channels) {
            if (x == 0) {
                data[pos++] = 0;
            }
            for (int z = 0; z < channels; ++z) {
                data[pos++] = sourceByte[y + z];
            }
            ++x;
            if (x == w) {
                x = 0;
            }
        }
        return data;
    }

    /**
     * Stored order A, B, G, R is written as R, G, B, A. channels serves only as the stride here.
     */
    private static byte[] packAbgrRows(int channels, BufferedImage image, int h, int w) {
        byte[] data;

        int line, x = 0, pos = 0, length;

        byte[] sourceByte = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();

        line = w * h * (channels);
        line += h;
        data = new byte[line];
        length = sourceByte.length;

        for (int y = 0; y < length; y += channels) {
            if (x == 0) {
                data[pos++] = 0;
            }
            data[pos++] = sourceByte[y + 3];  //R
            data[pos++] = sourceByte[y + 2];  //G
            data[pos++] = sourceByte[y + 1];  //B
            data[pos++] = sourceByte[y];    //A
            ++x;
            if (x == w) {
                x = 0;
            }
        }
        return data;
    }

    /**
     * Stored order B, G, R becomes R, G, B, with one filter byte per row added to the w * h *
     * channels data bytes.
     */
    private static byte[] packBgrByteRows(int channels, BufferedImage image, int h, int w) {
        final byte[] sourceByte = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        final int length = sourceByte.length;
        int x = 0;
        byte[] data;

        final int line = w * h * (channels);
        int pos = 0;
        data = new byte[line + h];

        for (int y = 0; y < length; y += channels) {
            if (x == 0) {
                data[pos++] = 0;
            }

            data[pos++] = sourceByte[y + 2];  //R
            data[pos++] = sourceByte[y + 1];  //G
            data[pos++] = sourceByte[y];    //B
            ++x;

            if (x == w) {
                x = 0;
            }
        }
        return data;
    }

    /**
     * Maps a one-byte mask in the low, second or third byte to shift 0, 8 or 16. Any other mask,
     * including 0 and a top-byte mask, gives 24.
     */
    private static int maskToShift(int mask) {
        switch (mask) {
            case 255:
                return 0;
            case 65280:
                return 8;
            case 16711680:
                return 16;
            default:
                return 24;
        }
    }

    /**
     * Below 8 bits per pixel, the pixel size is used as the depth (1, 2 or 4). Otherwise bits per
     * component is used when it is 8 or 16, and 8 is used for anything else. For example, 48 bits
     * over 3 components gives 16, while 16 bits over 3 gives 5 and so becomes 8.
     */
    private static int bitDepthFor(int pixelSize, int numComponents) {
        int bitDepth;
        if (pixelSize < 8) {
            return pixelSize;
        } else if ((bitDepth = pixelSize / numComponents) != 8 && bitDepth != 16) {
            return 8;
        }
        return bitDepth;
    }

    /**
     * Writes a PNG image to the OutputStream given using an image that uses a color pallete.
     */
    private void writeTruecolorImage(OutputStream os, byte[] trns, byte[] plte, byte[] imgData, int h, int w) throws IOException {
        // Always writes colour type 3 at depth 8 from rows that already carry filter bytes. The
        // chunk order IHDR, PLTE, optional tRNS, IDAT, IEND puts tRNS after PLTE and both before
        // IDAT. Compressing before PLTE is written does not change that order.
        byte colorType = 3;

        byte[] compressedImageData;

        os.write(Chunk.SIGNATURE);

        Chunk chunk = Chunk.ihdr(w, h, (byte) 8, colorType, (byte) 0, (byte) 0, (byte) 0);
        os.write(chunk.length());
        os.write(chunk.type());
        os.write(chunk.data());
        os.write(chunk.crc());

        compressedImageData = deflate(imgData);

        chunk = Chunk.plte(plte);

        os.write(chunk.length());
        os.write(chunk.type());
        os.write(chunk.data());
        os.write(chunk.crc());

        if (trns != null) {
            chunk = Chunk.trns(trns);
            os.write(chunk.length());
            os.write(chunk.type());
            os.write(chunk.data());
            os.write(chunk.crc());
        }

        chunk = Chunk.idat(compressedImageData);
        os.write(chunk.length());
        os.write(chunk.type());
        os.write(chunk.data());
        os.write(chunk.crc());


        chunk = Chunk.iend();
        os.write(chunk.length());
        os.write(chunk.type());
        os.write(chunk.data());
        os.write(chunk.crc());
    }

    /**
     * Upper bound on the size of the buffer used while draining the deflater.
     */
    private static final int BUFFER_SIZE = 4096;

    private byte[] deflate(byte[] input) throws IOException {
        final Deflater compresser;
        // BEST_COMPRESSION is used at LOW or MEDIUM, or whenever colour optimisation is on. Only
        // other levels with optimisation off get BEST_SPEED.
        if (this.encoderOptions.getLevel() == CompressionLevel.LOW || this.encoderOptions.getLevel() == CompressionLevel.MEDIUM || this.encoderOptions.getEnabled()) {
            compresser = new Deflater(Deflater.BEST_COMPRESSION);
        } else {
            /* Sets the Compression speed metric */
            compresser = new Deflater(Deflater.BEST_SPEED);
        }

        compresser.setInput(input);
        // The buffer is half the input, capped at 4096 bytes; for example, 1000 bytes of rows give
        // a 500-byte buffer.
        final int bufferSize = Math.min(input.length / 2, BUFFER_SIZE);
        int count;

        try (ByteArrayOutputStream baos = new ByteArrayOutputStream(bufferSize)) {
            // finish marks all input as supplied, so each deflate call produces more of the zlib
            // stream until finished turns true. end then releases the deflater's native memory.
            compresser.finish();
            byte[] buf = new byte[bufferSize];

            while (!compresser.finished()) {
                count = compresser.deflate(buf);
                baos.write(buf, 0, count);
            }
            compresser.end();
            baos.close();
            return baos.toByteArray();
        }
    }
}
