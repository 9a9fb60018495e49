package com.fenrevia.image.process;

import java.awt.image.BufferedImage;

/**
 * Sharpens the image with a 3x3 kernel that adds the difference to the four direct neighbours
 */
final class Sharpen implements ImageOperation {

    @Override
    public BufferedImage apply(final BufferedImage image) {
        return new Kernel(new float[]{0, -1, 0, -1, 5, -1, 0, -1, 0}).apply(image);
    }
}
