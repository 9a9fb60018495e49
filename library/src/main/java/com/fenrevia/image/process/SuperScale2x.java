package com.fenrevia.image.process;

import java.awt.image.BufferedImage;

/**
 * Doubles the size of the image with the Scale2x pixel-art algorithm: each pixel becomes four,
 * and a corner takes the color of its two neighbours where these agree, so diagonal edges stay
 * sharp instead of turning into steps or blur. The result is {@code TYPE_INT_ARGB}, or
 * {@code TYPE_INT_RGB} for images without alpha.
 */
final class SuperScale2x implements ImageOperation {

    @Override
    public BufferedImage apply(final BufferedImage image) {
        final int w = image.getWidth();
        final int h = image.getHeight();
        final int[] src = image.getRGB(0, 0, w, h, null, 0, w);
        final int[] dst = new int[4 * w * h];

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Neighbours above, left, right and below; at the border the pixel itself.
                final int e = src[y * w + x];
                final int b = src[Math.max(y - 1, 0) * w + x];
                final int d = src[y * w + Math.max(x - 1, 0)];
                final int f = src[y * w + Math.min(x + 1, w - 1)];
                final int hh = src[Math.min(y + 1, h - 1) * w + x];

                final int o = 2 * y * 2 * w + 2 * x;
                if (b != hh && d != f) {
                    dst[o] = d == b ? d : e;
                    dst[o + 1] = b == f ? f : e;
                    dst[o + 2 * w] = d == hh ? d : e;
                    dst[o + 2 * w + 1] = hh == f ? f : e;
                } else {
                    dst[o] = e;
                    dst[o + 1] = e;
                    dst[o + 2 * w] = e;
                    dst[o + 2 * w + 1] = e;
                }
            }
        }

        final BufferedImage out = new BufferedImage(2 * w, 2 * h, image.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        out.setRGB(0, 0, 2 * w, 2 * h, dst, 0, 2 * w);
        return out;
    }
}
