package com.fenrevia.image.process;

import java.awt.image.BufferedImage;

/**
 * Blurs the image with a 5x5 Gaussian kernel (binomial weights 1 4 6 4 1)
 */
final class GaussianBlur implements ImageOperation {

    @Override
    public BufferedImage apply(final BufferedImage image) {
        final int[] weights = {1, 4, 6, 4, 1};
        final float[] gauss = new float[25];
        for (int i = 0; i < 25; i++) {
            gauss[i] = weights[i / 5] * weights[i % 5] / 256f;
        }
        return new Kernel(gauss).apply(image);
    }
}
