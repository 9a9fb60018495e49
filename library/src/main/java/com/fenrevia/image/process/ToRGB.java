package com.fenrevia.image.process;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;

/**
 * Converts the image to {@code TYPE_INT_RGB}; transparent areas turn black
 */
final class ToRGB implements ImageOperation {

    @Override
    public BufferedImage apply(final BufferedImage image) {
        return convert(image, BufferedImage.TYPE_INT_RGB);
    }

    /**
     * Draw the image into a new image of the given type
     *
     * @param image source image
     * @param type  a {@code BufferedImage.TYPE_*} constant
     *
     * @return the new image
     */
    static BufferedImage convert(final BufferedImage image, final int type) {
        final BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), type);
        final Graphics2D g = out.createGraphics();
        // Src copies the pixels, alpha included, instead of blending them over the empty image.
        g.setComposite(AlphaComposite.Src);
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return out;
    }

    /**
     * Images whose pixels are palette indexes (indexed and binary) are converted to
     * {@code TYPE_INT_ARGB} or {@code TYPE_INT_RGB}, so operations can work on color values; other
     * images are returned as given.
     *
     * @param image source image
     *
     * @return an image with a direct or component color model
     */
    static BufferedImage direct(final BufferedImage image) {
        if (image.getColorModel() instanceof IndexColorModel) {
            return convert(image, image.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        }
        return image;
    }
}
