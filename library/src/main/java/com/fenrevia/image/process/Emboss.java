package com.fenrevia.image.process;

import java.awt.image.BufferedImage;

/**
 * Embosses the image: edges facing the top left darken and those facing the bottom right lighten
 */
final class Emboss implements ImageOperation {

    @Override
    public BufferedImage apply(final BufferedImage image) {
        // Written turned by 180 degrees, as the convolution turns it back.
        return new Kernel(new float[]{2, 1, 0, 1, 1, -1, 0, -1, -2}).apply(image);
    }
}
