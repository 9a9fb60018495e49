package com.fenrevia.image.process;

import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;

/**
 * Changes the exposure by the given number of stops: each color component is multiplied by
 * 2^exposure (1 doubles, -1 halves). Alpha is kept.
 */
final class Exposure implements ImageOperation {

    private final float exposure;

    Exposure(final float exposure) {
        this.exposure = exposure;
    }

    @Override
    public BufferedImage apply(final BufferedImage image) {
        return new RescaleOp((float) Math.pow(2, exposure), 0f, null).filter(ToRGB.direct(image), null);
    }
}
