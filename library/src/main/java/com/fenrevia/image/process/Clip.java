package com.fenrevia.image.process;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;

/**
 * Clips the image with a shape, giving a {@code TYPE_INT_ARGB} image of the same size: with
 * clipToShape only the inside of the shape is kept, otherwise the shape is cut out. What is
 * removed becomes transparent.
 */
final class Clip implements ImageOperation {

    private final Shape s;
    private final boolean clipToShape;

    Clip(final Shape s, final boolean clipToShape) {
        this.s = s;
        this.clipToShape = clipToShape;
    }

    @Override
    public BufferedImage apply(final BufferedImage image) {
        final BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = out.createGraphics();
        if (clipToShape) {
            g.setClip(s);
        } else {
            final Area outside = new Area(out.getRaster().getBounds());
            outside.subtract(new Area(s));
            g.setClip(outside);
        }
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return out;
    }
}
