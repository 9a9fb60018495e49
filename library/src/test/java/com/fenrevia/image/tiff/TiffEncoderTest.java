/*
 * Writes images with the TIFF encoder and reads them back with the JDK's TIFF reader, checking
 * pixels and the tags written. Covered are each compression option with resolution settings, a
 * palette image written by format name, a 16-bit grey page appended to an existing little-endian
 * file, and an RGBA image of TYPE_CUSTOM. reader() and directory() give each test that reader and
 * the tags of the first page.
 */
package com.fenrevia.image.tiff;

import static com.fenrevia.image.TestImages.assertPixels;
import static com.fenrevia.image.TestImages.assertSamples;
import static com.fenrevia.image.TestImages.customRgba;
import static com.fenrevia.image.TestImages.pattern;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenrevia.image.JDeli;
import com.fenrevia.image.tiff.options.TiffCompressionFormat;
import com.fenrevia.image.tiff.options.TiffEncoderOptions;
import com.fenrevia.image.tiff.options.TiffResolutionUnit;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Iterator;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.plugins.tiff.TIFFDirectory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class TiffEncoderTest {

    /**
     * The JDK's TIFF reader (another on the class path reports resolutions in its own units)
     */
    private static ImageReader reader(final byte[] tiff) throws Exception {
        ImageReader reader = null;
        // Takes readers for "tiff" until one has a class name starting with com.sun.; if none
        // does, it.next() throws NoSuchElementException and the test fails.
        for (final Iterator<ImageReader> it = ImageIO.getImageReadersByFormatName("tiff"); reader == null || !reader.getClass().getName().startsWith("com.sun."); ) {
            reader = it.next();
        }
        reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(tiff)));
        return reader;
    }

    private static TIFFDirectory directory(final ImageReader reader) throws Exception {
        return TIFFDirectory.createFromMetadata(reader.getImageMetadata(0));
    }

    /**
     * Each compression reads back exact with its alpha; deflate is compression 8; the resolution of the options is written
     */
    @ParameterizedTest
    @EnumSource(TiffCompressionFormat.class)
    void writesEachCompression(final TiffCompressionFormat compression) throws Exception {
        final BufferedImage img = pattern(BufferedImage.TYPE_INT_ARGB, 40, 30);
        // One half-transparent pixel, so alpha lost on writing would not read back equal.
        img.setRGB(3, 4, 0x80123456);
        final TiffEncoderOptions options = new TiffEncoderOptions();
        options.setCompressionFormat(compression);
        options.setXResolution(300);
        options.setYResolution(150);
        options.setResolutionUnit(TiffResolutionUnit.INCH);
        final ImageReader reader = reader(JDeli.write(img, options));

        assertPixels(img, reader.read(0), 0);
        final TIFFDirectory dir = directory(reader);
        // Tag 259 is Compression: 1 for NONE, and the assertion expects 8 (Deflate) for every
        // other enum value.
        assertEquals(compression == TiffCompressionFormat.NONE ? 1 : 8, dir.getTIFFField(259).getAsInt(0));
        // Tags 282 and 283 are the X and Y resolution as rationals, 300/1 and 150/1; tag 296,
        // ResolutionUnit, is 2 for inches.
        assertArrayEquals(new long[]{300, 1}, dir.getTIFFField(282).getAsRational(0));
        assertArrayEquals(new long[]{150, 1}, dir.getTIFFField(283).getAsRational(0));
        assertEquals(2, dir.getTIFFField(296).getAsInt(0));
    }

    /**
     * By name with default options: compressed, and palette colours kept exactly
     */
    @Test
    void writesPaletteByNameCompressed() throws Exception {
        final byte[] v = {0, (byte) 255, 7, (byte) 128};
        // A 2-bit palette of four entries: (0, 255, 0), (255, 0, 255), (7, 1, 7) and (128, 2,
        // 128); green values 0, 1 and 2 lie next to each other, so the colours must be kept
        // exactly.
        final BufferedImage img = new BufferedImage(9, 5, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(2, 4, v, new byte[]{(byte) 255, 0, 1, 2}, v));
        for (int i = 0; i < 45; i++) {
            // i % 4 cycles through all four indexes over the 45 pixels of the 9 by 5 image.
            img.getRaster().setSample(i % 9, i / 9, 0, i % 4);
        }
        final File file = File.createTempFile("palette", ".tif");
        file.deleteOnExit();
        JDeli.write(img, "tiff", file);
        final ImageReader reader = reader(Files.readAllBytes(file.toPath()));

        assertPixels(img, reader.read(0), 0);
        assertEquals(8, directory(reader).getTIFFField(259).getAsInt(0));
    }

    /**
     * A 16-bit grey page appended to a little-endian file (one 1x1 grey page) is written in that byte order
     */
    @Test
    void appends16BitGreyToLittleEndianFile() throws Exception {
        final ByteBuffer first = ByteBuffer.allocate(111).order(ByteOrder.LITTLE_ENDIAN);
        first.put(new byte[]{'I', 'I'}).putShort((short) 42).putInt(8).putShort((short) 8);
        for (final int[] e : new int[][]{{256, 3, 1}, {257, 3, 1}, {258, 3, 8}, {259, 3, 1}, {262, 3, 1}, {273, 4, 110}, {278, 3, 1}, {279, 4, 1}}) {
            // Each 12-byte entry is tag, type (3 SHORT, 4 LONG), count 1 and value; written as a
            // little-endian int, a SHORT value sits in the first two bytes of the field. Together
            // they describe a 1x1 8-bit uncompressed BlackIsZero image with one strip of 1 byte at
            // offset 110.
            first.putShort((short) e[0]).putShort((short) e[1]).putInt(1).putInt(e[2]);
        }
        final BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_USHORT_GRAY);
        for (int i = 0; i < 1200; i++) {
            // The largest sample is 1199 * 50 = 59950, inside the 16-bit range.
            img.getRaster().setSample(i % 40, i / 40, 0, i * 50);
        }
        // putInt(0) ends the list of directories; 8 header + 2 count + 96 entries + 4 = 110 bytes,
        // so the last of the 111 bytes is the pixel.
        final byte[] tiff = new TiffEncoder().append(img, first.putInt(0).array());
        // Page 1 is the appended image; page 0 is the 1x1 page.
        assertSamples(img, reader(tiff).read(1), 0);
    }

    /**
     * An RGBA image of TYPE_CUSTOM keeps its alpha
     */
    @Test
    void keepsAlphaOfCustomImage() throws Exception {
        final BufferedImage img = customRgba(40, 30);
        assertPixels(img, reader(JDeli.write(img, "tiff")).read(0), 1);
    }
}
