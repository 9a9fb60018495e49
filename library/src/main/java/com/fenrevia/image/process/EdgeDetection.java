package com.fenrevia.image.process;

import java.awt.image.BufferedImage;

/**
 * Finds edges with a 3x3 Laplacian kernel: flat areas turn black and edges light up
 */
final class EdgeDetection implements ImageOperation {

    @Override
    public BufferedImage apply(final BufferedImage image) {
        return new Kernel(new float[]{-1, -1, -1, -1, 8, -1, -1, -1, -1}).apply(image);
    }
}
