package com.fenrevia.image.process;

import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;

/**
 * Adds a share of the full range to every color component: 0.25 lightens by a quarter of white,
 * a negative value darkens. Alpha is kept.
 */
final class Brighten implements ImageOperation {

    private final float bright;

    Brighten(final float bright) {
        this.bright = bright;
    }

    @Override
    public BufferedImage apply(final BufferedImage image) {
        final BufferedImage src = ToRGB.direct(image);
        final int max = (1 << src.getColorModel().getComponentSize(0)) - 1;
        return new RescaleOp(1f, bright * max, null).filter(src, null);
    }
}
