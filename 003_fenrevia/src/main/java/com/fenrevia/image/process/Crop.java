package com.fenrevia.image.process;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * Cuts the given rectangle out of the image. The result has the rectangle's size and the
 * source's pixel layout; any part of the rectangle outside the image stays empty (zero).
 */
final class Crop implements ImageOperation {

    private final Rectangle rec;

    Crop(final Rectangle rec) {
        this.rec = rec;
    }

    @Override
    public BufferedImage apply(final BufferedImage image) {
        final BufferedImage out = new BufferedImage(image.getColorModel(), image.getRaster().createCompatibleWritableRaster(rec.width, rec.height),
                image.isAlphaPremultiplied(), null);
        // setRect copies only where the shifted source overlaps the result.
        out.getRaster().setRect(-rec.x, -rec.y, image.getRaster());
        return out;
    }
}
