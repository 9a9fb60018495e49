package com.fenrevia.image.process;

import java.awt.image.BufferedImage;

/**
 * Resizes the image to the given width, keeping its aspect ratio
 */
final class ResizeToWidth implements ImageOperation {

    private final int w;

    ResizeToWidth(final int w) {
        this.w = w;
    }

    @Override
    public BufferedImage apply(final BufferedImage image) {
        final long h = Math.round((double) image.getHeight() * w / image.getWidth());
        return StretchToFill.resize(image, w, (int) Math.max(1, h));
    }
}
