package com.fenrevia.image.jpeg;

import com.fenrevia.image.JDeliImage;
import com.fenrevia.image.jpeg2000.EnumeratedSpace;
import com.fenrevia.image.utility.ImageIOReader;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;

/**
 * Reads a JPEG with 4 components (CMYK, or YCCK in an Adobe file) into an ARGB image: the samples are read as they
 * are stored and turned into RGB with {@link EnumeratedSpace}. Adobe files store the inks inverted (0 = full ink).
 * JPEGs with other component counts are read as {@link JpegDecoder} reads them.
 */
public class ARGBJpegDecoder extends JDeliImage {

    public static BufferedImage read(final byte[] bytes) throws Exception {
        final Raster raster;
        try (ImageIOReader reader = new ImageIOReader(JpegDecoder.FORMAT, JpegDecoder.SERVED, bytes)) {
            raster = reader.readRaster(0);
        }
        if (raster.getNumBands() != 4) {
            return new JpegDecoder().read(bytes);
        }
        final byte[] adobe = JpegDecoder.getSegment(bytes, 0xEE, "Adobe");
        final boolean inverted = adobe != null;
        final boolean ycck = inverted && adobe.length > 11 && adobe[11] == 2;

        final int w = raster.getWidth(), h = raster.getHeight();
        final BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        final int[] s = new int[4];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                raster.getPixel(raster.getMinX() + x, raster.getMinY() + y, s);
                if (ycck) {
                    final int lum = s[0], cb = s[1] - 128, cr = s[2] - 128;
                    s[0] = clip(lum + 1.402 * cr);
                    s[1] = clip(lum - 0.344136 * cb - 0.714136 * cr);
                    s[2] = clip(lum + 1.772 * cb);
                }
                if (inverted) {
                    for (int i = 0; i < 4; i++) {
                        s[i] = 255 - s[i];
                    }
                }
                image.setRGB(x, y, 0xff000000 | EnumeratedSpace.getStaticRGB(s[0], s[1], s[2], s[3]));
            }
        }
        return optimiseImage(image);
    }

    private static int clip(final double v) {
        return (int) Math.max(0, Math.min(255, Math.round(v)));
    }
}
