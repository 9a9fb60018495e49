/*
 * Builds synthetic test images, encodes them with the library's writer and decodes the bytes with
 * the J2K reader from jai-imageio. Pixels are compared channel by channel through compare, which
 * asserts matching size and a bound on the summed difference, then returns the largest single
 * difference for the caller to check. At quality 100 every sample must round-trip exactly across
 * four image layouts. At default quality, written by file extension and by output format, and at
 * quality 0, the differences stay within set bounds, and quality 0 must produce fewer bytes.
 */
package com.fenrevia.image.jpeg2000;

import com.fenrevia.image.JDeli;
import com.github.jaiimageio.jpeg2000.impl.J2KImageReaderSpi;
import com.fenrevia.image.encoder.OutputFormat;
import com.fenrevia.image.jpeg2000.options.Jpeg2000EncoderOptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The program's own JPEG 2000 encoder, checked by decoding its output with jai-imageio
 */
class Jpeg2000EncoderTest {

    @TempDir
    Path dir;

    /**
     * Fills a w by h image of the given type with an irregular pattern; setRGB converts it to the
     * type's layout, so a grey image stores only its own luminance of each colour.
     */
    static BufferedImage image(final int w, final int h, final int type) {
        final BufferedImage image = new BufferedImage(w, h, type);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Red is (3x+y) mod 256, green (5y + x*x mod 7) mod 256 and blue xy mod 256; at
                // x=10, y=4 that gives 34, 22 and 40. The alpha byte is zero, so in TYPE_INT_ARGB
                // images every pixel is fully transparent yet keeps its colour, which compare
                // still checks.
                image.setRGB(x, y, (x * 3 + y) % 256 << 16 | (y * 5 + x * x % 7) % 256 << 8 | (x * y) % 256);
            }
        }
        return image;
    }

    /**
     * Uses jai-imageio's J2K reader directly instead of an ImageIO lookup, and reads only the
     * first image of the stream.
     */
    static BufferedImage decode(final byte[] data) throws Exception {
        final ImageReader reader = new J2KImageReaderSpi().createReaderInstance();
        reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(data)));
        return reader.read(0);
    }

    /**
     * largest difference of any sample; the mean difference must stay under meanLimit
     */
    static int compare(final BufferedImage expected, final BufferedImage actual, final double meanLimit) {
        assertEquals(expected.getWidth(), actual.getWidth());
        assertEquals(expected.getHeight(), actual.getHeight());
        long sum = 0;
        int max = 0;
        for (int y = 0; y < expected.getHeight(); y++) {
            for (int x = 0; x < expected.getWidth(); x++) {
                // Shifts 0, 8 and 16 pick blue, green and red from the packed pixel; the alpha
                // byte is never compared.
                for (int shift = 0; shift < 24; shift += 8) {
                    final int d = Math.abs((expected.getRGB(x, y) >> shift & 255) - (actual.getRGB(x, y) >> shift & 255));
                    sum += d;
                    max = Math.max(max, d);
                }
            }
        }
        // The bound is meanLimit per sample over three samples a pixel: for the 90x77 image with
        // limit 2 the sum may reach 2*3*6930 = 41580, and a limit of 0 demands an exact match.
        assertTrue(sum <= meanLimit * 3 * expected.getWidth() * expected.getHeight(), "mean difference " + sum);
        return max;
    }

    @Test
    void quality100IsLossless() throws Exception {
        final Jpeg2000EncoderOptions options = new Jpeg2000EncoderOptions();
        options.setQuality(100);
        // several code blocks with odd edges, a tiny image, one grey component, and premultiplied
        // translucent colour, which is written straight
        final BufferedImage premultiplied = new BufferedImage(20, 10, BufferedImage.TYPE_INT_ARGB_PRE);
        for (int i = 0; i < 200; i++) {
            // Alpha is 0x80 and the colour is i*40503, which for the largest i, 199, is 8060097,
            // still below 0x1000000, so it never carries into the alpha byte; 200 pixels fill the
            // 20x10 image exactly.
            premultiplied.setRGB(i % 20, i / 20, 0x80000000 | i * 40503);
        }
        final BufferedImage[] images = {image(131, 70, BufferedImage.TYPE_INT_ARGB), image(3, 2, BufferedImage.TYPE_3BYTE_BGR),
                image(70, 9, BufferedImage.TYPE_BYTE_GRAY), premultiplied};
        for (final BufferedImage image : images) {
            final BufferedImage decoded = decode(JDeli.write(image, options));
            // A largest difference of 0, with a mean limit of 0 as well, means every red, green
            // and blue sample came back unchanged.
            assertEquals(0, compare(image, decoded, 0));
        }
    }

    @Test
    void lowerQualityStaysWithinTolerance() throws Exception {
        final BufferedImage image = image(90, 77, BufferedImage.TYPE_INT_RGB);
        final File file = dir.resolve("out.jpx").toFile();
        // Picks the format from the name "jpx" and writes a file with default options; the stream
        // write below uses the OutputFormat constant instead, and both must meet a mean of 2 and a
        // largest difference under 24.
        JDeli.write(image, "jpx", file);
        assertTrue(compare(image, decode(Files.readAllBytes(file.toPath())), 2) < 24);

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        JDeli.write(image, OutputFormat.JPEG2000, out);
        assertTrue(compare(image, decode(out.toByteArray()), 2) < 24);

        final Jpeg2000EncoderOptions options = new Jpeg2000EncoderOptions();
        options.setQuality(0);
        final byte[] smallest = JDeli.write(image, options);
        // Quality 0 must give fewer bytes than the default-quality stream above, and in exchange
        // the bounds loosen to a mean of 3 and a largest difference under 32.
        assertTrue(smallest.length < out.size());
        assertTrue(compare(image, decode(smallest), 3) < 32);
    }
}
