/*
 * Resizes the same 16x8 striped image through JDeli.process and asserts the output size; the
 * stripes make the averaging of qualityScale measurable. Sizes that keep the 2:1 aspect ratio
 * follow from whichever side limits the fit, and superScale2x is checked separately on a 2x2
 * checkerboard.
 */
package com.fenrevia.image.process;

import com.fenrevia.image.JDeli;
import org.junit.jupiter.api.Test;

import java.awt.image.BufferedImage;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Scale, qualityScale, resizeToFit/Width/Height, stretchToFill, thumbnail and superScale2x give the
 * sizes their names say
 */
class ResizeOpsTest {

    /**
     * 16x8, columns alternately black and white
     */
    private static BufferedImage stripes() {
        final BufferedImage img = new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 8; y++) {
            // Starting at x = 1 and stepping by 2 makes the odd columns white; even columns keep
            // the zero default, black.
            for (int x = 1; x < 16; x += 2) {
                img.setRGB(x, y, 0xFFFFFFFF);
            }
        }
        return img;
    }

    private static BufferedImage resize(final ImageProcessingOperations ops, final int w, final int h) {
        final BufferedImage out = JDeli.process(ops, stripes());
        assertEquals(w, out.getWidth());
        assertEquals(h, out.getHeight());
        return out;
    }

    @Test
    void resizesToNamedSize() {
        // Half scale gives 8x4; fitting in 8x8 keeps 2:1, so width limits it to 8x4; width 4 gives
        // height 2; height 4 gives width 8; stretchToFill ignores the ratio; a 4x4 thumbnail gives
        // 4x2.
        resize(new ImageProcessingOperations().scale(0.5), 8, 4);
        resize(new ImageProcessingOperations().resizeToFit(8, 8), 8, 4);
        resize(new ImageProcessingOperations().resizeToWidth(4), 4, 2);
        resize(new ImageProcessingOperations().resizeToHeight(4), 8, 4);
        resize(new ImageProcessingOperations().stretchToFill(5, 7), 5, 7);
        resize(new ImageProcessingOperations().thumbnail(4, 4), 4, 2);
    }

    @Test
    void qualityScaleAveragesAllPixels() {
        // Scaling by 0.25 folds each run of four columns, two black and two white, into one pixel,
        // whose average 127.5 must be met within 16.
        final int grey = resize(new ImageProcessingOperations().qualityScale(0.25), 4, 2).getRGB(1, 1) & 0xFF;
        assertEquals(127, grey, 16);
    }

    @Test
    void superScale2xKeepsDiagonalSharp() {
        final BufferedImage checker = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
        // Black sits at (0, 0) and (1, 1), white at (1, 0) and (0, 1), so each diagonal is one
        // colour.
        checker.setRGB(1, 0, 0xFFFFFFFF);
        checker.setRGB(0, 1, 0xFFFFFFFF);
        final BufferedImage out = JDeli.process(new ImageProcessingOperations().superScale2x(), checker);
        assertEquals(4, out.getWidth());
        // The black top-left pixel takes white in the corner where its right and lower neighbours agree.
        assertEquals(0xFF000000, out.getRGB(0, 0));
        // Output (1, 1) is the lower-right quarter of source (0, 0), the corner between its white
        // right and lower neighbours.
        assertEquals(0xFFFFFFFF, out.getRGB(1, 1));
    }
}
