package com.fenrevia.image.process;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * Rotates the image clockwise by the given angle in degrees. The result is just large enough to
 * hold the whole rotated image; the corners it adds stay empty (transparent, or black without
 * alpha).
 */
final class Rotate implements ImageOperation {

    private final double rot;

    Rotate(final double rot) {
        this.rot = rot;
    }

    @Override
    public BufferedImage apply(final BufferedImage image) {
        final double rad = Math.toRadians(rot);
        final double sin = Math.abs(Math.sin(rad));
        final double cos = Math.abs(Math.cos(rad));
        final int w = image.getWidth();
        final int h = image.getHeight();
        final int rw = (int) Math.round(w * cos + h * sin);
        final int rh = (int) Math.round(h * cos + w * sin);

        final BufferedImage out = new BufferedImage(image.getColorModel(), image.getRaster().createCompatibleWritableRaster(rw, rh),
                image.isAlphaPremultiplied(), null);
        final AffineTransform at = AffineTransform.getTranslateInstance(rw / 2.0, rh / 2.0);
        at.rotate(rad);
        at.translate(-w / 2.0, -h / 2.0);

        final Graphics2D g = out.createGraphics();
        g.setComposite(AlphaComposite.Src);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, at, null);
        g.dispose();
        return out;
    }
}
