/*
 * Encodes images with the WebP encoder and decodes them with scrimage's WebpImageReader: an ARGB
 * pattern in lossless and lossy mode, compared by mean luma with one half-transparent pixel
 * checked exactly, and a two-colour palette image compared pixel by pixel.
 */
package com.fenrevia.image.webp;

import static com.fenrevia.image.TestImages.assertPixels;
import static com.fenrevia.image.TestImages.pattern;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrevia.image.JDeli;
import com.fenrevia.image.webp.options.WebpCompressionFormat;
import com.fenrevia.image.webp.options.WebpEncoderOptions;
import com.sksamuel.scrimage.webp.WebpImageReader;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class WebpEncoderTest {

    /**
     * Read back with the served package's decoder (its cwebp and dwebp run here): lossless exact, lossy within a mean
     * luma difference of 3; alpha kept by both
     */
    @ParameterizedTest
    @CsvSource({"LOSSLESS, 0", "LOSSY, 3"})
    void writesLossyAndLossless(final WebpCompressionFormat format, final double tolerance) throws Exception {
        final BufferedImage img = pattern(BufferedImage.TYPE_INT_ARGB, 40, 30);
        img.setRGB(20, 3, 0x80ff0000);
        final WebpEncoderOptions options = new WebpEncoderOptions();
        options.setCompressionFormat(format);
        options.setQuality(90);
        final BufferedImage back = new WebpImageReader().read(JDeli.write(img, options)).awt();

        assertEquals(40, back.getWidth());
        assertEquals(30, back.getHeight());
        // Alpha 0x80 must come back exactly in both modes, since luma() ignores alpha.
        assertEquals(0x80, back.getRGB(20, 3) >>> 24);
        long sum = 0;
        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 40; x++) {
                final int a = img.getRGB(x, y), b = back.getRGB(x, y);
                // In lossless mode each differing ARGB value adds 1000, so a single wrong pixel
                // raises the mean over 1200 pixels to at least 0.83 and fails the tolerance of 0.
                sum += Math.abs(luma(a) - luma(b)) + (tolerance == 0 && a != b ? 1000 : 0);
            }
        }
        assertTrue(sum / 1200.0 <= tolerance, "mean luma difference " + sum / 1200.0);
    }

    /**
     * A palette image (two colours, as a palette PNG reads) keeps its colours
     */
    @Test
    void writesPaletteColours() throws Exception {
        final byte[] v = {(byte) 255, (byte) 255};
        // Index 0 is red (255, 0, 0) and index 1 yellow (255, 255, 0).
        final BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, 2, v, new byte[]{0, (byte) 255}, new byte[2]));
        // One byte per pixel at width 40, so bytes 600 to 799 are rows 15 to 19, set to yellow;
        // the rest stay red.
        Arrays.fill(((DataBufferByte) img.getRaster().getDataBuffer()).getData(), 600, 800, (byte) 1);
        final WebpEncoderOptions options = new WebpEncoderOptions();
        options.setCompressionFormat(WebpCompressionFormat.LOSSLESS);
        assertPixels(img, new WebpImageReader().read(JDeli.write(img, options)).awt(), 0);
    }

    private static int luma(final int rgb) {
        // Weights 0.299, 0.587 and 0.114 in thousandths with integer division; white gives 255 *
        // 1000 / 1000 = 255.
        return (299 * (rgb >> 16 & 255) + 587 * (rgb >> 8 & 255) + 114 * (rgb & 255)) / 1000;
    }
}
