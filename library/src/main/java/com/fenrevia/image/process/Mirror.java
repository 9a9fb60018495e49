package com.fenrevia.image.process;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;

/**
 * Mirrors the image horizontally or vertically
 */
final class Mirror implements ImageOperation {

    private final MirrorOperations mirrorOp;

    Mirror(final MirrorOperations mirrorOp) {
        this.mirrorOp = mirrorOp;
    }

    @Override
    public BufferedImage apply(final BufferedImage image) {
        final AffineTransform at;
        if (mirrorOp == MirrorOperations.HORIZONTAL) {
            at = new AffineTransform(-1, 0, 0, 1, image.getWidth(), 0);
        } else {
            at = new AffineTransform(1, 0, 0, -1, 0, image.getHeight());
        }
        // Nearest neighbour moves whole pixels and keeps the source's color model, indexed ones included.
        return new AffineTransformOp(at, AffineTransformOp.TYPE_NEAREST_NEIGHBOR).filter(image, null);
    }
}
