package com.fenrevia.image.process;

import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;

/**
 * Convolves the color components of the image with a square kernel, given row by row. As in
 * {@code ConvolveOp} it is a true convolution: the kernel is laid over the image turned by 180
 * degrees. The alpha channel is kept, and border pixels the kernel would reach past the edge stay
 * as they are.
 */
final class Kernel implements ImageOperation {

    private final float[] kernel;

    Kernel(final float[] kernel) {
        this.kernel = kernel;
    }

    @Override
    public BufferedImage apply(final BufferedImage image) {
        final BufferedImage src = ToRGB.direct(image);
        final int side = (int) Math.sqrt(kernel.length);
        final ConvolveOp op = new ConvolveOp(new java.awt.image.Kernel(side, side, kernel), ConvolveOp.EDGE_NO_OP, null);
        final BufferedImage out = op.filter(src, null);
        // A kernel summing to zero (edge detection) would make every flat area transparent.
        if (src.getColorModel().hasAlpha()) {
            out.getAlphaRaster().setRect(src.getAlphaRaster());
        }
        return out;
    }
}
