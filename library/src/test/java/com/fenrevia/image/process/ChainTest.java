/*
 * Runs short operation chains on tiny images through JDeli.process; the chain object is built once
 * and changed in place by undo and redo, so each later call sees the chain as it then stands.
 * Pixel values and operationsListSize show which operations are present after each step, and the
 * last test checks that JDeli.convert applies a chain between reading and writing a file.
 */
package com.fenrevia.image.process;

import com.fenrevia.image.JDeli;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.File;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Undo removes the last operation of the chain, redo puts it back, and at most five are kept;
 * convert writes the processed image
 */
class ChainTest {

    @Test
    void undoThenRedoRestoresChain() {
        final BufferedImage img = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
        // Pixel 0 is white and pixel 1 keeps the zero default, opaque black in an RGB image.
        img.setRGB(0, 0, 0xFFFFFFFF);
        final ImageProcessingOperations ops = new ImageProcessingOperations().invertColors().mirror();

        // Inverting makes pixel 0 black and pixel 1 white, then mirroring swaps them, so pixel 0
        // ends white.
        assertEquals(0xFFFFFFFF, JDeli.process(ops, img).getRGB(0, 0));
        // Undo drops the mirror and returns the chain, so only the inversion runs and pixel 0 is
        // black.
        assertEquals(0xFF000000, JDeli.process(ops.undo(), img).getRGB(0, 0));
        assertEquals(1, ops.operationsListSize());
        assertEquals(0xFFFFFFFF, JDeli.process(ops.redo(), img).getRGB(0, 0));
        assertEquals(2, ops.operationsListSize());
    }

    @Test
    void keepsFiveUndoneOperations() {
        final ImageProcessingOperations ops = new ImageProcessingOperations();
        for (int i = 0; i < 6; i++) {
            // Each pass adds an identity step and undoes it at once, so six steps are undone but
            // only five can be redone below.
            ops.custom(image -> image).undo();
        }
        for (int i = 0; i < 6; i++) {
            ops.redo();
        }
        assertEquals(5, ops.operationsListSize());
    }

    @Test
    void convertWritesProcessedImage(@TempDir final File dir) throws Exception {
        final File in = new File(dir, "in.png");
        final File out = new File(dir, "out.png");
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", in);
        // stretchToFill takes the 40x20 source to exactly 5x3, ignoring its 2:1 shape.
        JDeli.convert(in, out, new ImageProcessingOperations().stretchToFill(5, 3));
        final BufferedImage written = ImageIO.read(out);
        assertEquals(5, written.getWidth());
        assertEquals(3, written.getHeight());
    }
}
