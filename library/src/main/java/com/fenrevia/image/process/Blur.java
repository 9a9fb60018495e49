package com.fenrevia.image.process;

import java.awt.image.BufferedImage;
import java.util.Arrays;

/**
 * Blurs the image with a 3x3 box kernel
 */
final class Blur implements ImageOperation {

    @Override
    public BufferedImage apply(final BufferedImage image) {
        final float[] box = new float[9];
        Arrays.fill(box, 1f / 9);
        return new Kernel(box).apply(image);
    }
}
