package com.fenrevia.image.png.quantize;

/**
 * Quantizes full RGB images to a given 256-color palette by
 * nearest-color mapping with Floyd-Steinberg error diffusion along
 * the scan order. Mirrors the structure of {@link RgbaDither} but
 * operates on color alone, without an alpha term.
 */
public final class RgbDither {

    /**
     * Squared Euclidean distance in RGB space.
     *
     * @param red  red component to measure from (0-255)
     * @param green green component to measure from (0-255)
     * @param blue blue component to measure from (0-255)
     * @param color palette entry to measure to
     * @return squared distance
     */
    private static int distanceSquared(final int red, final int green, final int blue,
                                       final RgbDither color) {
        // Each difference lies in -255..255, so the sum is at most 3 * 255 * 255 = 195075 and fits
        // an int.
        final int dr = red - color.red;
        final int dg = green - color.green;
        final int db = blue - color.blue;
        return dr * dr + dg * dg + db * db;
    }

    /**
     * Remap the RGB pixels to indices into a 256-entry RGB palette
     * using nearest-color + Floyd-Steinberg error diffusion.
     *
     * @param rgbPalette triplets of [R,G,B] x 256
     * @param pixels RGB pixel array (modified in place by error diffusion)
     * @param width image width
     * @param height image height
     * @return byte array of palette indices, one per pixel
     */
    public static byte[] dither(final byte[] rgbPalette, final int[] pixels,
                                final int width, final int height) {
        // precompute palette colors
        int j = 0;
        final RgbDither[] colors = new RgbDither[256];

        // rgbPalette is read as 256 consecutive R,G,B triplets, so it must hold at least 768
        // bytes. Each byte is masked to 0-255.
        for (int i = 0; i < 256; i++) {
            final int red = rgbPalette[j++] & 0xff;
            final int grn = rgbPalette[j++] & 0xff;
            final int blu = rgbPalette[j++] & 0xff;
            colors[i] = new RgbDither(red, grn, blu);
        }
        // pixels is read row-major as y * width + x, so it must hold at least width * height
        // entries.
        final byte[] indexed = new byte[width * height];
        int pix = 0;
        final int[] best = new int[2];
        for (int y = 0; y < height; y++) {
            // Start of the next row. It is only used behind a y + 1 < height check.
            final int scan1 = (y + 1) * width;
            for (int x = 0; x < width; x++) {
                final int origPix;
                final int red = (origPix = pixels[y * width + x]) >> 16 & 0xff;
                final int grn = origPix >> 8 & 0xff;
                final int blu = origPix & 0xff;
                // find the closest palette color
                int minIndex = 0;
                RgbDither minColor = colors[0];
                int minDistance = distanceSquared(red, grn, blu, minColor);
                // Strict less-than keeps the lowest index among equally close entries.
                for (int i = 1; i < 256; i++) {
                    final RgbDither color = colors[i];
                    final int distance;
                    if ((distance = distanceSquared(red, grn, blu, color)) < minDistance) {
                        minColor = color;
                        minIndex = i;
                        minDistance = distance;
                    }
                }
                // chosen rgb + index into a reused scratch array
                best[0] = minColor.rgb;
                best[1] = minIndex;

                // apply the error to neighbouring pixels (standard F-S weights 7/16,3/16,5/16,1/16)
                final int newPix = best[0];
                // Indices 128-255 become negative bytes; readers must mask with & 0xff to recover
                // 0-255.
                indexed[pix++] = (byte) best[1];
                // The error is measured against the pixel as already shifted by earlier diffusion,
                // so error keeps carrying forward along the scan.
                final int errorRed = red - (newPix >> 16 & 0xff);
                final int errorGrn = grn - (newPix >> 8 & 0xff);
                final int errorBlu = blu - (newPix & 0xff);
                // Error goes only to pixels not yet visited (right, and the row below), so an
                // index already written never changes. At the image edges the share for a missing
                // neighbour is dropped.
                if (x + 1 < width) {
                    pixels[y * width + x + 1] = diffuseError(pixels[y * width + x + 1], errorRed,
                            errorGrn, errorBlu, 7);

                    if (y + 1 < height) {
                        pixels[scan1 + x + 1] = diffuseError(pixels[scan1 + x + 1], errorRed,
                                errorGrn, errorBlu, 1);
                    }
                }
                if (y + 1 < height) {
                    pixels[scan1 + x] = diffuseError(pixels[scan1 + x], errorRed, errorGrn,
                            errorBlu, 5);
                    if (x - 1 >= 0) {
                        pixels[scan1 + x - 1] = diffuseError(pixels[scan1 + x - 1], errorRed,
                                errorGrn, errorBlu, 3);
                    }
                }
            }
        }
        return indexed;
    }

    /**
     * Red channel of the palette entry.
     */
    private final int red;

    /**
     * Green channel of the palette entry.
     */
    private final int green;

    /**
     * Blue channel of the palette entry.
     */
    private final int blue;

    /**
     * Pre-packed RGB for fast reuse in the quantized output.
     */
    private final int rgb;

    /**
     * @param red   red component (0-255)
     * @param green green component (0-255)
     * @param blue  blue component (0-255)
     */
    private RgbDither(final int red, final int green, final int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        // For example, (255, 128, 0) packs to 0xFF8000.
        this.rgb = red << 16 | green << 8 | blue;
    }

    /**
     * Diffuse a weighted error term (weight/16) into the RGB pixel {@code pix}.
     * @param pix pixel to add diffusion error into
     * @param errorRed red error term
     * @param errorGrn green error term
     * @param errorBlu blue error term
     * @param weight numerator of the Floyd-Steinberg weight (out of 16)
     * @return modified pixel value, channels clamped to 0-255
     */
    private static int diffuseError(final int pix, final int errorRed, final int errorGrn,
                                    final int errorBlu, final int weight) {
        // Only the low 24 bits are read, and the returned value holds nothing above them.
        final int red = pix >> 16 & 0xff;
        final int grn = pix >> 8 & 0xff;
        final int blu = pix & 0xff;

        // Java integer division truncates toward zero. An error of 20 at weight 7 adds 140 / 16 =
        // 8, and an error of -20 adds -8.
        int newRed = red + errorRed * weight / 16;
        int newGrn = grn + errorGrn * weight / 16;
        int newBlu = blu + errorBlu * weight / 16;
        // Each channel is clamped before repacking so an out-of-range value cannot spill into the
        // neighbouring channel.
        if (newRed < 0) {
            newRed = 0;
        } else if (newRed > 255) {
            newRed = 255;
        }
        if (newGrn < 0) {
            newGrn = 0;
        } else if (newGrn > 255) {
            newGrn = 255;
        }
        if (newBlu < 0) {
            newBlu = 0;
        } else if (newBlu > 255) {
            newBlu = 255;
        }
        return newRed << 16 | newGrn << 8 | newBlu;
    }
}
