package com.fenrevia.image.process;

import java.awt.image.BufferedImage;

/**
 * A chain of image processing steps applied in order
 */
public interface ImageProcessingOps {

    /**
     * @param image the image to process
     * @return the image after every step
     */
    BufferedImage apply(BufferedImage image);
}
