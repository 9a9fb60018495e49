package com.fenrevia.image.process;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

/**
 * Makes a thumbnail: the image, keeping its aspect ratio, scaled with {@code QualityScale}'s
 * stepwise resize to the largest size that fits in the given width and height
 */
final class Thumbnail implements ImageOperation {

    private final int width;
    private final int height;

    Thumbnail(final int width, final int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public BufferedImage apply(final BufferedImage image) {
        final Dimension size = ResizeToFit.fit(image, width, height);
        return QualityScale.resize(image, size.width, size.height);
    }
}
