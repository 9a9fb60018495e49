package com.fenrevia.image.process;

import java.awt.image.BufferedImage;

/**
 * Converts the image to {@code TYPE_INT_ARGB}, keeping any transparency
 */
final class ToARGB implements ImageOperation {

    @Override
    public BufferedImage apply(final BufferedImage image) {
        return ToRGB.convert(image, BufferedImage.TYPE_INT_ARGB);
    }
}
