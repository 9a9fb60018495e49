package com.fenrevia.image.process;

import java.awt.Dimension;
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
        final Dimension size = fit(image, w, h);
        return StretchToFill.resize(image, size.width, size.height);
    }

    /**
     * @return the largest size of the image's aspect ratio that fits in w and h, at least one pixel each way
     */
    static Dimension fit(final BufferedImage image, final int w, final int h) {
        final double scale = Math.min((double) w / image.getWidth(), (double) h / image.getHeight());
        return new Dimension(Math.max(1, (int) Math.round(image.getWidth() * scale)),
                Math.max(1, (int) Math.round(image.getHeight() * scale)));
    }
}
