package com.fenrevia.image.png.quantize;

/**
 * Quantizes RGBA images to a given 256-color palette by
 * nearest-color mapping with Floyd-Steinberg error diffusion. The
 * error term is diffused along the standard neighbour kernel:
 *
 * <pre>
 *         X   7
 *     3   5   1
 * </pre>
 */
public final class RgbaDither {

    /** Pre-packed ARGB representation used as the chosen color of a pixel. */
    private final int argb;
    /**
     * Alpha channel of the palette entry.
     */
    private final int alpha;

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
     * @param alpha alpha component (0-255)
     * @param red   red component (0-255)
     * @param green green component (0-255)
     * @param blue  blue component (0-255)
     */
    private RgbaDither(final int alpha, final int red, final int green, final int blue) {
        this.alpha = alpha;
        this.red = red;
        this.green = green;
        this.blue = blue;
        // An alpha of 128 or more makes argb negative, so readers use >>> 24 to get alpha back as
        // 0-255.
        this.argb = alpha << 24 | red << 16 | green << 8 | blue;
    }

    /**
     * Diffuse a Floyd-Steinberg error term into a packed ARGB pixel.
     *
     * @param pix       pixel to receive the diffused error
     * @param errorAlp  alpha error component
     * @param errorRed  red error component
     * @param errorGrn  green error component
     * @param errorBlu  blue error component
     * @param weight    numerator of the F-S weight (out of 16)
     * @return the pixel with the diffused error applied, channels clamped to 0-255
     */
    private static int diffuseError(final int pix, final int errorAlp, final int errorRed,
                                    final int errorGrn, final int errorBlu, final int weight) {
        // The unsigned shift keeps alpha in 0-255. A signed shift would sign-extend any alpha of
        // 128 or more.
        final int alph = pix >>> 24;
        final int red = pix >> 16 & 0xff;
        final int grn = pix >> 8 & 0xff;
        final int blu = pix & 0xff;

        // All four channels use the same weight, and integer division truncates toward zero. An
        // alpha error of -30 at weight 5 adds -150 / 16 = -9.
        int newalph = alph + errorAlp * weight / 16;
        int newRed = red + errorRed * weight / 16;
        int newGrn = grn + errorGrn * weight / 16;
        int newBlu = blu + errorBlu * weight / 16;
        // Clamping each channel keeps the repacked value from carrying into the next byte.
        if (newalph < 0) {
            newalph = 0;
        } else if (newalph > 255) {
            newalph = 255;
        }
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
        return newalph << 24 | newRed << 16 | newGrn << 8 | newBlu;
    }

    /**
     * Squared Euclidean distance between two 4D colors.
     *
     * @param alpha alpha component of the source color
     * @param red red component of the source color
     * @param green green component of the source color
     * @param blue blue component of the source color
     * @param color candidate cluster to measure to
     *
     * @return distance-squared, 0 means colors match
     */
    private static int distanceSquared(final int alpha, final int red, final int green,
                                       final int blue, final RgbaDither color) {
        // Alpha carries the same weight as each color channel. The sum is at most 4 * 255 * 255 =
        // 260100, which fits an int.
        final int da = alpha - color.alpha;
        final int dr = red - color.red;
        final int dg = green - color.green;
        final int db = blue - color.blue;
        return da * da + dr * dr + dg * dg + db * db;
    }

    /**
     * Remap the ARGB pixels to indices into a 256-entry RGBA palette
     * using nearest-color + Floyd-Steinberg error diffusion.
     *
     * @param rgbPalette triplets of [R,G,B] x 256
     * @param alphPalette [A] x 256
     * @param pixels ARGB pixel array (modified in place by error diffusion)
     * @param width image width
     * @param height image height
     * @return byte array of palette indices, one per pixel
     */
    public static byte[] dither(final byte[] rgbPalette, final byte[] alphPalette,
                                final int[] pixels,
                                final int width, final int height) {
        // precompute palette colors
        int j = 0;
        final RgbaDither[] colors = new RgbaDither[256];

        // Alpha entry i pairs with RGB triplet i. alphPalette needs at least 256 bytes and
        // rgbPalette at least 768.
        for (int i = 0; i < 256; i++) {
            final int alph = alphPalette[i] & 0xff;
            final int red = rgbPalette[j++] & 0xff;
            final int grn = rgbPalette[j++] & 0xff;
            final int blu = rgbPalette[j++] & 0xff;
            colors[i] = new RgbaDither(alph, red, grn, blu);
        }
        final byte[] indexed = new byte[width * height];
        int pix = 0;
        final int[] best = new int[2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                final int origPix, newPix, errorAlp, errorRed, errorGrn, errorBlu;
                // pixels is read row-major, so it needs at least width * height entries.
                origPix = pixels[y * width + x];
                final int alph, red, grn, blu;
                final int oalph, ored, ogrn, oblu;
                final int nalph, nred, ngrn, nblu;
                // The o-copies equal the values used in the search. The error is taken from them,
                // and each already includes diffusion from earlier pixels.
                oalph = alph = origPix >>> 24;
                ored = red = origPix >> 16 & 0xff;
                ogrn = grn = origPix >> 8 & 0xff;
                oblu = blu = origPix & 0xff;
                // find the closest palette color
                int minIndex = 0;
                RgbaDither minColor = colors[0];
                int minDistance = distanceSquared(alph, red, grn, blu, minColor);
                // Strict less-than keeps the lowest index among equally close entries.
                for (int i = 1; i < 256; i++) {
                    final RgbaDither color = colors[i];
                    final int distance;
                    if ((distance = distanceSquared(alph, red, grn, blu, color)) < minDistance) {
                        minColor = color;
                        minIndex = i;
                        minDistance = distance;
                    }
                }
                // chosen argb + index into a reused scratch array
                best[0] = minColor.argb;
                best[1] = minIndex;

                // apply the error to neighbouring pixels (standard F-S weights 7/16,3/16,5/16,1/16)
                newPix = best[0];
                // Indices 128-255 become negative bytes; mask with & 0xff when reading them back.
                indexed[pix++] = (byte) best[1];
                nalph = newPix >>> 24;
                nred = newPix >> 16 & 0xff;
                ngrn = newPix >> 8 & 0xff;
                nblu = newPix & 0xff;
                // The error includes alpha, so transparency is dithered along with color.
                errorAlp = oalph - nalph;
                errorRed = ored - nred;
                errorGrn = ogrn - ngrn;
                errorBlu = oblu - nblu;
                // Error goes only to pixels not yet visited, in the 7 / 1 / 5 / 3 kernel shape.
                // Neighbours outside the image are skipped, and their share is lost.
                if (x + 1 < width) {
                    pixels[y * width + x + 1] =
                            diffuseError(pixels[y * width + x + 1], errorAlp, errorRed, errorGrn,
                                    errorBlu, 7);

                    if (y + 1 < height) {
                        pixels[(y + 1) * width + x + 1] =
                                diffuseError(pixels[(y + 1) * width + x + 1], errorAlp, errorRed,
                                        errorGrn, errorBlu, 1);
                    }
                }
                if (y + 1 < height) {
                    pixels[(y + 1) * width + x] =
                            diffuseError(pixels[(y + 1) * width + x], errorAlp, errorRed, errorGrn,
                                    errorBlu, 5);
                    if (x - 1 >= 0) {
                        pixels[(y + 1) * width + x - 1] =
                                diffuseError(pixels[(y + 1) * width + x - 1], errorAlp, errorRed,
                                        errorGrn, errorBlu, 3);
                    }
                }
            }
        }
        return indexed;
    }
}
