/*
 * Converts a three-pixel ARGB row of pure red, dark grey 0x30 and light grey 0xD0 through
 * JDeli.process, and the helper asserts the resulting image type before the caller checks colours.
 * Red survives the types that can hold it exactly, grey output must have equal channels, and
 * binary output must split the two greys into black and white.
 */
package com.fenrevia.image.process;

import com.fenrevia.image.JDeli;
import org.junit.jupiter.api.Test;

import java.awt.image.BufferedImage;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * toARGB, toRGB, toGrayscale, toBinary and toIndexed give their image type and keep the colors the
 * type can hold
 */
class ConversionOpsTest {

    private static BufferedImage convert(final ImageProcessingOperations ops, final int type) {
        final BufferedImage img = new BufferedImage(3, 1, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, 0xFFFF0000);
        img.setRGB(1, 0, 0xFF303030);
        img.setRGB(2, 0, 0xFFD0D0D0);
        final BufferedImage out = JDeli.process(ops, img);
        // The type is checked on every conversion, so a result with the right colours but the
        // wrong layout still fails.
        assertEquals(type, out.getType());
        return out;
    }

    @Test
    void convertsToEachType() {
        // Going through RGB drops alpha, and converting back to ARGB must restore opaque red.
        assertEquals(0xFFFF0000, convert(new ImageProcessingOperations().toRGB().toARGB(), BufferedImage.TYPE_INT_ARGB).getRGB(0, 0));
        assertEquals(0xFF303030, convert(new ImageProcessingOperations().toRGB(), BufferedImage.TYPE_INT_RGB).getRGB(1, 0));
        assertEquals(0xFFFF0000, convert(new ImageProcessingOperations().toIndexed(), BufferedImage.TYPE_BYTE_INDEXED).getRGB(0, 0));

        final int grey = convert(new ImageProcessingOperations().toGrayscale(), BufferedImage.TYPE_BYTE_GRAY).getRGB(0, 0);
        // Grey output has equal red, green and blue; the exact level is not checked.
        assertEquals(grey & 0xFF, grey >> 8 & 0xFF);
        assertEquals(grey & 0xFF, grey >> 16 & 0xFF);

        final BufferedImage binary = convert(new ImageProcessingOperations().toBinary(), BufferedImage.TYPE_BYTE_BINARY);
        // Dark grey 0x30 falls to black and light grey 0xD0 to white.
        assertEquals(0xFF000000, binary.getRGB(1, 0));
        assertEquals(0xFFFFFFFF, binary.getRGB(2, 0));
    }
}
