package com.fenrevia.image.tiff;

import com.fenrevia.image.ImageWriter;
import com.fenrevia.image.Watermark;
import com.fenrevia.image.util.ImageUtils;
import org.jpedal.io.filter.Flate;
import com.fenrevia.image.tiff.options.TiffCompressionFormat;
import com.fenrevia.image.tiff.options.TiffEncoderOptions;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.IndexColorModel;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@SuppressWarnings("WeakerAccess")
public class TiffEncoder extends Watermark implements ImageWriter {

    private TiffEncoderOptions options;

    public TiffEncoder(final TiffEncoderOptions options) {
        // A null argument leaves the default options in place.
        this.options = new TiffEncoderOptions();

        if (options != null) {
            this.options = options;
        }
    }

    public TiffEncoder() {
        options = new TiffEncoderOptions();
    }

    @Override
    public void write(final BufferedImage img, final OutputStream out) throws IOException {
        final int height = img.getHeight();
        final int width = img.getWidth();

        // The header written below always points the first IFD at byte 8, so writeImage is given 8
        // as the page start and every offset it computes is absolute from the start of the stream.
        final BufferedImage image = ImageUtils.convertImage(optimiseImage(img));

        writeHeader(out);
        final boolean bigEndian = true;

        writeImage(bigEndian, image, out, width, height, 8);
    }

    /**
     * Append to a TIFF held in memory
     * @param img to be added to the file
     * @param tiff the TIFF so far, or null or empty to start a new one
     * @return the TIFF with the page added
     * @throws IOException
     */
    public byte[] append(final BufferedImage img, final byte[] tiff) throws IOException {
        final File file = File.createTempFile("append", ".tif");
        try {
            if (tiff != null) {
                Files.write(file.toPath(), tiff);
            }
            append(img, file.getPath());
            return Files.readAllBytes(file.toPath());
        } finally {
            Files.delete(file.toPath());
        }
    }

    /**
     * Append to an existing file
     * @param img to be added to the file
     * @param path of file to add page to
     * @throws IOException
     */
    public void append(final BufferedImage img, final String path) throws IOException {
        final BufferedImage image = ImageUtils.convertImage(optimiseImage(img));

        final File f;
        // An existing non-empty file gets a new page chained onto its IFD list, and anything else
        // becomes a new single-page big-endian file.
        if ((f = new File(path)).exists() && f.length() > 0) {
            final int ifdStart = (int) f.length();

            // This writes length % 8 zero bytes before the new page. For example, a 1003-byte file
            // gets 3 zero bytes and the page starts at 1006.
            final int padding = ifdStart % 8;

            try (final RandomAccessFile out = new RandomAccessFile(path, "rw")) {

            final boolean bigEndian;
            byte[] intelBytes = new byte[2];
            // The first two bytes are the TIFF byte order mark. "MM" (77, 77) means big-endian,
            // and any other value is treated as little-endian.
            out.read(intelBytes);

            bigEndian = intelBytes[0] == 77 && intelBytes[1] == 77;

            out.seek(ifdStart);
            for (int i = 0; i < padding; i++) {
                out.write(0);
            }

            final int imageStart = ifdStart + padding;

            // The last IFD's next-offset field is patched to point at the new page before the page
            // itself is written, using the byte order of the existing file.
            writeIfdOffset(bigEndian, out, imageStart);

            // The page is built in memory because writeImage needs an OutputStream. Passing
            // imageStart makes the offsets inside the page match where it lands in the file.
            final ByteArrayOutputStream bos =  new ByteArrayOutputStream();

            writeImage(bigEndian, image, bos, image.getWidth(), image.getHeight(), imageStart);

            bos.close();
            byte[] imageData = bos.toByteArray();

            out.seek(imageStart);
            out.write(imageData);

            }
        }
        else {
            try (final BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(path))) {

            final BufferedImage image2 = image;

            final BufferedOutputStream out = bos;

            final int height = image2.getHeight();
            final int width  = image2.getWidth();

            // These are the same 8 bytes as writeHeader: "MM", magic 42, and the first IFD at
            // offset 8.
            final byte[] header = {77, 77}; // MM = Motorola
            out.write(header);

            final byte[] version = {0, 42};
            out.write(version);

            byte[] ifdLocation = {0, 0, 0, 8}; // start IFD
            out.write(ifdLocation);

            final boolean bigEndian = true;
            writeImage(bigEndian, image2, out, width, height, 8);
            }
        }
    }

    @Deprecated
    public boolean isCompressed() {
        return options.getCompressionFormat() != TiffCompressionFormat.NONE;
    }

    public TiffEncoderOptions getEncoderOptions() {
        return options;
    }

    public void setEncoderOptions(TiffEncoderOptions encoderOptions) {
        this.options = encoderOptions;
    }

    @Deprecated
    public void setXMPMetaData(String metadata) {
        this.options.setXmpMetaData(metadata);
    }

    @Deprecated
    public void setCompressed(boolean compressed) {
        if (compressed) {
            options.setCompressionFormat(TiffCompressionFormat.DEFLATE);
        }
        else {
            options.setCompressionFormat(TiffCompressionFormat.NONE);
        }
    }

    /**
     * This walks the IFD chain from the offset stored at byte 4. Each IFD is a 2-byte entry count,
     * count * 12 bytes of entries, and a 4-byte next offset, and the walk stops at the IFD whose
     * next offset is 0.
     */
    private static void writeIfdOffset(final boolean bigEndian, final RandomAccessFile out, final int offset) throws IOException {
        out.seek(0);
        out.skipBytes(4);
        int ifdLocation = readUInt32(out, bigEndian);

        while (true) {
            out.seek(ifdLocation);

            int fields;
            byte[] fieldsBytes = new byte[2];
            out.read(fieldsBytes);

            if (bigEndian) {
                fields = ((fieldsBytes[0] & 0xff) << 8) | (fieldsBytes[1] & 0xff);
            } else {
                fields = ((fieldsBytes[1] & 0xff) << 8) | (fieldsBytes[0] & 0xff);
            }

            out.skipBytes(fields * 12);

            ifdLocation = readUInt32(out, bigEndian);
            if (ifdLocation == 0) {
                break;
            }
        }
        // After the loop the pointer sits just past the zero next offset, so stepping back 4 bytes
        // lands on the field to overwrite.
        out.seek((int) out.getFilePointer() - 4); //Go back to last offset

        if (bigEndian) {
            // RandomAccessFile.write(int) keeps only the low 8 bits, so the shifts need no
            // masking.
            out.write(offset >> 24);
            out.write(offset >> 16);
            out.write(offset >> 8);
            out.write(offset & 0xff);
        } else {
            out.write(offset & 0xff);
            out.write(offset >> 8);
            out.write(offset >> 16);
            out.write(offset >> 24);
        }
    }

    /**
     * Writes header information to beginning of file or outputstream
     * @param out
     * @throws IOException
     */
    private static void writeHeader(final OutputStream out) throws IOException {
        // MM = Motorola
        // 42 is Tiff magic number
        final byte[] header = {77, 77, 0, 42};
        out.write(header);

        // The first IFD follows directly after this 8-byte header.
        final byte[] ifdLocation = {0, 0, 0, 8}; // start IFD
        out.write(ifdLocation);
    }

    /**
     * Writes padding after data of the given length
     * @param out
     * @param length
     * @throws IOException
     */
    private static void writePadding(final OutputStream out, final int length) throws IOException {
        // This writes length % 8 zero bytes. For example, 13 bytes of data get 5 zero bytes.
        final int padding = length % 8;

        for (int i = 0; i < padding; i++) {
            out.write(0);
        }
    }

    /**
     * Obtain the sample value from a buffered image type
     * @param img image to obtain samples from
     * @return value of the samples from the image
     */
    private static int getSamplesPerPixel(final BufferedImage img) {
        // Types not listed fall through to getPixelData's default branch, which converts them to
        // 3-byte RGB, so 3 is the matching default.
        int samplesPerPixel = 3;
        switch (img.getType()) {
            case BufferedImage.TYPE_INT_ARGB:
            case BufferedImage.TYPE_INT_ARGB_PRE:
            case BufferedImage.TYPE_4BYTE_ABGR:
            case BufferedImage.TYPE_4BYTE_ABGR_PRE:
                samplesPerPixel = 4;
                break;

            case BufferedImage.TYPE_BYTE_BINARY:
            case BufferedImage.TYPE_BYTE_INDEXED:
            case BufferedImage.TYPE_BYTE_GRAY:
            case BufferedImage.TYPE_USHORT_GRAY:
                samplesPerPixel = 1;
                break;
        }

        return samplesPerPixel;
    }

    /**
     * Obtain the size in bits of the image
     * @param img image to obtain size from
     * @return number of bits per sample
     */
    private static int getBitsPerSample(final BufferedImage img) {
        int bitsPerSample = 8;
        switch (img.getType()) {
            case BufferedImage.TYPE_USHORT_GRAY:
                bitsPerSample = 16;
                break;

            case BufferedImage.TYPE_BYTE_BINARY:
                // For TYPE_BYTE_BINARY the depth can be 1, 2 or 4 bits, so it is taken from the
                // color model.
                bitsPerSample = img.getColorModel().getPixelSize();
                break;
        }

        return bitsPerSample;
    }

    /**
     * Obtain the data from a buffered image type
     * @param image image to obtain data from
     * @param compress whether to deflate the data
     * @param level the deflate level, 6 for DEFLATE and 9 for DEFLATE_BETTER_COMPRESSION
     * @return byte array of image data
     */
    private static byte[] getPixelData(final BufferedImage image, final boolean compress, final int level) throws IOException {
        byte[] pixels;
        // Every branch produces interleaved samples, left to right and top to bottom, in the order
        // the IFD describes: R, G, B, then alpha if present.
        switch (image.getType()) {
            case BufferedImage.TYPE_INT_RGB: {
                final int len = image.getWidth() * image.getHeight() * 3;
                pixels = new byte[len];
                int cnt = 0;
                final int[] ints = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
                for (int len2 = image.getWidth() * image.getHeight(), i = 0; i < len2; ++i) {
                    final int val = ints[i];
                    // TYPE_INT_RGB packs each pixel as 0x00RRGGBB, so red is bits 16 to 23.
                    pixels[cnt++] = (byte) (val >> 16);
                    pixels[cnt++] = (byte) (val >> 8);
                    pixels[cnt++] = (byte) val;
                }
                break;
            }
            case BufferedImage.TYPE_INT_ARGB:
            case BufferedImage.TYPE_INT_ARGB_PRE: {
                // Get RGBA - Left to right, top to bottom
                final int len = image.getWidth() * image.getHeight() << 2;
                pixels = new byte[len];

                int cnt = 0;
                final int[] pixelValues = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();

                final int width = image.getWidth();
                final int height = image.getHeight();

                for (int i = 0, imax = height * width; i < imax; ++i) {
                    final int colour = pixelValues[i];
                    pixels[cnt++] = (byte) (colour >> 16); // R
                    pixels[cnt++] = (byte) (colour >> 8); // G
                    pixels[cnt++] = (byte) colour; // B
                    pixels[cnt++] = (byte) (colour >>> 24); // A
                }
                break;
            }
            // TYPE_INT_BGR packs each pixel as 0x00BBGGRR, so the low byte is red.
            case BufferedImage.TYPE_INT_BGR: {
                final int len = image.getWidth() * image.getHeight() * 3;
                pixels = new byte[len];
                int cnt = 0;
                final int[] ints = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
                for (int len2 = image.getWidth() * image.getHeight(), i = 0; i < len2; ++i) {
                    final int val = ints[i];
                    pixels[cnt++] = (byte) val; // R
                    pixels[cnt++] = (byte) (val >> 8); // G
                    pixels[cnt++] = (byte) (val >> 16); // B
                }
                break;
            }
            // The buffer holds B, G, R per pixel and is read as tightly packed pixels starting at
            // index 0.
            case BufferedImage.TYPE_3BYTE_BGR: {
                final byte[] data = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();

                final int height = image.getHeight();
                final int width = image.getWidth();

                final int len = height * width * 3;
                pixels = new byte[len];

                int i = 0;
                int cnt = 0;
                for (int y = 0; y < len/3; y++) {
                    pixels[cnt++] = data[i + 2]; // r
                    pixels[cnt++] = data[i + 1]; // g
                    pixels[cnt++] = data[i];     // b
                    i += 3;
                }
                break;
            }
            // The buffer holds A, B, G, R per pixel. Alpha is moved last so it becomes the extra
            // fourth sample.
            case BufferedImage.TYPE_4BYTE_ABGR:
            case BufferedImage.TYPE_4BYTE_ABGR_PRE: {
                final byte[] data = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
                final int height = image.getHeight();
                final int width = image.getWidth();

                final int len = height * width << 2;
                pixels = new byte[len];
                int i = 0;
                int cnt = 0;

                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        pixels[cnt++] = data[i + 3]; // r
                        pixels[cnt++] = data[i + 2]; // g
                        pixels[cnt++] = data[i + 1]; // b
                        pixels[cnt++] = data[i]; // a
                        i += 4;
                    }
                }
                break;
            }
            case BufferedImage.TYPE_BYTE_GRAY:
            case BufferedImage.TYPE_BYTE_BINARY:
            case BufferedImage.TYPE_BYTE_INDEXED:
                // These layouts already match TIFF (one byte per sample, or packed bits for
                // binary), so the raster's own array is returned without copying.
                pixels = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
                break;
            case BufferedImage.TYPE_USHORT_GRAY: {
                final short[] data = ((DataBufferUShort) image.getRaster().getDataBuffer()).getData();
                // This uses two bytes per sample and always writes the most significant byte
                // first.
                pixels = new byte[image.getWidth() * image.getHeight() << 1];
                int cnt = 0;
                for (int i = 0, next, imax = pixels.length/2; i < imax; i++) {
                    next = data[i] & 0xffff;
                    pixels[cnt++] = (byte) (next >> 8); // MSB
                    pixels[cnt++] = (byte) next; // LSB
                }
                break;
            }
            // Any other type is drawn onto an INT_RGB image, so alpha is dropped and the output is
            // 3 samples per pixel, matching getSamplesPerPixel.
            default: {
                final BufferedImage img = image;
                final int height = img.getHeight();
                final int width = img.getWidth();

                final int len = width * height * 3;
                pixels = new byte[len];
                int cnt = 0;
                final BufferedImage img2 = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                final Graphics2D g2 = img2.createGraphics(); // create rgb type
                g2.drawImage(img, 0, 0, null);

                final int[] pixelValues = ((DataBufferInt) img2.getRaster().getDataBuffer()).getData();

                for (int i = 0, colour, imax = height * width; i < imax; ++i) {
                    colour = pixelValues[i];
                    pixels[cnt++] = (byte) (colour >> 16); // R
                    pixels[cnt++] = (byte) (colour >> 8); // G
                    pixels[cnt++] = (byte) colour; // B
                }

                break;
            }
        }

        // The whole buffer is deflated as one strip, so StripByteCounts later records the
        // compressed length.
        if (compress) {
            return Flate.encode(pixels, level);
        }

        return pixels;
    }

    /**
     * Obtain the size of a colormap as used in IndexColorModel
     * @param image to obtain colormap size from
     * @return colormap size
     */
    private static int getColorMapSize(final BufferedImage image) {
        int colorMapSize = 0;
        switch (image.getType()) {
            case BufferedImage.TYPE_BYTE_BINARY:
            case BufferedImage.TYPE_BYTE_INDEXED:
                // The size is 2^pixel size. For example, 8-bit indexed gives 256 entries and 1-bit
                // binary gives 2.
                colorMapSize = (int) Math.pow(2, ((IndexColorModel) image.getColorModel()).getPixelSize());
                break;
        }

        return colorMapSize;
    }

    /**
     * Obtain the color map data from a buffered image type
     * @param image to obtain colormap data from
     * @return byte array of colormap data
     */
    private static byte[] getColorMap(final BufferedImage image) {
        byte[] colorMap = null;
        switch (image.getType()) {
            case BufferedImage.TYPE_BYTE_BINARY:
            case BufferedImage.TYPE_BYTE_INDEXED:
                final IndexColorModel model = (IndexColorModel) image.getColorModel();
                final int mapSize = getColorMapSize(image);
                int index = 0;

                // A TIFF ColorMap holds 3 * entries 16-bit values. For example, 256 entries give
                // 1536 bytes.
                colorMap = new byte[mapSize*3<<1]; // coping with the fact we use 16 bits in tiff

                final byte[] reds = new byte[mapSize];
                model.getReds(reds);

                final byte[] greens = new byte[mapSize];
                model.getGreens(greens);

                final byte[] blues = new byte[mapSize];
                model.getBlues(blues);

                // Write out all reds, then all greens, then all blues as 16 bit values
                int position = 0;
                while (position < reds.length) {
                    // Each 8-bit component v fills both bytes of its two-byte slot (v * 257), so
                    // 255 becomes 65535. Entries beyond the model's own map size stay zero.
                    colorMap[index] = reds[position];
                    colorMap[index + 1] = reds[position];
                    index += 2;
                    ++position;
                }

                position = 0;
                while (position < greens.length) {
                    colorMap[index] = greens[position];
                    colorMap[index + 1] = greens[position];
                    index += 2;
                    ++position;
                }

                position = 0;
                while (position < blues.length) {
                    colorMap[index] = blues[position];
                    colorMap[index + 1] = blues[position];
                    index += 2;
                    ++position;
                }

                break;
        }

        return colorMap;
    }

    /**
     * Write out the TIFF file
     * @param image - image for the tiff
     * @param out - write to be used
     * @param width - image width
     * @param height - image height
     * @param startOffset - location of page
     */
    private void writeImage(final boolean bigEndian, final BufferedImage image, final OutputStream out, final int width, final int height, final int startOffset) throws IOException {
        final boolean compress = options.getCompressionFormat() != TiffCompressionFormat.NONE;
        final int level = options.getCompressionFormat() == TiffCompressionFormat.DEFLATE ? 6 : 9;

        String sXMP;
        // The XMP packet is encoded as UTF-8.
        byte[] xmp = (sXMP = options.getXmpMetaData()) != null ? sXMP.getBytes(StandardCharsets.UTF_8) : null;

        boolean grayscale = image.getType() == BufferedImage.TYPE_BYTE_GRAY || image.getType() == BufferedImage.TYPE_USHORT_GRAY;
        int samplesPerPixel = getSamplesPerPixel(image);
        int bitsPerSample = getBitsPerSample(image);
        byte[] colormap = getColorMap(image);

        // These are the 12 entries always written below: width, height, bits per sample,
        // compression, photometric, strip offsets, samples per pixel, rows per strip, strip byte
        // counts, x resolution, y resolution and resolution unit. The count must equal the entries
        // actually written, or readers misplace the next-IFD offset.
        int ifds = 12;

        if (colormap != null) {
            ++ifds;
        }

        if (xmp != null) {
            ++ifds;
        }

        // decide which photometric tag to use
        final int photometric;
        if (grayscale) {
            // A photometric value of 1 means 0 is black. It is used for both 8- and 16-bit gray.
            photometric = 1;
        }
        else if (colormap != null) {
            photometric = TiffTag.RGB_Palette.code;
        }
        else {
            photometric = TiffTag.RGB.code;
        }

        // 16-bit samples follow the file's byte order, so they are swapped before deflating for a
        // little-endian file.
        final boolean swap = !bigEndian && image.getType() == BufferedImage.TYPE_USHORT_GRAY;
        byte[] pixelData = getPixelData(image, compress && !swap, level);
        if (swap) {
            for (int i = 0; i + 1 < pixelData.length; i += 2) {
                final byte msb = pixelData[i];
                pixelData[i] = pixelData[i + 1];
                pixelData[i + 1] = msb;
            }
            if (compress) {
                pixelData = Flate.encode(pixelData, level);
            }
        }

        // An IFD is a 2-byte count, then 12 bytes per entry, then a 4-byte next offset. At offset
        // 8 with 12 entries it ends at 8 + 2 + 144 + 4 = 158.
        int ifdEnd = (startOffset + 2 + ifds*12 + 4);
        int bpsOffset = ifdEnd;

        int xres = 0;
        int yres = 0;

        // Several bits-per-sample values do not fit the 4-byte value field, so they are stored out
        // of line. For RGB at offset 8 that is 6 bytes, putting xres at 164, yres at 172 and the
        // data at 180.
        if (samplesPerPixel > 1) { // bits per sample values are stored after the IFD
            ifdEnd += samplesPerPixel * 2;
            xres = ifdEnd;
        }
        else {
            xres = ifdEnd;
        }

        // Each rational is two uint32 values, which is 8 bytes.
        yres = xres + 8;

        // After the IFD the order is: bits per sample, xres, yres, XMP, colormap, pixels. The
        // writes after the IFD must keep this order.
        int xmpOffset = yres + 8;
        int clutOffset = xmpOffset;
        int dataOffset = xmpOffset;

        if (xmp != null) {
            dataOffset += xmp.length;
            clutOffset += xmp.length;
        }

        if (colormap != null) {
            dataOffset += colormap.length;
        }

        // The entry count must come first in the IFD, before any entry.
        writeUInt16(out, bigEndian, ifds);

        // WRITE OUT IFDS
        writeShortTagAlt(out, bigEndian, TiffTag.ImageWidth.code, width);
        writeShortTagAlt(out, bigEndian, TiffTag.ImageHeight.code, height);

        // Samples per pixel/ bits per sample
        writeUInt16(out, bigEndian, TiffTag.BitsPerSample.code);
        // Type 3 is SHORT.
        writeUInt16(out, bigEndian, 3);

        if (samplesPerPixel == 1) {
            // A single value is placed left-justified in the 4-byte value field and padded with
            // zeros.
            writeUInt32(out, bigEndian, 1);
            writeUInt16(out, bigEndian, bitsPerSample);
            writeUInt16(out, bigEndian, 0);
        }
        else {
            writeUInt32(out, bigEndian, samplesPerPixel);
            writeUInt32(out, bigEndian, bpsOffset);
        }

        // Compression type
        int compression = 1;
        if (compress) {
            // Code 8 is deflate compression.
            compression = 8;
        }

        writeShortTag(out, bigEndian, TiffTag.Compression.code, compression);

        // Color type
        writeShortTag(out, bigEndian, TiffTag.PhotometricInterpolation.code, photometric);

        // Offset to pixel data
        writeLongTag(out, bigEndian, TiffTag.StripOffsets.code, dataOffset);

        // Samples per pixel
        writeShortTag(out, bigEndian, TiffTag.SamplesPerPixel.code, samplesPerPixel);

        // Image height
        writeLongTag(out, bigEndian, TiffTag.RowsPerStrip.code, height);

        // Byte count strip 0
        writeLongTag(out, bigEndian, TiffTag.StripByteCounts.code, pixelData.length);

        // H resolution
        writeRationalTag(out, bigEndian, TiffTag.Xresolution.code, xres);

        // V resolution
        writeRationalTag(out, bigEndian, TiffTag.Yresolution.code, yres);

        // Resolution units
        writeShortTag(out, bigEndian, TiffTag.ResolutionUnit.code, options.getResolutionUnit().value);

        if (colormap != null) {
            writeUInt16(out, bigEndian, TiffTag.ColorMap.code);
            writeUInt16(out, bigEndian, 3);
            // The count is the number of 16-bit values, which is three per palette entry.
            writeUInt32(out, bigEndian, getColorMapSize(image) * 3);
            writeUInt32(out, bigEndian, clutOffset);
        }

        // XMP
        if (xmp != null) {
            writeUInt16(out, bigEndian, TiffTag.XMP.code);
            // Type 1 is BYTE, so the count is the XMP length in bytes.
            writeUInt16(out, bigEndian, 1);
            writeUInt32(out, bigEndian, xmp.length);
            writeUInt32(out, bigEndian, xmpOffset);
        }

        // Write address of next IFD (not used)
        writeUInt32(out, bigEndian, 0);

        if (samplesPerPixel > 1) {
            for (int i = 0; i < samplesPerPixel; ++i) {
                writeUInt16(out, bigEndian, bitsPerSample);
            }
        }

        // This writes four uint32 values: xres numerator and denominator, then yres numerator and
        // denominator.
        int dpi = 1; // numerator and denominator of both resolutions
        writeUInt32(out, bigEndian, options.getXResolution() > 0 ? options.getXResolution() : dpi);
        writeUInt32(out, bigEndian, dpi);
        writeUInt32(out, bigEndian, options.getYResolution() > 0 ? options.getYResolution() : dpi);
        writeUInt32(out, bigEndian, dpi);

        // Write data
        if (xmp != null) {
            out.write(xmp);
        }

        if (colormap != null) {
            out.write(colormap);
        }

        out.write(pixelData);

        writePadding(out, pixelData.length);
    }

    /**
     * Writes a short tag and its value
     * @param out stream to write to
     * @param tag embedded value
     * @param value embedded value
     * @throws IOException
     */
    private static void writeShortTag(final OutputStream out, final boolean bigEndian, final int tag, final int value) throws IOException {
        // An IFD entry is tag (2 bytes), type (2), count (4) and value or offset (4). Type 3 is
        // SHORT, and the value is followed by 2 zero bytes.
        writeUInt16(out, bigEndian, tag);
        writeUInt16(out, bigEndian, 3);
        writeUInt32(out, bigEndian, 1);
        writeUInt16(out, bigEndian, value);
        writeUInt16(out, bigEndian, 0);
    }

    /**
     * Writes a short tag and its value
     * @param out stream to write to
     * @param tag embedded value
     * @param value embedded value
     * @throws IOException
     */
    private static void writeShortTagAlt(final OutputStream out, final boolean bigEndian, final int tag, final int value) throws IOException {
        // The bytes written are identical to writeShortTag.
        writeUInt16(out, bigEndian, tag);
        writeUInt16(out, bigEndian, 3);
        writeUInt32(out, bigEndian, 1);
        writeUInt16(out, bigEndian, value);
        writeUInt16(out, bigEndian, 0);
    }

    /**
     * Writes a long tag and its value
     * @param out stream to write to
     * @param tag embedded value
     * @param value embedded value
     * @throws IOException
     */
    private static void writeLongTag(final OutputStream out, final boolean bigEndian, final int tag, final int value) throws IOException {
        writeUInt16(out, bigEndian, tag);
        // Type 4 is LONG, which fills the whole 4-byte value field.
        writeUInt16(out, bigEndian, 4);
        writeUInt32(out, bigEndian, 1);
        writeUInt32(out, bigEndian, value);
    }

    /**
     * Writes a rational tag and its value
     * @param out stream to write to
     * @param tag embedded value
     * @param value pointer location
     * @throws IOException
     */
    private static void writeRationalTag(final OutputStream out, final boolean bigEndian, final int tag, final int value)throws IOException {
        writeUInt16(out, bigEndian, tag);
        // Type 5 is RATIONAL. It does not fit in 4 bytes, so the value field holds the offset of
        // its 8 bytes.
        writeUInt16(out, bigEndian, 5);
        writeUInt32(out, bigEndian, 1);
        writeUInt32(out, bigEndian, value);
    }

    /**
     * Reads a 32 bit unsigned integer value from the file
     * @param buf file to read from
     * @return The 32bit unsigned value
     */
    private static int readUInt32(final RandomAccessFile buf, final boolean bigEndian) throws IOException {
        byte[] ints = new byte[4];
        buf.read(ints);

        if (bigEndian) {
            return ((ints[0] & 0xff) << 24) | ((ints[1] & 0xff) << 16) | ((ints[2] & 0xff) <<  8) | (ints[3] & 0xff);
        }
        else {
            return ((ints[3] & 0xff) << 24) | ((ints[2] & 0xff) << 16) | ((ints[1] & 0xff) << 8) | (ints[0] & 0xff);
        }
    }

    /**
     * Write out a 32bit unsigned integer value to <code>buffer</code>
     * This is used because of the way java treats primitive unsigned types
     * @param buffer outputstream
     * @param val unsigned value to be written out
     */
    private static void writeUInt32(final OutputStream buffer, final boolean bigEndian, final int val) throws IOException {
        if (bigEndian) { // BIG_ENDIAN
            // OutputStream.write(int) keeps only the low 8 bits, so the shifts need no masking.
            buffer.write(val >>> 24);
            buffer.write(val >> 16);
            buffer.write(val >> 8);
            buffer.write(val & 0xff);
        } else { // LITTLE_ENDIAN
            buffer.write(val & 0xff);
            buffer.write(val >> 8);
            buffer.write(val >> 16);
            buffer.write(val >> 24);
        }
    }

    /**
     * Write out a 16bit unsigned integer value to <code>buffer</code>
     * This is used because of the way java treats primitive unsigned types
     * @param buffer ouputstream
     * @param val unsigned value to be written out
     */
    private static void writeUInt16(final OutputStream buffer, final boolean bigEndian, final int val) throws IOException {
        if (bigEndian) { // BIG_ENDIAN
            buffer.write(val >> 8);
            buffer.write(val & 0xff);
        } else { // LITTLE_ENDIAN
            buffer.write(val & 0xff);
            buffer.write(val >> 8);
        }
    }
}
