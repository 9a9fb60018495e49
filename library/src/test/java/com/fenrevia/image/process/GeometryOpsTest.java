/*
 * Builds the same 4x2 blue image with one red pixel at (1, 1) for each test, runs one operation
 * through JDeli.process and asserts the output size. The caller then looks for red, or for
 * transparency after clipping, where the operation should have put it.
 */
package com.fenrevia.image.process;

import com.fenrevia.image.JDeli;
import org.junit.jupiter.api.Test;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Crop, mirror, rotate and clip move or remove a known red pixel at (1, 1) of a blue 4x2 image (3-byte, as RGB
 * PNGs decode)
 */
class GeometryOpsTest {

    private static final int RED = 0xFFFF0000;

    private static BufferedImage apply(final ImageProcessingOperations ops, final int w, final int h) {
        // TYPE_3BYTE_BGR has no alpha, so every source pixel is opaque.
        final BufferedImage img = new BufferedImage(4, 2, BufferedImage.TYPE_3BYTE_BGR);
        for (int x = 0; x < 4; x++) {
            img.setRGB(x, 0, 0xFF0000FF);
            img.setRGB(x, 1, 0xFF0000FF);
        }
        img.setRGB(1, 1, RED);
        final BufferedImage out = JDeli.process(ops, img);
        assertEquals(w, out.getWidth());
        assertEquals(h, out.getHeight());
        return out;
    }

    @Test
    void cropMirrorRotateMovePixels() {
        // The crop rectangle starts at the red pixel, so red lands at (0, 0) of the 2x1 result.
        assertEquals(RED, apply(new ImageProcessingOperations().crop(new Rectangle(1, 1, 2, 1)), 2, 1).getRGB(0, 0));
        // A horizontal mirror maps x to 3 - x, so red moves from column 1 to column 2.
        assertEquals(RED, apply(new ImageProcessingOperations().mirror(), 4, 2).getRGB(2, 1));
        // A vertical mirror maps y to 1 - y, moving red to row 0.
        assertEquals(RED, apply(new ImageProcessingOperations().mirror(MirrorOperations.VERTICAL), 4, 2).getRGB(1, 0));
        // Clockwise: (x, y) goes to (h - 1 - y, x).
        assertEquals(RED, apply(new ImageProcessingOperations().rotate(90), 2, 4).getRGB(0, 1));
    }

    @Test
    void clipKeepsOrCutsShape() {
        final Rectangle left = new Rectangle(0, 0, 2, 2);
        // Clipping with true keeps the 2x2 area on the left and makes the rest transparent, so the
        // result must carry alpha.
        final BufferedImage inside = apply(new ImageProcessingOperations().clip(left, true), 4, 2);
        assertEquals(RED, inside.getRGB(1, 1));
        assertEquals(0, inside.getRGB(3, 0) >>> 24);

        // With false the inside is cleared and the outside kept, so the red pixel goes transparent
        // while (3, 0) stays opaque blue.
        final BufferedImage outside = apply(new ImageProcessingOperations().clip(left, false), 4, 2);
        assertEquals(0, outside.getRGB(1, 1) >>> 24);
        assertEquals(0xFF0000FF, outside.getRGB(3, 0));
    }
}
