package com.fenrevia.image.process;

import java.awt.image.BufferedImage;

/**
 * Converts the image to {@code TYPE_BYTE_INDEXED} with the default 256 color palette (a 6x6x6 color cube and grays); transparency is dropped
 */
final class ToIndexed implements ImageOperation {

    @Override
    public BufferedImage apply(final BufferedImage image) {
        return ToRGB.convert(image, BufferedImage.TYPE_BYTE_INDEXED);
    }
}
