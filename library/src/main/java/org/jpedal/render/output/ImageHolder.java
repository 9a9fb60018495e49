/*
 * Pairs a rendered image with a flag saying whether it is opaque, so both travel as one value
 * fixed at construction.
 */
package org.jpedal.render.output;

import java.awt.image.BufferedImage;

public final class ImageHolder {

    private final BufferedImage image;
    private final boolean opaque;

    public ImageHolder(final BufferedImage image, final boolean opaque) {
        this.image = image;
        this.opaque = opaque;
    }

    public BufferedImage getImage() {
        return image;
    }

    public boolean isOpaque() {
        return opaque;
    }
}
