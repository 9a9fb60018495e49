package com.fenrevia.image.process;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Resizes the image to exactly the given width and height, ignoring its aspect ratio
 */
final class StretchToFill implements ImageOperation {

    private final int w;
    private final int h;

    StretchToFill(final int w, final int h) {
        this.w = w;
        this.h = h;
    }

    @Override
    public BufferedImage apply(final BufferedImage image) {
        return resize(image, w, h);
    }

    /**
     * Draw the image, bicubic interpolated, into a new image of the given size with the source's
     * pixel layout and color model
     *
     * @param image source image
     * @param w     new width
     * @param h     new height
     *
     * @return the resized image
     */
    static BufferedImage resize(final BufferedImage image, final int w, final int h) {
        final BufferedImage out = new BufferedImage(image.getColorModel(), image.getRaster().createCompatibleWritableRaster(w, h),
                image.isAlphaPremultiplied(), null);
        final Graphics2D g = out.createGraphics();
        g.setComposite(AlphaComposite.Src);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        return out;
    }
}
