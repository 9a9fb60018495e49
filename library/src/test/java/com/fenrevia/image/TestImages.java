package com.fenrevia.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrevia.image.metadata.Metadata;

import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import javax.imageio.ImageIO;

/**
 * Shared by the decoder tests: test images, and a check that reads through JDeli against the expected pixels
 */
public final class TestImages {

    public static BufferedImage pattern(final int type, final int w, final int h) {
        final BufferedImage img = new BufferedImage(w, h, type);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, 0xff000000 | x * 6 << 16 | y * 8 << 8 | (x + y) * 3);
            }
        }
        return img;
    }

    /**
     * An RGBA image of TYPE_CUSTOM, as the JDK's TIFF and JPEG 2000 readers return one: the pattern at alpha 127
     */
    public static BufferedImage customRgba(final int w, final int h) {
        final ColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), true, false, Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
        final BufferedImage img = new BufferedImage(cm, cm.createCompatibleWritableRaster(w, h), false, null);
        final BufferedImage src = pattern(BufferedImage.TYPE_INT_RGB, w, h);
        for (int i = 0; i < w * h; i++) {
            img.setRGB(i % w, i / w, src.getRGB(i % w, i / w) & 0x7fffffff);
        }
        return img;
    }

    public static byte[] write(final BufferedImage img, final String format) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(ImageIO.write(img, format, out));
        return out.toByteArray();
    }

    /**
     * The samples of src in the layout of the decoded image, watermarked as the decoders do
     */
    public static BufferedImage marked(final BufferedImage src, final BufferedImage like) {
        final BufferedImage e = new BufferedImage(like.getColorModel(), like.getRaster().createCompatibleWritableRaster(), like.isAlphaPremultiplied(), null);
        e.getRaster().setRect(src.getRaster());
        return Watermark.optimiseImage(e);
    }

    /**
     * Compares the samples of each band (images of one layout)
     */
    public static void assertSamples(final BufferedImage expected, final BufferedImage actual, final int tolerance) {
        assertEquals(expected.getWidth(), actual.getWidth());
        assertEquals(expected.getHeight(), actual.getHeight());
        final int[] a = expected.getRaster().getPixels(0, 0, expected.getWidth(), expected.getHeight(), (int[]) null);
        final int[] b = actual.getRaster().getPixels(0, 0, actual.getWidth(), actual.getHeight(), (int[]) null);
        assertEquals(a.length, b.length);
        for (int i = 0; i < a.length; i++) {
            assertTrue(Math.abs(a[i] - b[i]) <= tolerance, "sample " + i + ": " + a[i] + " " + b[i]);
        }
    }

    /**
     * Compares the ARGB colour of each pixel (images of any layout)
     */
    public static void assertPixels(final BufferedImage expected, final BufferedImage actual, final int tolerance) {
        assertEquals(expected.getWidth(), actual.getWidth());
        assertEquals(expected.getHeight(), actual.getHeight());
        for (int y = 0; y < expected.getHeight(); y++) {
            for (int x = 0; x < expected.getWidth(); x++) {
                final int a = expected.getRGB(x, y), b = actual.getRGB(x, y);
                for (int s = 0; s < 32; s += 8) {
                    assertTrue(Math.abs((a >> s & 255) - (b >> s & 255)) <= tolerance, "pixel " + x + "," + y);
                }
            }
        }
    }

    /**
     * Reads the data through JDeli as a file, as bytes and as a stream, each to src behind the watermark; checks
     * readDimension and getImageInfo
     *
     * @return the image info
     */
    public static Metadata check(final byte[] data, final BufferedImage src, final int tolerance, final Class<?> info, final ImageFormat format) throws Exception {
        final File file = File.createTempFile("decode", ".img");
        file.deleteOnExit();
        Files.write(file.toPath(), data);
        final BufferedImage decoded = JDeli.read(file);
        final BufferedImage expected = marked(src, decoded);
        assertSamples(expected, decoded, tolerance);
        assertSamples(expected, JDeli.read(data), tolerance);
        assertSamples(expected, JDeli.read(new ByteArrayInputStream(data)), tolerance);
        final Rectangle size = new Rectangle(src.getWidth(), src.getHeight());
        assertEquals(size, JDeli.readDimension(file));
        assertEquals(size, JDeli.readDimension(data));
        final Metadata metadata = JDeli.getImageInfo(data);
        assertEquals(info, metadata.getClass());
        assertEquals(size, new Rectangle(metadata.getWidth(), metadata.getHeight()));
        assertEquals(format, metadata.getType());
        assertEquals(format, JDeli.getImageInfo(file).getType());
        return metadata;
    }
}
