/*
 * Applies single colour operations to one ARGB pixel and compares the packed result, which checks
 * every channel and the unchanged 0x80 alpha at once; the last test inverts a one-bit indexed
 * image.
 */
package com.fenrevia.image.process;

import com.fenrevia.image.JDeli;
import org.junit.jupiter.api.Test;

import java.awt.image.BufferedImage;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Brighten, exposure and invertColors change color components and keep alpha
 */
class ColorOpsTest {

    private static int apply(final ImageProcessingOperations ops) {
        final BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        // Alpha 0x80 with red 0x40, green 0x80 and blue 0xC0, so each expected value can be traced
        // per channel.
        img.setRGB(0, 0, 0x804080C0);
        return JDeli.process(ops, img).getRGB(0, 0);
    }

    @Test
    void rescaleColorsOnly() {
        // The expected channels equal each one plus 0.25*255, cut to an integer and capped at 255:
        // 64 + 63.75 gives 0x7F and 192 + 63.75 gives 0xFF.
        assertEquals(0x807FBFFF, apply(new ImageProcessingOperations().brighten(0.25f)));
        // Exposure 1 doubles each channel here: 0x40 becomes 0x80, and 0x80 and 0xC0 both cap at
        // 0xFF.
        assertEquals(0x8080FFFF, apply(new ImageProcessingOperations().exposure(1f)));
        // Each channel becomes 255 minus itself: 0x40 to 0xBF, 0x80 to 0x7F and 0xC0 to 0x3F.
        assertEquals(0x80BF7F3F, apply(new ImageProcessingOperations().invertColors()));
    }

    @Test
    void invertsIndexedImage() {
        final BufferedImage binary = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_BINARY);
        // The new binary image holds index 0, black, so inverting it must give white.
        assertEquals(0xFFFFFFFF, JDeli.process(new ImageProcessingOperations().invertColors(), binary).getRGB(0, 0));
    }
}
