package com.fenrevia.image.process;

import java.awt.image.BufferedImage;

/**
 * A set of image operations that {@code JDeli.process} and the {@code convert} methods run on each image
 *
 * @see ImageProcessingOperations
 */
public interface ImageProcessingOps {

    /**
     * @param image image to apply the operations on
     *
     * @return the output {@code BufferedImage} after all operations
     */
    BufferedImage apply(BufferedImage image);
}
