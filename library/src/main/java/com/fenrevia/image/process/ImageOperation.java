package com.fenrevia.image.process;

import java.awt.image.BufferedImage;

/**
 * One step of an {@code ImageProcessingOperations} chain
 */
public interface ImageOperation {

    /**
     * @param image image to work on
     *
     * @return the resulting image, which may be the given instance
     */
    BufferedImage apply(BufferedImage image);
}
