package com.fenrevia.image.process;

import java.awt.image.BufferedImage;

/**
 * Resizes the image to the given height, keeping its aspect ratio
 */
final class ResizeToHeight implements ImageOperation {

    private final int h;

    ResizeToHeight(final int h) {
        this.h = h;
    }

    @Override
    public BufferedImage apply(final BufferedImage image) {
        final long w = Math.round((double) image.getWidth() * h / image.getHeight());
        return StretchToFill.resize(image, (int) Math.max(1, w), h);
    }
}
