package com.fenrevia.image.util;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;

/**
 * Brings images into the shape the encoders read their pixels from
 */
public final class ImageUtils {

    private ImageUtils() {
    }

    /**
     * An image made by getSubimage shares its parent's pixel array and starts inside it. The encoders read
     * the array from its start, so such an image is copied into one of its own; any other image is returned as it is.
     *
     * @param image the image to check
     * @return an image whose pixel array holds just its own pixels
     */
    public static BufferedImage fixSubBufferedImage(final BufferedImage image) {
        final WritableRaster raster = image.getRaster();
        if (raster.getParent() == null && raster.getSampleModelTranslateX() == 0 && raster.getSampleModelTranslateY() == 0) {
            return image;
        }
        final ColorModel colorModel = image.getColorModel();
        final WritableRaster copy = colorModel.createCompatibleWritableRaster(image.getWidth(), image.getHeight());
        copy.setRect(-raster.getMinX(), -raster.getMinY(), raster);
        final BufferedImage fixed = new BufferedImage(colorModel, copy, image.isAlphaPremultiplied(), null);
        return fixed.getType() == image.getType() ? fixed : drawInto(image, image.getType());
    }

    /**
     * Returns the image in one of the types the TIFF encoder writes; other types are drawn into INT_ARGB where their
     * colour model has alpha, else into INT_RGB
     *
     * @param image the image to convert
     * @return the image, copied where it was a sub-image or of another type
     */
    public static BufferedImage convertImage(final BufferedImage image) {
        switch (image.getType()) {
            case BufferedImage.TYPE_INT_RGB:
            case BufferedImage.TYPE_INT_ARGB:
            case BufferedImage.TYPE_INT_BGR:
            case BufferedImage.TYPE_3BYTE_BGR:
            case BufferedImage.TYPE_4BYTE_ABGR:
            case BufferedImage.TYPE_BYTE_GRAY:
            case BufferedImage.TYPE_USHORT_GRAY:
            case BufferedImage.TYPE_BYTE_BINARY:
            case BufferedImage.TYPE_BYTE_INDEXED:
                return fixSubBufferedImage(image);
            default:
                return drawInto(image, image.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        }
    }

    private static BufferedImage drawInto(final BufferedImage image, final int type) {
        final BufferedImage copy;
        if (image.getColorModel() instanceof IndexColorModel && (type == BufferedImage.TYPE_BYTE_BINARY || type == BufferedImage.TYPE_BYTE_INDEXED)) {
            copy = new BufferedImage(image.getWidth(), image.getHeight(), type, (IndexColorModel) image.getColorModel());
        } else {
            copy = new BufferedImage(image.getWidth(), image.getHeight(), type == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : type);
        }
        final Graphics2D g = copy.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return copy;
    }
}
