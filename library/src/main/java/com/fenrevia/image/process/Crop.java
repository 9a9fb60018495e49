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
        // Only the part inside the image is copied, from a child raster that starts at it (byte rasters ignore
        // a negative offset given to setRect, so the whole raster can't be passed shifted).
        final Rectangle inside = rec.intersection(image.getRaster().getBounds());
        if (!inside.isEmpty()) {
            out.getRaster().setRect(inside.x - rec.x, inside.y - rec.y,
                    image.getRaster().createChild(inside.x, inside.y, inside.width, inside.height, 0, 0, null));
        }
        return out;
    }
}
