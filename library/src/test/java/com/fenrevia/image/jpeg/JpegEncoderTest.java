package com.fenrevia.image.jpeg;

import static com.fenrevia.image.TestImages.pattern;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrevia.image.JDeli;
import com.fenrevia.image.jpeg.options.JpegEncoderOptions;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

class JpegEncoderTest {

    /**
     * An ARGB image is written opaque at the quality of the options; the JDK reads it back close to the
     * watermarked image (mean luma difference below 3: chroma is subsampled)
     */
    @Test
    void writesArgbAtTheQualityOfTheOptions() throws Exception {
        final BufferedImage img = pattern(BufferedImage.TYPE_INT_ARGB, 40, 30);
        final JpegEncoderOptions options = new JpegEncoderOptions();
        options.setQuality(5);
        final int small = JDeli.write(img, options).length;
        options.setQuality(95);
        final byte[] data = JDeli.write(img, options);
        assertTrue(small < data.length / 2);

        final BufferedImage back = ImageIO.read(new ByteArrayInputStream(data));
        assertEquals(40, back.getWidth());
        assertEquals(30, back.getHeight());
        long sum = 0;
        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 40; x++) {
                sum += Math.abs(luma(img.getRGB(x, y)) - luma(back.getRGB(x, y)));
            }
        }
        assertTrue(sum / 1200.0 < 3, "mean luma difference " + sum / 1200.0);
    }

    /**
     * 16-bit samples, which a JPEG can't hold, are written as 8-bit
     */
    @Test
    void writesSixteenBitGrey() throws Exception {
        final BufferedImage img = pattern(BufferedImage.TYPE_USHORT_GRAY, 40, 30);
        assertEquals(40, ImageIO.read(new ByteArrayInputStream(JDeli.write(img, "jpeg"))).getWidth());
    }

    private static int luma(final int rgb) {
        return (299 * (rgb >> 16 & 255) + 587 * (rgb >> 8 & 255) + 114 * (rgb & 255)) / 1000;
    }
}
