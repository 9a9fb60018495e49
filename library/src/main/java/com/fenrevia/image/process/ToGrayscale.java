package com.fenrevia.image.process;

import java.awt.image.BufferedImage;

/**
 * Converts the image to 8-bit grayscale ({@code TYPE_BYTE_GRAY}); transparency is dropped
 */
final class ToGrayscale implements ImageOperation {

    @Override
    public BufferedImage apply(final BufferedImage image) {
        return ToRGB.convert(image, BufferedImage.TYPE_BYTE_GRAY);
    }
}
