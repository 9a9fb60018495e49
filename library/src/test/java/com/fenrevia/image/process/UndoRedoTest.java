package com.fenrevia.image.process;

import org.junit.jupiter.api.Test;

import java.awt.image.BufferedImage;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Undo removes the last operation of the chain, redo puts it back, and at most five are kept
 */
class UndoRedoTest {

    @Test
    void undoThenRedoRestoresChain() {
        final BufferedImage img = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, 0xFFFFFFFF);
        final ImageProcessingOperations ops = new ImageProcessingOperations().invertColors().mirror();

        assertEquals(0xFFFFFFFF, ops.apply(img).getRGB(0, 0));
        assertEquals(0xFF000000, ops.undo().apply(img).getRGB(0, 0));
        assertEquals(1, ops.operationsListSize());
        assertEquals(0xFFFFFFFF, ops.redo().apply(img).getRGB(0, 0));
        assertEquals(2, ops.operationsListSize());
    }

    @Test
    void keepsFiveUndoneOperations() {
        final ImageProcessingOperations ops = new ImageProcessingOperations();
        for (int i = 0; i < 6; i++) {
            ops.custom(image -> image).undo();
        }
        for (int i = 0; i < 6; i++) {
            ops.redo();
        }
        assertEquals(5, ops.operationsListSize());
    }
}
