/*
 * Round-trips images between JDeli and the JDK's ImageIO PNG support: ImageIO writes files for
 * JDeli to read, and JDeli writes bytes that ImageIO reads back, compared pixel by pixel in packed
 * ARGB. Some PNGs are built by hand, chunk by chunk, with filtered scanlines and a zlib-compressed
 * IDAT, to reach the 16-bit and Adam7 decoding paths with known sample values. Further tests cover
 * compression and colour options, sub-images, file conversion, format support and the errors for
 * unknown formats and empty files.
 */
package com.fenrevia.image.png;

import com.fenrevia.image.JDeli;
import com.fenrevia.image.Watermark;
import com.fenrevia.image.encoder.OutputFormat;
import com.fenrevia.image.png.options.PngCompressionFormat;
import com.fenrevia.image.png.options.PngEncoderOptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import static com.fenrevia.image.TestImages.assertSamples;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PngTest {

    @TempDir
    Path dir;

    /**
     * Every channel stays inside its byte at 37x23: red reaches 36*6 = 216, green 22*8 = 176 and
     * blue 58*3 = 174, while alpha wraps as (7x+y) & 0xff, giving 18 at x=36, y=22. Types without
     * alpha drop it and reduced types store their own conversion, which is what the tests then
     * compare against.
     */
    static BufferedImage image(final int type) {
        final BufferedImage image = new BufferedImage(37, 23, type);
        for (int y = 0; y < 23; y++) {
            for (int x = 0; x < 37; x++) {
                image.setRGB(x, y, (x * 7 + y & 0xff) << 24 | x * 6 << 16 | y * 8 << 8 | (x + y) * 3);
            }
        }
        return image;
    }

    /**
     * Compares packed ARGB values from getRGB, so a pixel differs if any channel, alpha included,
     * differs; the message names the first failing pixel.
     */
    static void assertSamePixels(final BufferedImage expected, final BufferedImage actual) {
        assertEquals(expected.getWidth(), actual.getWidth());
        assertEquals(expected.getHeight(), actual.getHeight());
        for (int y = 0; y < expected.getHeight(); y++) {
            for (int x = 0; x < expected.getWidth(); x++) {
                assertEquals(expected.getRGB(x, y), actual.getRGB(x, y), "pixel " + x + "," + y);
            }
        }
    }

    @Test
    void readsEachColourTypeFromFileBytesAndStream() throws Exception {
        final int[] types = {BufferedImage.TYPE_INT_RGB, BufferedImage.TYPE_INT_ARGB, BufferedImage.TYPE_BYTE_GRAY,
                BufferedImage.TYPE_BYTE_INDEXED, BufferedImage.TYPE_BYTE_BINARY};
        // Each colour type is written by ImageIO and read by JDeli from the file, from its bytes
        // and from a stream over the same bytes, all three giving the same pixels.
        for (final int type : types) {
            final BufferedImage image = image(type);
            final File file = dir.resolve("in" + type + ".png").toFile();
            ImageIO.write(image, "png", file);
            final byte[] bytes = Files.readAllBytes(file.toPath());
            assertSamePixels(image, JDeli.read(file));
            assertSamePixels(image, JDeli.read(bytes));
            assertSamePixels(image, JDeli.read(new ByteArrayInputStream(bytes)));
        }
    }

    @Test
    void reads16BitGreyWithSubFilteredRows() throws Exception {
        // the Sub filter works on bytes, so the low byte of each sample is filtered as well as the high one
        final ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < 5; y++) {
            // Filter type 1, Sub, starts each scanline.
            raw.write(1);
            for (int x = 0; x < 7; x++) {
                // left is the previous sample on the row, or 0 at x=0 where Sub has no byte to its
                // left.
                final int left = x == 0 ? 0 : (x - 1) * 1231 + y * 977;
                // High and low bytes are each reduced by the same byte of the previous sample, two
                // bytes back; write keeps only the low 8 bits, so a negative difference wraps. For
                // y=0, x=2 the sample 2462 (0x099E) minus 1231 (0x04CF) gives a high byte of 5 and
                // a low byte of 0xCF.
                raw.write((x * 1231 + y * 977 >> 8) - (left >> 8));
                raw.write(x * 1231 + y * 977 - left);
            }
        }
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        // Width 7, height 5, bit depth 16, colour type 0 (grey), and zero for compression, filter
        // and interlace.
        chunk(png, "IHDR", new byte[]{0, 0, 0, 7, 0, 0, 0, 5, 16, 0, 0, 0, 0});
        final ByteArrayOutputStream idat = new ByteArrayOutputStream();
        // DeflaterOutputStream writes the zlib wrapper IDAT needs; closing it finishes the stream
        // before idat is read.
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
            z.write(raw.toByteArray());
        }
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        final BufferedImage read = JDeli.read(png.toByteArray());
        for (int y = 0; y < 5; y++) {
            for (int x = 0; x < 7; x++) {
                // Reading the raster sample checks the full 16-bit value, up to 6*1231 + 4*977 =
                // 11294, which getRGB would cut to 8 bits.
                assertEquals(x * 1231 + y * 977, read.getRaster().getSample(x, y, 0), x + "," + y);
            }
        }
    }

    @Test
    void readsInterlacedGreyWithAlpha() throws Exception {
        // 100x84 leaves 4 columns and 4 rows in the last 8x8 block of the Adam7 passes
        final ComponentColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), true, false, Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
        final BufferedImage image = new BufferedImage(cm, cm.createCompatibleWritableRaster(100, 84), false, null);
        for (int y = 0; y < 84; y++) {
            for (int x = 0; x < 100; x++) {
                // The sums are masked after adding, so both grey and alpha run through the whole 0
                // to 255 range across the image.
                image.getRaster().setPixel(x, y, new int[]{x * 5 + y * 3 & 255, x * 2 + y * 7 & 255});
            }
        }
        final ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
        final ImageWriteParam param = writer.getDefaultWriteParam();
        // The JDK PNG writer interlaces with Adam7 when progressive mode is MODE_DEFAULT.
        param.setProgressiveMode(ImageWriteParam.MODE_DEFAULT);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(image, null, null), param);
        }
        final BufferedImage read = JDeli.read(out.toByteArray());
        // The alpha channel must survive the read, not just the grey samples.
        assertTrue(read.getColorModel().hasAlpha());
        assertSamples(image, read, 0);
    }

    @Test
    void readsInterlacedSmallImageUpFilteredFromEachPassStart() throws Exception {
        // 3x3: passes 2 and 3 have no columns or rows; every scan uses the Up filter, which sees zeros on a pass's first scan
        final int[][] passes = {{0, 0, 8, 8}, {4, 0, 8, 8}, {0, 4, 4, 8}, {2, 0, 4, 4}, {0, 2, 2, 4}, {1, 0, 2, 2}, {0, 1, 1, 2}};
        final ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (final int[] pass : passes) {
            // above starts as zeros for each pass, since Up treats the line before a pass's first
            // scan as zero.
            byte[] above = new byte[3];
            // pass[0] < 3 skips passes with no columns, which write no scans and not even a filter
            // byte.
            for (int y = pass[1]; y < 3 && pass[0] < 3; y += pass[3]) {
                // Filter type 2 is Up.
                raw.write(2);
                final ByteArrayOutputStream scan = new ByteArrayOutputStream();
                for (int x = pass[0], i = 0; x < 3; x += pass[2], i++) {
                    scan.write(40 * x + 70 * y + 10);
                    // Each byte is the pixel minus the same position in the pass's previous scan,
                    // wrapped to 8 bits; in the sixth pass at x=1 the scan at y=2 writes 190 - 50
                    // = 140. Values peak at 40*2 + 70*2 + 10 = 230, inside a byte.
                    raw.write(40 * x + 70 * y + 10 - above[i]);
                }
                above = scan.toByteArray();
            }
        }
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        // Width 3, height 3, 8-bit grey, and interlace method 1, which is Adam7.
        chunk(png, "IHDR", new byte[]{0, 0, 0, 3, 0, 0, 0, 3, 8, 0, 0, 0, 1});
        final ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
            z.write(raw.toByteArray());
        }
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        final BufferedImage read = JDeli.read(png.toByteArray());
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) {
                assertEquals(40 * x + 70 * y + 10, read.getRaster().getSample(x, y, 0), x + "," + y);
            }
        }
    }

    /**
     * Writes one chunk as the PNG format lays it out: big-endian data length, four-byte type,
     * data, then a CRC-32 over type and data but not the length.
     */
    private static void chunk(final ByteArrayOutputStream png, final String type, final byte[] data) throws IOException {
        final CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        final DataOutputStream out = new DataOutputStream(png);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        // getValue returns the CRC in a long; the int cast keeps its low 32 bits, which writeInt
        // stores big-endian.
        out.writeInt((int) crc.getValue());
    }

    @Test
    void writesByNameFormatAndOptions() throws Exception {
        final BufferedImage image = image(BufferedImage.TYPE_INT_ARGB);
        final File file = dir.resolve("out.png").toFile();
        // Writes by format name to a file here and by OutputFormat to a stream below, each read
        // back with ImageIO.
        JDeli.write(image, "png", file);
        assertSamePixels(image, ImageIO.read(file));

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        JDeli.write(image, OutputFormat.PNG, out);
        assertSamePixels(image, ImageIO.read(new ByteArrayInputStream(out.toByteArray())));

        // Every compression format the options offer must still decode to the same grey pixels.
        for (final PngCompressionFormat format : PngCompressionFormat.values()) {
            final BufferedImage grey = image(BufferedImage.TYPE_BYTE_GRAY);
            final PngEncoderOptions options = new PngEncoderOptions();
            options.setCompressionFormat(format);
            final BufferedImage written = ImageIO.read(new ByteArrayInputStream(JDeli.write(grey, options)));
            assertSamePixels(grey, written);
        }
    }

    @Test
    void writesShortRgbAndBgrWithColourOptimisation() throws Exception {
        // a 565 image is packed as 8-bit RGB; a BGR image of few colours gets a palette with red and blue in place
        final BufferedImage rgb565 = image(BufferedImage.TYPE_USHORT_565_RGB);
        assertSamePixels(rgb565, ImageIO.read(new ByteArrayInputStream(JDeli.write(rgb565, new PngEncoderOptions()))));
        final BufferedImage bgr = new BufferedImage(37, 23, BufferedImage.TYPE_INT_BGR);
        for (int i = 0; i < 37 * 23; i++) {
            // Columns 0 to 17 are red and 18 to 36 green-blue, so the image holds only two
            // colours.
            bgr.setRGB(i % 37, i / 37, i % 37 < 18 ? 0xff0000 : 0x00ff80);
        }
        final PngEncoderOptions options = new PngEncoderOptions();
        options.setEnabled(true);
        assertSamePixels(bgr, ImageIO.read(new ByteArrayInputStream(JDeli.write(bgr, options))));
    }

    @Test
    void writesSubImageAsItsOwnPixels() throws Exception {
        // a sub-image shares its parent's pixel array from an offset, which the encoder must not read from the start
        final BufferedImage sub = image(BufferedImage.TYPE_INT_RGB).getSubimage(5, 3, 20, 11);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        JDeli.write(sub, OutputFormat.PNG, out);
        assertSamePixels(sub, ImageIO.read(new ByteArrayInputStream(out.toByteArray())));
    }

    @Test
    void convertsPngToPng() throws Exception {
        final BufferedImage image = image(BufferedImage.TYPE_INT_RGB);
        final File in = dir.resolve("in.png").toFile();
        final File out = dir.resolve("out.png").toFile();
        ImageIO.write(image, "png", in);
        JDeli.convert(in, out);
        // The expected pixels come from Watermark.optimiseImage on the source instead of the
        // source itself, so convert's output is held to that method's result.
        assertSamePixels(Watermark.optimiseImage(image), ImageIO.read(out));
    }

    @Test
    void supportAndErrors() throws Exception {
        assertTrue(JDeli.isImageSupportedForInput("png"));
        assertTrue(JDeli.isImageSupportedForOutput("png"));
        final BufferedImage image = image(BufferedImage.TYPE_INT_RGB);
        // An unknown format name fails with an IOException whose message says writing is
        // unsupported.
        final IOException e = assertThrows(IOException.class, () -> JDeli.write(image, "nosuchformat", dir.resolve("x.nosuchformat").toFile()));
        assertTrue(e.getMessage().contains("not supported yet for writing"));
        final File empty = Files.createFile(dir.resolve("empty.png")).toFile();
        // Reading an empty file fails with a RuntimeException rather than an IOException.
        final RuntimeException zero = assertThrows(RuntimeException.class, () -> JDeli.read(empty));
        assertTrue(zero.getMessage().startsWith("Zero Length file"));
    }
}
