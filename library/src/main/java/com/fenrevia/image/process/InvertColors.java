/*
 * Produces the negative of the image after converting it to direct RGB.
 */
package com.fenrevia.image.process;

import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;

/**
 * Inverts every color component (a negative); alpha is kept
 */
final class InvertColors implements ImageOperation {

    @Override
    public BufferedImage apply(final BufferedImage image) {
        final BufferedImage src = ToRGB.direct(image);
        final int max = (1 << src.getColorModel().getComponentSize(0)) - 1;
        // With a scale of -1 and an offset of max, each value v becomes max - v, so with 8-bit
        // components 30 becomes 225.
        return new RescaleOp(-1f, max, null).filter(src, null);
    }
}
