package com.fenrevia.image.process;

import java.awt.image.BufferedImage;

/**
 * One step of image processing
 */
public interface ImageOperation {

    /**
     * @param image the image to process
     * @return the processed image
     */
    BufferedImage apply(BufferedImage image);
}
