package com.fenrevia.image.process;

import java.awt.image.BufferedImage;

/**
 * Converts the image to black and white ({@code TYPE_BYTE_BINARY}); each pixel takes the nearer of the two
 */
final class ToBinary implements ImageOperation {

    @Override
    public BufferedImage apply(final BufferedImage image) {
        return ToRGB.convert(image, BufferedImage.TYPE_BYTE_BINARY);
    }
}
