package com.fenrevia.image.process;

import java.awt.image.BufferedImage;

/**
 * Resizes the image, keeping its aspect ratio, to the largest size that fits in the given width
 * and height
 */
final class ResizeToFit implements ImageOperation {

    private final int w;
    private final int h;

    ResizeToFit(final int w, final int h) {
        this.w = w;
        this.h = h;
    }

    @Override
    public BufferedImage apply(final BufferedImage image) {
        final double scale = Math.min((double) w / image.getWidth(), (double) h / image.getHeight());
        return StretchToFill.resize(image, Math.max(1, (int) Math.round(image.getWidth() * scale)),
                Math.max(1, (int) Math.round(image.getHeight() * scale)));
    }
}
