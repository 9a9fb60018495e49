package org.jpedal.render.output;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import org.jpedal.graphics.GraphicsState;

/**
 * Turns an image as drawn on the page (its unit square under the CTM) into the picture the SVG
 * places: flipped, rotated and scaled to its size on the output page.
 */
final class ImageClipper {

    private ImageClipper() {
    }

    /**
     * @param w width on the output page in pixels
     * @param h height on the output page in pixels
     * @param sx horizontal pixels per output unit
     * @param sy vertical pixels per output unit
     * @param imageScale extra resolution factor of the image
     * @param preClip unused: the SVG clips images itself
     */
    static ImageHolder createImage(final float scale, final int rotation, final BufferedImage image, final String name, final GraphicsState gs,
                                   final int w, final int h, final float sx, final float sy, final float imageScale, final boolean preClip) {
        if (image == null) {
            return null;
        }
        final float[][] ctm = gs.CTM;
        final int outW = Math.max(1, (int) (w * imageScale)), outH = Math.max(1, (int) (h * imageScale));
        final BufferedImage out = new BufferedImage(outW, outH, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g2 = out.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

        // image pixels -> unit square (y up) -> user space -> bounds of the output rectangle, which
        // a page turned by 90 or 270 degrees has before it is turned
        final boolean turned = rotation == 90 || rotation == 270;
        final int drawW = turned ? outH : outW, drawH = turned ? outW : outH;
        final float[] b = SvgValues.getImageBounds(ctm);
        final AffineTransform af = new AffineTransform();
        af.scale(drawW / (double) b[2], drawH / (double) b[3]);
        af.translate(-b[0], b[1] + b[3]);
        af.scale(1, -1);
        af.concatenate(new AffineTransform(ctm[0][0], ctm[0][1], ctm[1][0], ctm[1][1], ctm[2][0], ctm[2][1]));
        af.translate(0, 1);
        af.scale(1.0 / image.getWidth(), -1.0 / image.getHeight());
        if (rotation != 0) {
            final AffineTransform rot = new AffineTransform();
            rot.translate(outW / 2.0, outH / 2.0);
            rot.rotate(Math.toRadians(rotation));
            rot.translate(-drawW / 2.0, -drawH / 2.0);
            af.preConcatenate(rot);
        }
        g2.drawImage(image, af, null);
        g2.dispose();
        return new ImageHolder(out, !image.getColorModel().hasAlpha());
    }
}
