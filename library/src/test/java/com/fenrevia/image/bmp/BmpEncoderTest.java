package com.fenrevia.image.bmp;

import static com.fenrevia.image.TestImages.assertPixels;
import static com.fenrevia.image.TestImages.customRgba;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenrevia.image.JDeli;
import com.fenrevia.image.bmp.options.BmpEncoderOptions;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class BmpEncoderTest {

    private static BufferedImage image(final int type, final int colours) {
        final BufferedImage img = new BufferedImage(37, 11, type);
        for (int y = 0; y < 11; y++) {
            for (int x = 0; x < 37; x++) {
                img.setRGB(x, y, 0xff000000 | (x * 7 + y * 37) % colours * 0x10307);
            }
        }
        return img;
    }

    private static BufferedImage readBack(final byte[] bmp) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(bmp));
    }

    /**
     * Palette path (black counted as a colour of its own, INT_BGR entries in RGB order), true colour, and 16-bit rows
     * padded to 4 bytes; the JDK reads each back exact, and the header's file size is the file's
     */
    @ParameterizedTest
    @CsvSource({"1, 3", "4, 12", "1, 1000", "8, 1000", "12, 2"})
    void writesEachPathExact(final int type, final int colours) throws Exception {
        final BufferedImage img = image(type, colours);
        final byte[] bmp = JDeli.write(img, "bmp");
        assertPixels(img, readBack(bmp), 0);
        assertEquals(bmp.length, ByteBuffer.wrap(bmp, 2, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
    }

    /**
     * The palette written for an output subtype is the one of the converted image
     */
    @Test
    void writesTheOutputSubtype() throws Exception {
        final BufferedImage img = image(BufferedImage.TYPE_BYTE_BINARY, 2);
        final BufferedImage expected = new BufferedImage(37, 11, BufferedImage.TYPE_BYTE_INDEXED);
        expected.getGraphics().drawImage(img, 0, 0, null);
        final BmpEncoderOptions options = new BmpEncoderOptions();
        options.setOutputSubtype(BufferedImage.TYPE_BYTE_INDEXED);
        assertPixels(expected, readBack(JDeli.write(img, options)), 0);
    }

    /**
     * An RGBA image of TYPE_CUSTOM is written with its alpha: 32 bits a pixel, the first pixel's fourth byte 127
     */
    @Test
    void keepsAlphaOfCustomImage() throws Exception {
        final byte[] bmp = JDeli.write(customRgba(40, 30), "bmp");
        assertEquals(32, bmp[28]);
        assertEquals(127, bmp[57]);
    }
}
