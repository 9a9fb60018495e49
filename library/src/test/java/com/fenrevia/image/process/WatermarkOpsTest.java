/*
 * Draws shape and text watermarks, through the processing chain and through Watermark.apply
 * directly, on black images, so any pixel other than opaque black is ink. The first test stretches
 * a 1x1 rectangle over the whole image, the second checks every pixel against the rectangle's own
 * bounds, and the third finds the top row of text ink.
 */
package com.fenrevia.image.process;

import com.fenrevia.image.JDeli;
import org.junit.jupiter.api.Test;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A shape watermark fitted to the image covers it; one at its own coordinates covers just its area
 */
class WatermarkOpsTest {

    @Test
    void watermarkDrawsOnChain() {
        // toARGB runs before the watermark, and the filled 1x1 rectangle is fitted to the 4x4
        // image, so its centre pixel is red.
        final BufferedImage out = JDeli.process(new ImageProcessingOperations().toARGB()
                .watermark(new Rectangle(0, 0, 1, 1), Color.RED, Watermark.WatermarkPosition.FitToImage,
                        AlphaComposite.SrcOver, Watermark.WatermarkShapeProperties.FILL), new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB));
        assertEquals(0xFFFF0000, out.getRGB(2, 2));
    }

    @Test
    void shapeCoordinatesPlaceShapeAtItsOwnPosition() {
        final BufferedImage out = JDeli.process(new ImageProcessingOperations()
                .watermark(new Rectangle(10, 10, 20, 10), Color.RED, Watermark.WatermarkPosition.USE_SHAPE_COORDINATES,
                        AlphaComposite.SrcOver, Watermark.WatermarkShapeProperties.FILL), new BufferedImage(100, 60, BufferedImage.TYPE_INT_RGB));
        for (int y = 0; y < 60; y++) {
            for (int x = 0; x < 100; x++) {
                // Inside x 10 to 29 and y 10 to 19, the 20x10 rectangle at (10, 10), every pixel
                // must be red and every other pixel untouched black, with no spill past the edges.
                assertEquals(x >= 10 && x < 30 && y >= 10 && y < 20 ? 0xFFFF0000 : 0xFF000000, out.getRGB(x, y), x + "," + y);
            }
        }
    }

    @Test
    void largeTextAtShapeCoordinatesIsPlacedByItsOwnHeight() {
        // The Watermark is built with text, colour, a 40-point sans-serif font and a position,
        // then applied straight to a new black image outside any chain.
        final BufferedImage out = new Watermark("HH", Color.RED, new Font(Font.SANS_SERIF, Font.PLAIN, 40),
                Watermark.WatermarkPosition.USE_SHAPE_COORDINATES).apply(new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB));
        int top = -1;
        // Scanning rows from the bottom up and overwriting top at each inked row leaves it at the
        // highest row with ink, or -1 if there is none.
        for (int y = 119; y >= 0; y--) {
            for (int x = 0; x < 120; x++) {
                if (out.getRGB(x, y) != 0xFF000000) {
                    top = y;
                }
            }
        }
        // the first baseline lies two text heights down, so a text height stays blank above the ink
        assertTrue(top >= 40, "top " + top);
    }
}
