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
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static com.fenrevia.image.TestImages.assertSamples;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PngTest {

    @TempDir
    Path dir;

    static BufferedImage image(final int type) {
        final BufferedImage image = new BufferedImage(37, 23, type);
        for (int y = 0; y < 23; y++) {
            for (int x = 0; x < 37; x++) {
                image.setRGB(x, y, (x * 7 + y & 0xff) << 24 | x * 6 << 16 | y * 8 << 8 | (x + y) * 3);
            }
        }
        return image;
    }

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
    void readsInterlacedGreyWithAlpha() throws Exception {
        // 100x84 leaves 4 columns and 4 rows in the last 8x8 block of the Adam7 passes
        final ComponentColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), true, false, Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
        final BufferedImage image = new BufferedImage(cm, cm.createCompatibleWritableRaster(100, 84), false, null);
        for (int y = 0; y < 84; y++) {
            for (int x = 0; x < 100; x++) {
                image.getRaster().setPixel(x, y, new int[]{x * 5 + y * 3 & 255, x * 2 + y * 7 & 255});
            }
        }
        final ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
        final ImageWriteParam param = writer.getDefaultWriteParam();
        param.setProgressiveMode(ImageWriteParam.MODE_DEFAULT);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(image, null, null), param);
        }
        final BufferedImage read = JDeli.read(out.toByteArray());
        assertTrue(read.getColorModel().hasAlpha());
        assertSamples(image, read, 0);
    }

    @Test
    void writesByNameFormatAndOptions() throws Exception {
        final BufferedImage image = image(BufferedImage.TYPE_INT_ARGB);
        final File file = dir.resolve("out.png").toFile();
        JDeli.write(image, "png", file);
        assertSamePixels(image, ImageIO.read(file));

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        JDeli.write(image, OutputFormat.PNG, out);
        assertSamePixels(image, ImageIO.read(new ByteArrayInputStream(out.toByteArray())));

        for (final PngCompressionFormat format : PngCompressionFormat.values()) {
            final BufferedImage grey = image(BufferedImage.TYPE_BYTE_GRAY);
            final PngEncoderOptions options = new PngEncoderOptions();
            options.setCompressionFormat(format);
            final BufferedImage written = ImageIO.read(new ByteArrayInputStream(JDeli.write(grey, options)));
            assertSamePixels(grey, written);
        }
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
        assertSamePixels(Watermark.optimiseImage(image), ImageIO.read(out));
    }

    @Test
    void supportAndErrors() throws Exception {
        assertTrue(JDeli.isImageSupportedForInput("png"));
        assertTrue(JDeli.isImageSupportedForOutput("png"));
        final BufferedImage image = image(BufferedImage.TYPE_INT_RGB);
        final IOException e = assertThrows(IOException.class, () -> JDeli.write(image, "nosuchformat", dir.resolve("x.nosuchformat").toFile()));
        assertTrue(e.getMessage().contains("not supported yet for writing"));
        final File empty = Files.createFile(dir.resolve("empty.png")).toFile();
        final RuntimeException zero = assertThrows(RuntimeException.class, () -> JDeli.read(empty));
        assertTrue(zero.getMessage().startsWith("Zero Length file"));
    }
}
