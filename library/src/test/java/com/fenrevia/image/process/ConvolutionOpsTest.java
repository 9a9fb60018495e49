/*
 * Every test filters a fresh copy of the two-tone image and reads one pixel of row 4, away from
 * the top and bottom edges, so only the vertical boundary between columns 3 and 4 affects the
 * result. Expected values follow from the 3x3 neighbourhoods on each side of that boundary.
 */
package com.fenrevia.image.process;

import com.fenrevia.image.JDeli;
import org.junit.jupiter.api.Test;

import java.awt.image.BufferedImage;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Blur, gaussianBlur, sharpen, emboss, edgeDetection and kernel on an opaque image whose left half
 * is gray 100 and right half gray 200
 */
class ConvolutionOpsTest {

    private static BufferedImage halves() {
        final BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                final int v = x < 4 ? 100 : 200;
                img.setRGB(x, y, 0xFF000000 | v << 16 | v << 8 | v);
            }
        }
        return img;
    }

    private static int grey(final ImageProcessingOperations ops, final int x) {
        // Only the blue byte is read; the source is grey, so all three channels start equal.
        return JDeli.process(ops, halves()).getRGB(x, 4) & 0xFF;
    }

    @Test
    void blursMixNeighbours() {
        // Box: (6*100 + 3*200) / 9; Gaussian: (11*100 + 5*200) / 16.
        assertEquals(133, grey(new ImageProcessingOperations().blur(), 3), 1);
        assertEquals(131, grey(new ImageProcessingOperations().gaussianBlur(), 3), 1);
    }

    @Test
    void sharpenEmbossAndKernelChangeEdges() {
        // Sharpening overshoots at the boundary: the dark side, column 3, drops to 0 and the
        // bright side, column 4, clips at 255.
        assertEquals(0, grey(new ImageProcessingOperations().sharpen(), 3));
        assertEquals(255, grey(new ImageProcessingOperations().sharpen(), 4));
        // In the flat area at column 1 emboss leaves 100, while column 3 beside the boundary goes
        // to 255.
        assertEquals(100, grey(new ImageProcessingOperations().emboss(), 1));
        assertEquals(255, grey(new ImageProcessingOperations().emboss(), 3));
        // A single centre weight of 2 doubles each sample, so column 1 goes from 100 to 200.
        assertEquals(200, grey(new ImageProcessingOperations().kernel(new float[]{0, 0, 0, 0, 2, 0, 0, 0, 0}), 1));
    }

    @Test
    void edgeDetectionKeepsAlpha() {
        final BufferedImage out = JDeli.process(new ImageProcessingOperations().edgeDetection(), halves());
        // The flat column 1 becomes black and the edge column 4 white, both keeping alpha 0xFF.
        assertEquals(0xFF000000, out.getRGB(1, 4));
        assertEquals(0xFFFFFFFF, out.getRGB(4, 4));
    }
}
