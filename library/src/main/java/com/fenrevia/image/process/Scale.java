/*
 * Resizes an image by one factor on both axes: apply builds an empty target matching the source's
 * color model at the truncated new size, then AffineTransformOp scales the source into it with the
 * chosen interpolation.
 */
package com.fenrevia.image.process;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

/**
 * Scales the image
 */
final class Scale implements ImageOperation {

    private final double scaling;
    /**
     * Bilinear unless the second constructor picks another of the three accepted types.
     */
    private int interpolation = AffineTransformOp.TYPE_BILINEAR;

    Scale(final double scaling) {
        this.scaling = scaling;
    }

    Scale(final double scaling, final int interpolation){
        this.scaling = scaling;
        // Any other int is rejected at construction, so apply never gets an unsupported
        // interpolation type.
        if (interpolation == AffineTransformOp.TYPE_NEAREST_NEIGHBOR || interpolation == AffineTransformOp.TYPE_BILINEAR || interpolation == AffineTransformOp.TYPE_BICUBIC) {
            this.interpolation = interpolation;
        } else {
            throw new RuntimeException("Value must be AffineTransformOp.TYPE_NEAREST_NEIGHBOR, AffineTransformOp.TYPE_BILINEAR or AffineTransformOp.TYPE_BICUBIC");
        }
    }

    @Override
    public BufferedImage apply(final BufferedImage image) {

        // Sizes are truncated, not rounded: width 101 at scaling 0.5 gives 50.5, stored as 50.
        final int w = (int) (image.getWidth() * scaling);
        final int h = (int) (image.getHeight() * scaling);

        // The target copies the source's sample layout, so filter writes into a matching raster.
        final WritableRaster wr = image.getRaster().createCompatibleWritableRaster(w, h);
        final BufferedImage after = new BufferedImage(image.getColorModel(), wr, image.isAlphaPremultiplied(), null);

        final AffineTransform at = new AffineTransform();
        at.scale(scaling, scaling);

        final AffineTransformOp scaleOp = new AffineTransformOp(at, this.interpolation);
        return scaleOp.filter(image, after);
    }
}
