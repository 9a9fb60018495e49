package com.fenrevia.image.process;

import java.awt.image.BufferedImage;

/**
 * Scales the image by the given factor for best quality: a reduction is done in steps that at most
 * halve the size, so that every source pixel counts in the result
 */
final class QualityScale implements ImageOperation {

    private final double scale;

    QualityScale(final double scale) {
        this.scale = scale;
    }

    @Override
    public BufferedImage apply(final BufferedImage image) {
        // Truncated like Scale, but never below one pixel.
        return resize(image, Math.max(1, (int) (image.getWidth() * scale)), Math.max(1, (int) (image.getHeight() * scale)));
    }

    /**
     * Resize in steps that at most halve each side, then enlarge in one step where needed
     *
     * @param image source image
     * @param w     new width
     * @param h     new height
     *
     * @return the resized image
     */
    static BufferedImage resize(final BufferedImage image, final int w, final int h) {
        BufferedImage step = image;
        do {
            final int cw = Math.max(w, (step.getWidth() + 1) / 2);
            final int ch = Math.max(h, (step.getHeight() + 1) / 2);
            step = StretchToFill.resize(step, cw, ch);
        } while (step.getWidth() != w || step.getHeight() != h);
        return step;
    }
}
