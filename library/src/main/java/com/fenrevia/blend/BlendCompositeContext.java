/*
 * Blends a source raster into a destination raster pixel by pixel, one row at a time, and writes
 * the composited pixels to an output raster. The constructor stores alpha and premultiplication
 * flags from the two color models, plus a blend selector and an extra opacity, and compose reads
 * them for every pixel. Each destination row is fetched as packed ints, either directly or by
 * packing byte bands. Each pixel is split into 0..1 floats, unpremultiplied if needed, blended by
 * the selected formula and composited with source-over alpha. The row is then repacked,
 * premultiplied again when the destination stores premultiplied colors, and written back as ints
 * or as per-band bytes.
 */
package com.fenrevia.blend;

import java.awt.CompositeContext;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * Holds only settings fixed at construction, so compose keeps no state between calls beyond the
 * arrays it allocates itself.
 */
final class BlendCompositeContext implements CompositeContext {
    /**
     * Multiplies the source alpha after any unpremultiplying, so it changes coverage but not
     * source color. At 0 the source contributes nothing and each result channel reduces to the
     * destination channel; at 1 the stored alpha is used unchanged.
     */
    private final float extraAlpha;
    /**
     * When true, each source color channel is divided by the source alpha before blending, turning
     * stored premultiplied values back into straight color.
     */
    private final boolean srcPremultiplied;
    /**
     * Applies in both directions for the destination: input channels are divided by alpha on read,
     * and output pixels pass through premultiply before they are written.
     */
    private final boolean dstPremultiplied;
    /**
     * When false the source alpha byte is ignored and every source pixel is treated as fully
     * opaque, alpha 1.
     */
    private final boolean srcHasAlpha;
    /**
     * When false the destination alpha byte is ignored and every destination pixel is treated as
     * alpha 1.
     */
    private final boolean dstHasAlpha;
    /**
     * Matched by the switch in compose against fixed integer constants. A value that matches no
     * case leaves the output row buffer as it was: all zeros on the first row, the previous row's
     * pixels after that.
     */
    private final int blendMode;

    /**
     * Reads the color model properties once so the per-pixel loops test plain booleans instead of
     * querying the models; rule and alpha are stored without any range check.
     */
    BlendCompositeContext(final ColorModel srcCM, final ColorModel dstCM, final int rule, final float alpha) {

        srcPremultiplied = srcCM.isAlphaPremultiplied();
        dstPremultiplied = dstCM.isAlphaPremultiplied();
        this.extraAlpha = alpha;
        blendMode = rule;
        srcHasAlpha = srcCM.hasAlpha();
        dstHasAlpha = dstCM.hasAlpha();
    }

    /**
     * Nothing to release, because every buffer compose uses is a local array allocated per call or
     * per row.
     */
    @Override
    public final void dispose() {
    }

    /**
     * Converts a straight-alpha packed pixel to premultiplied form with integer math and keeps the
     * alpha byte. Each channel becomes channel * a / 255, truncated toward zero. For 0x80FF4000
     * that gives red 255*128/255 = 128, green 64*128/255 = 32 and blue 0, so the result is
     * 0x80802000. The unsigned shift >>> 24 keeps a positive when the top bit is set.
     */
    private static int premultiply(final int pixel) {
        final int a = pixel >>> 24;
        final int r = ((pixel >> 16) & 0xFF) * a / 255;
        final int g = ((pixel >> 8) & 0xFF) * a / 255;
        final int b = (pixel & 0xFF) * a / 255;
        // Each scaled channel is at most a, which is at most 255, so no field spills into its
        // neighbour when the four are ORed together.
        return a << 24 | r << 16 | g << 8 | b;
    }

    /**
     * Works on the overlapping rectangle one row at a time. The source row is read as packed ints,
     * and the destination row is read as ints or packed from bytes. Every pixel of the row is
     * blended into dataDstOut, and the finished row is premultiplied if required and stored in
     * dstOut. Colors stay as floats in 0..1 during blending and go back to 0..255 only when
     * packed.
     */
    @Override
    public final void compose(final Raster src, final Raster dstIn, final WritableRaster dstOut) {

        // Only the region covered by both inputs is processed: a 100x50 source and an 80x60
        // destination give 80 columns by 50 rows. dstOut is not measured here, so it needs to be
        // at least that large.
        final int width = Math.min(src.getWidth(), dstIn.getWidth());
        final int height = Math.min(src.getHeight(), dstIn.getHeight());

        // The row buffers are allocated once per call and reused for every row. Because the source
        // buffer is an int array, the source raster's transfer type must deliver one int per
        // pixel.
        final int[] dataSrc = new int[width];
        final int[] dataDstOut = new int[width];
        // When the destination transfer type is neither int nor byte, nothing refills this buffer,
        // so its pixels stay at zero or keep the previous row's values.
        final int[] dataDstIn = new int[width];

        // Each iteration reads, blends and writes a single row. Nothing passes from one row to the
        // next except through the reused buffers.
        for (int y = 0; y < height; y++) {

            // Reads width pixels of row y, starting at column 0, into dataSrc. The code below
            // takes alpha from bits 24-31 and red, green and blue from bits 16-23, 8-15 and 0-7.
            src.getDataElements(0, y, width, 1, dataSrc);

            // Byte rasters hold the RGB bands separately, so pack them into int pixels first.
            if (dstIn.getTransferType() == DataBuffer.TYPE_INT) {
                // An int destination already holds one packed pixel per element, so the row goes
                // straight into dataDstIn with no conversion.
                dstIn.getDataElements(0, y, width, 1, dataDstIn);
            } else if (dstIn.getTransferType() == DataBuffer.TYPE_BYTE) {

                // The band count is the stride between consecutive pixels in the interleaved byte
                // buffer. Three bands are read for every pixel, and a fourth only when present.
                final int numBands = dstIn.getNumBands();

                // A fresh byte array is created for every row, sized for all bands of the row;
                // four bands and a width of 80 need 320 bytes.
                final byte[] buffer = new byte[width * numBands];
                // Fills buffer pixel by pixel, so bytes i*numBands through i*numBands+numBands-1
                // belong to pixel i.
                dstIn.getDataElements(0, y, width, 1, buffer);

                // Packs each pixel's bands into the same layout the int path delivers, so the
                // blend loops below serve both kinds of raster.
                for (int i = 0; i < width; i++) {
                    // Band 0 goes to bits 16-23, band 1 to 8-15 and band 2 to 0-7. A fourth
                    // band goes to bits 24-31; with three bands the top byte stays 0. The & 0xFF
                    // stops a byte of 128 or more from sign-extending over the other channels.
                    dataDstIn[i] = (buffer[i * numBands] & 0xFF) << 16 |
                                   (buffer[i * numBands + 1] & 0xFF) << 8 |
                                   (buffer[i * numBands + 2] & 0xFF) |
                                   (numBands > 3 ? (buffer[i * numBands + 3] & 0xFF) << 24 : 0);
                }
            }

            // At most one case runs per row. Each case has its own copy of the pixel loop and
            // differs from the others only in how the blended color is computed. The unpacking,
            // alpha and compositing steps are therefore repeated in every case and have to be
            // changed together.
            switch (blendMode) {

                // For each pixel this case unpacks source and destination, restores straight
                // color, scales the source alpha, takes the darker value per channel as the blend
                // term and composites the result over the destination.
                case 1111181679: { // darken
                    // These locals are declared inside the braces of the case, so every case can
                    // reuse the same names without clashing; they are overwritten for each pixel.
                    int srcPixel;
                    int dstPixel;
                    float srcAlpha;
                    float srcRed;
                    float srcGreen;
                    float srcBlue;
                    float dstAlpha;
                    float dstRed;
                    float dstGreen;
                    float dstBlue;
                    float srcAlphaDiv;
                    float dstAlphaDiv;
                    float blendRed;
                    float blendGreen;
                    float blendBlue;
                    float srcAlphaMultiplier;
                    float invertIdx;
                    float revAlpha;

                    for (int i = 0; i < width; i++) {
                        srcPixel = dataSrc[i];
                        dstPixel = dataDstIn[i];

                        // Alpha becomes a fraction in 0..1, so a top byte of 0x80 gives 128/255,
                        // about 0.502. The unsigned shift keeps alpha bytes of 128 and above
                        // positive.
                        srcAlpha = srcHasAlpha ? (srcPixel >>> 24) / 255f : 1f;
                        // The signed >> can copy the sign bit into the upper bits, but the & 0xFF
                        // mask keeps only the channel byte, so red, green and blue also land in
                        // 0..1.
                        srcRed = ((srcPixel >> 16) & 0xFF) / 255f;
                        srcGreen = ((srcPixel >> 8) & 0xFF) / 255f;
                        srcBlue = ((srcPixel) & 0xFF) / 255f;

                        if (srcPremultiplied) {

                            // Zero alpha is tested first so no division by zero occurs, and a
                            // fully transparent premultiplied pixel is taken as black. Otherwise,
                            // with alpha byte 128 and stored red 64, straight red becomes 64/128 =
                            // 0.5.
                            if (srcAlpha != 0) {
                                srcAlphaDiv = srcAlpha;
                                srcRed /= srcAlphaDiv;
                                srcGreen /= srcAlphaDiv;
                                srcBlue /= srcAlphaDiv;
                            } else {
                                srcRed = srcGreen = srcBlue = 0;
                            }
                        }

                        // Destination alpha and channels are read with the same rules as the
                        // source. When dstHasAlpha is true the top byte is used as stored, so a
                        // pixel packed from three byte bands has a top byte of 0 and reads as
                        // alpha 0.
                        dstAlpha = dstHasAlpha ? (dstPixel >>> 24) / 255f : 1f;
                        dstRed = ((dstPixel >> 16) & 0xFF) / 255f;
                        dstGreen = ((dstPixel >> 8) & 0xFF) / 255f;
                        dstBlue = ((dstPixel) & 0xFF) / 255f;

                        // Dividing by alpha undoes destination premultiplication; the premultiply
                        // pass after the switch puts the output back into that form.
                        if (dstPremultiplied) {

                            if (dstAlpha != 0) {
                                dstAlphaDiv = dstAlpha;
                                dstRed /= dstAlphaDiv;
                                dstGreen /= dstAlphaDiv;
                                dstBlue /= dstAlphaDiv;
                            } else {
                                dstRed = dstGreen = dstBlue = 0;
                            }
                        }
                        // The scaling comes after unpremultiplying, so source colors stay intact
                        // and only coverage drops: a source alpha of 0.5 with extraAlpha 0.8
                        // becomes 0.4.
                        srcAlpha = srcAlpha * extraAlpha;

                        // Share of the destination left uncovered by the source; a srcAlpha of 0.4
                        // leaves 0.6.
                        srcAlphaMultiplier = 1 - srcAlpha;

                        // Share left uncovered by the destination, which weights the region where
                        // only the source shows.
                        invertIdx = 1 - dstAlpha;
                        // Result alpha by source-over: srcAlpha plus the uncovered share of
                        // dstAlpha. With both at 0.5 it is 0.5 + 0.5*0.5 = 0.75, which packs to
                        // (int)(0.75*255) = 191. It is 0 only when both alphas are 0.
                        revAlpha = (srcAlpha + dstAlpha * srcAlphaMultiplier);

                        // When all three destination channels are exactly 1, the blend term takes
                        // the source color instead of the mode formula. A destination with any
                        // channel below 1 uses the formula. For this mode min(src, 1) equals src,
                        // so both branches agree.
                        if (dstRed != 1f || dstGreen != 1f || dstBlue != 1f) {
                            // Each channel takes the smaller value: source 0.3 against destination
                            // 0.6 gives 0.3. Channels are chosen independently, so one result
                            // pixel can mix channels from both inputs.
                            blendRed = Math.min(srcRed, dstRed);
                            blendGreen = Math.min(srcGreen, dstGreen);
                            blendBlue = Math.min(srcBlue, dstBlue);
                        } else {
                            blendRed = srcRed;
                            blendGreen = srcGreen;
                            blendBlue = srcBlue;
                        }

                        // Each channel sums three regions: destination alone
                        // (srcAlphaMultiplier*dstAlpha*dst), source alone (invertIdx*srcAlpha*src)
                        // and the overlap (dstAlpha*srcAlpha*blend). The sum is divided by
                        // revAlpha to get straight color, then scaled to 0..255 and truncated by
                        // the int cast. An opaque source over a transparent destination leaves
                        // only the source term, so the result is the source. When revAlpha is 0
                        // the division gives NaN, which the cast turns into 0.
                        dataDstOut[i] = (int) (revAlpha * 255) << 24 |
                                        (int) (((srcAlphaMultiplier * dstAlpha * dstRed + invertIdx * srcAlpha * srcRed + dstAlpha * srcAlpha * blendRed) / revAlpha * 255)) << 16 |
                                        (int) (((srcAlphaMultiplier * dstAlpha * dstGreen + invertIdx * srcAlpha * srcGreen + dstAlpha * srcAlpha * blendGreen) / revAlpha * 255)) << 8 |
                                        (int) (((srcAlphaMultiplier * dstAlpha * dstBlue + invertIdx * srcAlpha * srcBlue + dstAlpha * srcAlpha * blendBlue) / revAlpha * 255));
                    }
                    break;
                }
                // Same pipeline as the darken case. Only the blend term differs: it darkens the
                // destination by an amount set by the inverse of the source.
                case 1367441811: { // color burn
                    int srcPixel;
                    int dstPixel;
                    float srcAlpha;
                    float srcRed;
                    float srcGreen;
                    float srcBlue;
                    float dstAlpha;
                    float dstRed;
                    float dstGreen;
                    float dstBlue;
                    float srcAlphaDiv;
                    float dstAlphaDiv;
                    float blendRed;
                    float blendGreen;
                    float blendBlue;
                    float srcAlphaMultiplier;
                    float invertIdx;
                    float revAlpha;

                    for (int i = 0; i < width; i++) {
                        srcPixel = dataSrc[i];
                        dstPixel = dataDstIn[i];

                        srcAlpha = srcHasAlpha ? (srcPixel >>> 24) / 255f : 1f;
                        srcRed = ((srcPixel >> 16) & 0xFF) / 255f;
                        srcGreen = ((srcPixel >> 8) & 0xFF) / 255f;
                        srcBlue = ((srcPixel) & 0xFF) / 255f;

                        if (srcPremultiplied) {

                            if (srcAlpha != 0) {
                                srcAlphaDiv = srcAlpha;
                                srcRed /= srcAlphaDiv;
                                srcGreen /= srcAlphaDiv;
                                srcBlue /= srcAlphaDiv;
                            } else {
                                srcRed = srcGreen = srcBlue = 0;
                            }
                        }

                        dstAlpha = dstHasAlpha ? (dstPixel >>> 24) / 255f : 1f;
                        dstRed = ((dstPixel >> 16) & 0xFF) / 255f;
                        dstGreen = ((dstPixel >> 8) & 0xFF) / 255f;
                        dstBlue = ((dstPixel) & 0xFF) / 255f;

                        if (dstPremultiplied) {

                            if (dstAlpha != 0) {
                                dstAlphaDiv = dstAlpha;
                                dstRed /= dstAlphaDiv;
                                dstGreen /= dstAlphaDiv;
                                dstBlue /= dstAlphaDiv;
                            } else {
                                dstRed = dstGreen = dstBlue = 0;
                            }
                        }

                        srcAlpha = srcAlpha * extraAlpha;

                        srcAlphaMultiplier = 1 - srcAlpha;

                        invertIdx = 1 - dstAlpha;
                        revAlpha = (srcAlpha + dstAlpha * srcAlphaMultiplier);

                        // A dark source against a mid destination bottoms out at 0: src 0.1 with
                        // dst 0.5 gives 1 - min(1, 5) = 0.
                        if (dstRed != 1f || dstGreen != 1f || dstBlue != 1f) {
                            // Computes 1 - min(1, (1 - dst) / src). A source channel of 0 is
                            // caught first and gives 0, which avoids dividing by zero. With dst
                            // 0.5 and src 0.8, (1 - 0.5) / 0.8 = 0.625, so the result is 0.375.
                            // The min caps the quotient at 1, so the result never drops below 0.
                            blendRed = srcRed == 0 ? 0 : 1 - Math.min(1, (1 - dstRed) / srcRed);
                            blendGreen = srcGreen == 0 ? 0 : 1 - Math.min(1, (1 - dstGreen) / srcGreen);
                            blendBlue = srcBlue == 0 ? 0 : 1 - Math.min(1, (1 - dstBlue) / srcBlue);
                        } else {
                            blendRed = srcRed;
                            blendGreen = srcGreen;
                            blendBlue = srcBlue;
                        }

                        // Composited exactly as in the darken case, so the blend term only affects
                        // the overlap region weighted by dstAlpha*srcAlpha.
                        dataDstOut[i] = (int) (revAlpha * 255) << 24 |
                                        (int) (((srcAlphaMultiplier * dstAlpha * dstRed + invertIdx * srcAlpha * srcRed + dstAlpha * srcAlpha * blendRed) / revAlpha * 255)) << 16 |
                                        (int) (((srcAlphaMultiplier * dstAlpha * dstGreen + invertIdx * srcAlpha * srcGreen + dstAlpha * srcAlpha * blendGreen) / revAlpha * 255)) << 8 |
                                        (int) (((srcAlphaMultiplier * dstAlpha * dstBlue + invertIdx * srcAlpha * srcBlue + dstAlpha * srcAlpha * blendBlue) / revAlpha * 255));
                    }
                    break;
                }
                // Brightens the destination by dividing it by the inverse of the source; every
                // other step matches the darken case.
                case 2071170184: { // color dodge
                    int srcPixel;
                    int dstPixel;
                    float srcAlpha;
                    float srcRed;
                    float srcGreen;
                    float srcBlue;
                    float dstAlpha;
                    float dstRed;
                    float dstGreen;
                    float dstBlue;
                    float srcAlphaDiv;
                    float dstAlphaDiv;
                    float blendRed;
                    float blendGreen;
                    float blendBlue;
                    float srcAlphaMultiplier;
                    float invertIdx;
                    float revAlpha;

                    for (int i = 0; i < width; i++) {
                        srcPixel = dataSrc[i];
                        dstPixel = dataDstIn[i];

                        srcAlpha = srcHasAlpha ? (srcPixel >>> 24) / 255f : 1f;
                        srcRed = ((srcPixel >> 16) & 0xFF) / 255f;
                        srcGreen = ((srcPixel >> 8) & 0xFF) / 255f;
                        srcBlue = ((srcPixel) & 0xFF) / 255f;

                        if (srcPremultiplied) {

                            if (srcAlpha != 0) {
                                srcAlphaDiv = srcAlpha;
                                srcRed /= srcAlphaDiv;
                                srcGreen /= srcAlphaDiv;
                                srcBlue /= srcAlphaDiv;
                            } else {
                                srcRed = srcGreen = srcBlue = 0;
                            }
                        }

                        dstAlpha = dstHasAlpha ? (dstPixel >>> 24) / 255f : 1f;
                        dstRed = ((dstPixel >> 16) & 0xFF) / 255f;
                        dstGreen = ((dstPixel >> 8) & 0xFF) / 255f;
                        dstBlue = ((dstPixel) & 0xFF) / 255f;

                        if (dstPremultiplied) {

                            if (dstAlpha != 0) {
                                dstAlphaDiv = dstAlpha;
                                dstRed /= dstAlphaDiv;
                                dstGreen /= dstAlphaDiv;
                                dstBlue /= dstAlphaDiv;
                            } else {
                                dstRed = dstGreen = dstBlue = 0;
                            }
                        }

                        srcAlpha = srcAlpha * extraAlpha;

                        srcAlphaMultiplier = 1 - srcAlpha;

                        invertIdx = 1 - dstAlpha;
                        revAlpha = (srcAlpha + dstAlpha * srcAlphaMultiplier);

                        if (dstRed != 1f || dstGreen != 1f || dstBlue != 1f) {
                            // Computes min(1, dst / (1 - src)). A source of exactly 1
                            // short-circuits to 1, which avoids dividing by zero. With dst 0.4 and
                            // src 0.5 the result is 0.8. With dst 0.6 and src 0.5 the quotient 1.2
                            // is clamped to 1. A source of 0 leaves dst unchanged.
                            blendRed = srcRed == 1 ? 1 : Math.min(1, dstRed / (1 - srcRed));
                            blendGreen = srcGreen == 1 ? 1 : Math.min(1, dstGreen / (1 - srcGreen));
                            blendBlue = srcBlue == 1 ? 1 : Math.min(1, dstBlue / (1 - srcBlue));
                        } else {
                            blendRed = srcRed;
                            blendGreen = srcGreen;
                            blendBlue = srcBlue;
                        }

                        // Alpha packs as (int)(revAlpha*255). At revAlpha 1 this is 255, and 255
                        // << 24 sets the sign bit of the int, which here only serves as a bit
                        // pattern.
                        dataDstOut[i] = (int) (revAlpha * 255) << 24 |
                                        (int) (((srcAlphaMultiplier * dstAlpha * dstRed + invertIdx * srcAlpha * srcRed + dstAlpha * srcAlpha * blendRed) / revAlpha * 255)) << 16 |
                                        (int) (((srcAlphaMultiplier * dstAlpha * dstGreen + invertIdx * srcAlpha * srcGreen + dstAlpha * srcAlpha * blendGreen) / revAlpha * 255)) << 8 |
                                        (int) (((srcAlphaMultiplier * dstAlpha * dstBlue + invertIdx * srcAlpha * srcBlue + dstAlpha * srcAlpha * blendBlue) / revAlpha * 255));
                    }
                    break;
                }

                // Uses the absolute channel difference as the blend term, inside the same unpack
                // and composite steps as the other cases.
                case 1802796208: { // difference
                    int srcPixel;
                    int dstPixel;
                    float srcAlpha;
                    float srcRed;
                    float srcGreen;
                    float srcBlue;
                    float dstAlpha;
                    float dstRed;
                    float dstGreen;
                    float dstBlue;
                    float srcAlphaDiv;
                    float dstAlphaDiv;
                    float blendRed;
                    float blendGreen;
                    float blendBlue;
                    float srcAlphaMultiplier;
                    float invertIdx;
                    float revAlpha;

                    for (int i = 0; i < width; i++) {
                        srcPixel = dataSrc[i];
                        dstPixel = dataDstIn[i];

                        srcAlpha = srcHasAlpha ? (srcPixel >>> 24) / 255f : 1f;
                        srcRed = ((srcPixel >> 16) & 0xFF) / 255f;
                        srcGreen = ((srcPixel >> 8) & 0xFF) / 255f;
                        srcBlue = ((srcPixel) & 0xFF) / 255f;

                        if (srcPremultiplied) {

                            if (srcAlpha != 0) {
                                srcAlphaDiv = srcAlpha;
                                srcRed /= srcAlphaDiv;
                                srcGreen /= srcAlphaDiv;
                                srcBlue /= srcAlphaDiv;
                            } else {
                                srcRed = srcGreen = srcBlue = 0;
                            }
                        }

                        dstAlpha = dstHasAlpha ? (dstPixel >>> 24) / 255f : 1f;
                        dstRed = ((dstPixel >> 16) & 0xFF) / 255f;
                        dstGreen = ((dstPixel >> 8) & 0xFF) / 255f;
                        dstBlue = ((dstPixel) & 0xFF) / 255f;

                        if (dstPremultiplied) {

                            if (dstAlpha != 0) {
                                dstAlphaDiv = dstAlpha;
                                dstRed /= dstAlphaDiv;
                                dstGreen /= dstAlphaDiv;
                                dstBlue /= dstAlphaDiv;
                            } else {
                                dstRed = dstGreen = dstBlue = 0;
                            }
                        }

                        srcAlpha = srcAlpha * extraAlpha;

                        srcAlphaMultiplier = 1 - srcAlpha;

                        invertIdx = 1 - dstAlpha;
                        revAlpha = (srcAlpha + dstAlpha * srcAlphaMultiplier);

                        if (dstRed != 1f || dstGreen != 1f || dstBlue != 1f) {
                            // Absolute difference per channel: dst 0.2 and src 0.7 give 0.5 in
                            // either order, so swapping source and destination does not change
                            // this term.
                            blendRed = Math.abs(dstRed - srcRed);
                            blendGreen = Math.abs(dstGreen - srcGreen);
                            blendBlue = Math.abs(dstBlue - srcBlue);
                        } else {
                            blendRed = srcRed;
                            blendGreen = srcGreen;
                            blendBlue = srcBlue;
                        }

                        // For two opaque pixels srcAlphaMultiplier and invertIdx are 0 and
                        // revAlpha is 1, so only the blend term is left. A blend of 0.5 becomes
                        // (int)(127.5) = 127, because the cast truncates rather than rounds.
                        dataDstOut[i] = (int) (revAlpha * 255) << 24 |
                                        (int) (((srcAlphaMultiplier * dstAlpha * dstRed + invertIdx * srcAlpha * srcRed + dstAlpha * srcAlpha * blendRed) / revAlpha * 255)) << 16 |
                                        (int) (((srcAlphaMultiplier * dstAlpha * dstGreen + invertIdx * srcAlpha * srcGreen + dstAlpha * srcAlpha * blendGreen) / revAlpha * 255)) << 8 |
                                        (int) (((srcAlphaMultiplier * dstAlpha * dstBlue + invertIdx * srcAlpha * srcBlue + dstAlpha * srcAlpha * blendBlue) / revAlpha * 255));
                    }
                    break;
                }
                // The blend term is dst + src - 2*dst*src; every other step matches the darken
                // case.
                case -1955824744: { // exclusion
                    int srcPixel;
                    int dstPixel;
                    float srcAlpha;
                    float srcRed;
                    float srcGreen;
                    float srcBlue;
                    float dstAlpha;
                    float dstRed;
                    float dstGreen;
                    float dstBlue;
                    float srcAlphaDiv;
                    float dstAlphaDiv;
                    float blendRed;
                    float blendGreen;
                    float blendBlue;
                    float srcAlphaMultiplier;
                    float invertIdx;
                    float revAlpha;

                    for (int i = 0; i < width; i++) {
                        srcPixel = dataSrc[i];
                        dstPixel = dataDstIn[i];

                        srcAlpha = srcHasAlpha ? (srcPixel >>> 24) / 255f : 1f;
                        srcRed = ((srcPixel >> 16) & 0xFF) / 255f;
                        srcGreen = ((srcPixel >> 8) & 0xFF) / 255f;
                        srcBlue = ((srcPixel) & 0xFF) / 255f;

                        if (srcPremultiplied) {

                            if (srcAlpha != 0) {
                                srcAlphaDiv = srcAlpha;
                                srcRed /= srcAlphaDiv;
                                srcGreen /= srcAlphaDiv;
                                srcBlue /= srcAlphaDiv;
                            } else {
                                srcRed = srcGreen = srcBlue = 0;
                            }
                        }

                        dstAlpha = dstHasAlpha ? (dstPixel >>> 24) / 255f : 1f;
                        dstRed = ((dstPixel >> 16) & 0xFF) / 255f;
                        dstGreen = ((dstPixel >> 8) & 0xFF) / 255f;
                        dstBlue = ((dstPixel) & 0xFF) / 255f;

                        if (dstPremultiplied) {

                            if (dstAlpha != 0) {
                                dstAlphaDiv = dstAlpha;
                                dstRed /= dstAlphaDiv;
                                dstGreen /= dstAlphaDiv;
                                dstBlue /= dstAlphaDiv;
                            } else {
                                dstRed = dstGreen = dstBlue = 0;
                            }
                        }

                        srcAlpha = srcAlpha * extraAlpha;

                        srcAlphaMultiplier = 1 - srcAlpha;

                        invertIdx = 1 - dstAlpha;
                        revAlpha = (srcAlpha + dstAlpha * srcAlphaMultiplier);

                        if (dstRed != 1f || dstGreen != 1f || dstBlue != 1f) {
                            // With dst 0.2 and src 0.7 the term is 0.2 + 0.7 - 2*0.14 = 0.62.
                            // Inputs of 0.5 and 0.5 give 0.5, and 1 and 1 give 0. The expression
                            // is bilinear with corner values 0 and 1, so for inputs in 0..1 it
                            // stays in 0..1.
                            blendRed = dstRed + srcRed - 2 * dstRed * srcRed;
                            blendGreen = dstGreen + srcGreen - 2 * dstGreen * srcGreen;
                            blendBlue = dstBlue + srcBlue - 2 * dstBlue * srcBlue;
                        } else {
                            blendRed = srcRed;
                            blendGreen = srcGreen;
                            blendBlue = srcBlue;
                        }

                        dataDstOut[i] = (int) (revAlpha * 255) << 24 |
                                        (int) (((srcAlphaMultiplier * dstAlpha * dstRed + invertIdx * srcAlpha * srcRed + dstAlpha * srcAlpha * blendRed) / revAlpha * 255)) << 16 |
                                        (int) (((srcAlphaMultiplier * dstAlpha * dstGreen + invertIdx * srcAlpha * srcGreen + dstAlpha * srcAlpha * blendGreen) / revAlpha * 255)) << 8 |
                                        (int) (((srcAlphaMultiplier * dstAlpha * dstBlue + invertIdx * srcAlpha * srcBlue + dstAlpha * srcAlpha * blendBlue) / revAlpha * 255));
                    }
                    break;
                }
                // Picks per channel between a multiply term and a screen term, with the source
                // value deciding which.
                case 1786342520: { // hard light
                    int srcPixel;
                    int dstPixel;
                    float srcAlpha;
                    float srcRed;
                    float srcGreen;
                    float srcBlue;
                    float dstAlpha;
                    float dstRed;
                    float dstGreen;
                    float dstBlue;
                    float srcAlphaDiv;
                    float dstAlphaDiv;
                    float blendRed;
                    float blendGreen;
                    float blendBlue;
                    float srcAlphaMultiplier;
                    float invertIdx;
                    float revAlpha;
                    // Scratch value holding 2*src - 1. It is reassigned for each channel before
                    // use, so it never passes from red to green or from one pixel to the next.
                    float doubledSrc;

                    for (int i = 0; i < width; i++) {
                        srcPixel = dataSrc[i];
                        dstPixel = dataDstIn[i];

                        srcAlpha = srcHasAlpha ? (srcPixel >>> 24) / 255f : 1f;
                        srcRed = ((srcPixel >> 16) & 0xFF) / 255f;
                        srcGreen = ((srcPixel >> 8) & 0xFF) / 255f;
                        srcBlue = ((srcPixel) & 0xFF) / 255f;

                        if (srcPremultiplied) {
                            if (srcAlpha != 0) {
                                srcAlphaDiv = srcAlpha;
                                srcRed /= srcAlphaDiv;
                                srcGreen /= srcAlphaDiv;
                                srcBlue /= srcAlphaDiv;
                            } else {
                                srcRed = srcGreen = srcBlue = 0;
                            }
                        }

                        dstAlpha = dstHasAlpha ? (dstPixel >>> 24) / 255f : 1f;
                        dstRed = ((dstPixel >> 16) & 0xFF) / 255f;
                        dstGreen = ((dstPixel >> 8) & 0xFF) / 255f;
                        dstBlue = ((dstPixel) & 0xFF) / 255f;

                        if (dstPremultiplied) {
                            if (dstAlpha != 0) {
                                dstAlphaDiv = dstAlpha;
                                dstRed /= dstAlphaDiv;
                                dstGreen /= dstAlphaDiv;
                                dstBlue /= dstAlphaDiv;
                            } else {
                                dstRed = dstGreen = dstBlue = 0;
                            }
                        }

                        srcAlpha = srcAlpha * extraAlpha;

                        srcAlphaMultiplier = 1 - srcAlpha;

                        invertIdx = 1 - dstAlpha;
                        revAlpha = (srcAlpha + dstAlpha * srcAlphaMultiplier);

                        if (dstRed != 1f || dstGreen != 1f || dstBlue != 1f) {
                            // A source channel at or below 0.5 uses 2*src*dst, so src 0.25 with
                            // dst 0.4 gives 0.2. Above 0.5, doubledSrc = 2*src - 1 is screened
                            // with dst: src 0.75 gives 0.5, and with dst 0.4 the result is 0.5 +
                            // 0.4 - 0.2 = 0.7. At src 0.5 both formulas give dst, so the two
                            // halves meet.
                            if (srcRed <= 0.5) {
                                blendRed = 2 * srcRed * dstRed;
                            } else {
                                doubledSrc = (2 * srcRed - 1);
                                blendRed = doubledSrc + dstRed - doubledSrc * dstRed;
                            }
                            if (srcGreen <= 0.5) {
                                blendGreen = 2 * srcGreen * dstGreen;
                            } else {
                                doubledSrc = (2 * srcGreen - 1);
                                blendGreen = doubledSrc + dstGreen - doubledSrc * dstGreen;
                            }

                            if (srcBlue <= 0.5) {
                                blendBlue = 2 * srcBlue * dstBlue;
                            } else {
                                doubledSrc = (2 * srcBlue - 1);
                                blendBlue = doubledSrc + dstBlue - doubledSrc * dstBlue;
                            }
                        } else {
                            blendRed = srcRed;
                            blendGreen = srcGreen;
                            blendBlue = srcBlue;
                        }

                        // For a half-covered source (srcAlpha 0.5) over an opaque destination,
                        // revAlpha is 1 and each channel is 0.5*dst + 0.5*blend.
                        dataDstOut[i] = (int) (revAlpha * 255) << 24 |
                                        (int) (((srcAlphaMultiplier * dstAlpha * dstRed + invertIdx * srcAlpha * srcRed + dstAlpha * srcAlpha * blendRed) / revAlpha * 255)) << 16 |
                                        (int) (((srcAlphaMultiplier * dstAlpha * dstGreen + invertIdx * srcAlpha * srcGreen + dstAlpha * srcAlpha * blendGreen) / revAlpha * 255)) << 8 |
                                        (int) (((srcAlphaMultiplier * dstAlpha * dstBlue + invertIdx * srcAlpha * srcBlue + dstAlpha * srcAlpha * blendBlue) / revAlpha * 255));
                    }
                    break;
                }
                // Takes the per-channel maximum of source and destination as the blend term,
                // within the same pipeline as the other cases.
                case 945843829: { // lighten

                    int srcPixel;
                    int dstPixel;
                    float srcAlpha;
                    float srcRed;
                    float srcGreen;
                    float srcBlue;
                    float dstAlpha;
                    float dstRed;
                    float dstGreen;
                    float dstBlue;
                    float srcAlphaDiv;
                    float dstAlphaDiv;
                    float blendRed;
                    float blendGreen;
                    float blendBlue;
                    float srcAlphaMultiplier;
                    float invertIdx;
                    float revAlpha;

                    for (int i = 0; i < width; i++) {
                        srcPixel = dataSrc[i];
                        dstPixel = dataDstIn[i];

                        srcAlpha = srcHasAlpha ? (srcPixel >>> 24) / 255f : 1f;
                        srcRed = ((srcPixel >> 16) & 0xFF) / 255f;
                        srcGreen = ((srcPixel >> 8) & 0xFF) / 255f;
                        srcBlue = ((srcPixel) & 0xFF) / 255f;

                        if (srcPremultiplied) {

                            if (srcAlpha != 0) {
                                srcAlphaDiv = srcAlpha;
                                srcRed /= srcAlphaDiv;
                                srcGreen /= srcAlphaDiv;
                                srcBlue /= srcAlphaDiv;
                            } else {
                                srcRed = srcGreen = srcBlue = 0;
                            }
                        }

                        dstAlpha = dstHasAlpha ? (dstPixel >>> 24) / 255f : 1f;
                        dstRed = ((dstPixel >> 16) & 0xFF) / 255f;
                        dstGreen = ((dstPixel >> 8) & 0xFF) / 255f;
                        dstBlue = ((dstPixel) & 0xFF) / 255f;

                        if (dstPremultiplied) {
                            if (dstAlpha != 0) {
                                dstAlphaDiv = dstAlpha;
                                dstRed /= dstAlphaDiv;
                                dstGreen /= dstAlphaDiv;
                                dstBlue /= dstAlphaDiv;
                            } else {
                                dstRed = dstGreen = dstBlue = 0;
                            }
                        }

                        srcAlpha = srcAlpha * extraAlpha;

                        srcAlphaMultiplier = 1 - srcAlpha;

                        invertIdx = 1 - dstAlpha;
                        revAlpha = (srcAlpha + dstAlpha * srcAlphaMultiplier);

                        if (dstRed != 1f || dstGreen != 1f || dstBlue != 1f) {
                            // Source 0.3 against destination 0.6 gives 0.6. The choice is made per
                            // channel, independently of the other two.
                            blendRed = Math.max(srcRed, dstRed);
                            blendGreen = Math.max(srcGreen, dstGreen);
                            blendBlue = Math.max(srcBlue, dstBlue);
                        } else {
                            blendRed = srcRed;
                            blendGreen = srcGreen;
                            blendBlue = srcBlue;
                        }


                        // Same packing as the other cases: alpha in bits 24-31, then red, green
                        // and blue, each truncated from a float in 0..255.
                        dataDstOut[i] = (int) (revAlpha * 255) << 24 |
                                        (int) (((srcAlphaMultiplier * dstAlpha * dstRed + invertIdx * srcAlpha * srcRed + dstAlpha * srcAlpha * blendRed) / revAlpha * 255)) << 16 |
                                        (int) (((srcAlphaMultiplier * dstAlpha * dstGreen + invertIdx * srcAlpha * srcGreen + dstAlpha * srcAlpha * blendGreen) / revAlpha * 255)) << 8 |
                                        (int) (((srcAlphaMultiplier * dstAlpha * dstBlue + invertIdx * srcAlpha * srcBlue + dstAlpha * srcAlpha * blendBlue) / revAlpha * 255));
                    }

                    break;
                }
                // The blend term inverts both colors, multiplies them and inverts the product;
                // every other step matches the darken case.
                case 1110792305: { // screen
                    int srcPixel;
                    int dstPixel;
                    float srcAlpha;
                    float srcRed;
                    float srcGreen;
                    float srcBlue;
                    float dstAlpha;
                    float dstRed;
                    float dstGreen;
                    float dstBlue;
                    float srcAlphaDiv;
                    float dstAlphaDiv;
                    float blendRed;
                    float blendGreen;
                    float blendBlue;
                    float srcAlphaMultiplier;
                    float invertIdx;
                    float revAlpha;

                    for (int i = 0; i < width; i++) {
                        srcPixel = dataSrc[i];
                        dstPixel = dataDstIn[i];

                        srcAlpha = srcHasAlpha ? (srcPixel >>> 24) / 255f : 1f;
                        srcRed = ((srcPixel >> 16) & 0xFF) / 255f;
                        srcGreen = ((srcPixel >> 8) & 0xFF) / 255f;
                        srcBlue = ((srcPixel) & 0xFF) / 255f;

                        if (srcPremultiplied) {

                            if (srcAlpha != 0) {
                                srcAlphaDiv = srcAlpha;
                                srcRed /= srcAlphaDiv;
                                srcGreen /= srcAlphaDiv;
                                srcBlue /= srcAlphaDiv;
                            } else {
                                srcRed = srcGreen = srcBlue = 0;
                            }
                        }

                        dstAlpha = dstHasAlpha ? (dstPixel >>> 24) / 255f : 1f;
                        dstRed = ((dstPixel >> 16) & 0xFF) / 255f;
                        dstGreen = ((dstPixel >> 8) & 0xFF) / 255f;
                        dstBlue = ((dstPixel) & 0xFF) / 255f;

                        if (dstPremultiplied) {
                            if (dstAlpha != 0) {
                                dstAlphaDiv = dstAlpha;
                                dstRed /= dstAlphaDiv;
                                dstGreen /= dstAlphaDiv;
                                dstBlue /= dstAlphaDiv;
                            } else {
                                dstRed = dstGreen = dstBlue = 0;
                            }
                        }

                        srcAlpha = srcAlpha * extraAlpha;

                        srcAlphaMultiplier = 1 - srcAlpha;

                        invertIdx = 1 - dstAlpha;
                        revAlpha = (srcAlpha + dstAlpha * srcAlphaMultiplier);

                        if (dstRed != 1f || dstGreen != 1f || dstBlue != 1f) {
                            // Written as dst + src - dst*src, which equals 1 - (1 - dst)*(1 -
                            // src): 0.5 and 0.5 give 0.75, and a source of 0 leaves dst unchanged.
                            blendRed = dstRed + srcRed - dstRed * srcRed;
                            blendGreen = dstGreen + srcGreen - dstGreen * srcGreen;
                            blendBlue = dstBlue + srcBlue - dstBlue * srcBlue;
                        } else {
                            blendRed = srcRed;
                            blendGreen = srcGreen;
                            blendBlue = srcBlue;
                        }

                        dataDstOut[i] = (int) (revAlpha * 255) << 24 |
                                        (int) (((srcAlphaMultiplier * dstAlpha * dstRed + invertIdx * srcAlpha * srcRed + dstAlpha * srcAlpha * blendRed) / revAlpha * 255)) << 16 |
                                        (int) (((srcAlphaMultiplier * dstAlpha * dstGreen + invertIdx * srcAlpha * srcGreen + dstAlpha * srcAlpha * blendGreen) / revAlpha * 255)) << 8 |
                                        (int) (((srcAlphaMultiplier * dstAlpha * dstBlue + invertIdx * srcAlpha * srcBlue + dstAlpha * srcAlpha * blendBlue) / revAlpha * 255));

                    }
                    break;
                }
                // Works like the hard light case, except that the destination channel, not the
                // source, chooses between the multiply and screen branches.
                case 1113290622: { // overlay

                    int srcPixel;
                    int dstPixel;
                    float srcAlpha;
                    float srcRed;
                    float srcGreen;
                    float srcBlue;
                    float dstAlpha;
                    float dstRed;
                    float dstGreen;
                    float dstBlue;
                    float srcAlphaDiv;
                    float dstAlphaDiv;
                    float blendRed = 0;
                    float blendGreen = 0;
                    float blendBlue = 0;
                    float srcAlphaMultiplier;
                    float invertIdx;
                    float revAlpha;
                    // Holds 2*dst - 1 for whichever channel takes the brighter branch; it is
                    // reassigned before each use.
                    float doubledDst;

                    for (int i = 0; i < width; i++) {
                        srcPixel = dataSrc[i];
                        dstPixel = dataDstIn[i];

                        srcAlpha = srcHasAlpha ? (srcPixel >>> 24) / 255f : 1f;
                        srcRed = ((srcPixel >> 16) & 0xFF) / 255f;
                        srcGreen = ((srcPixel >> 8) & 0xFF) / 255f;
                        srcBlue = ((srcPixel) & 0xFF) / 255f;

                        if (srcPremultiplied) {

                            if (srcAlpha != 0) {
                                srcAlphaDiv = srcAlpha;
                                srcRed /= srcAlphaDiv;
                                srcGreen /= srcAlphaDiv;
                                srcBlue /= srcAlphaDiv;
                            } else {
                                srcRed = srcGreen = srcBlue = 0;
                            }
                        }

                        dstAlpha = dstHasAlpha ? (dstPixel >>> 24) / 255f : 1f;
                        dstRed = ((dstPixel >> 16) & 0xFF) / 255f;
                        dstGreen = ((dstPixel >> 8) & 0xFF) / 255f;
                        dstBlue = ((dstPixel) & 0xFF) / 255f;

                        if (dstPremultiplied) {
                            if (dstAlpha != 0) {
                                dstAlphaDiv = dstAlpha;
                                dstRed /= dstAlphaDiv;
                                dstGreen /= dstAlphaDiv;
                                dstBlue /= dstAlphaDiv;
                            } else {
                                dstRed = dstGreen = dstBlue = 0;
                            }
                        }

                        srcAlpha = srcAlpha * extraAlpha;

                        srcAlphaMultiplier = 1 - srcAlpha;

                        invertIdx = 1 - dstAlpha;
                        revAlpha = (srcAlpha + dstAlpha * srcAlphaMultiplier);

                        if (dstRed != 1f || dstGreen != 1f || dstBlue != 1f) {
                            // A destination at or below 0.5 uses 2*dst*src, so dst 0.25 with src
                            // 0.4 gives 0.2. Above 0.5, doubledDst = 2*dst - 1 is screened with
                            // src: dst 0.75 gives 0.5, and with src 0.4 the result is 0.4 + 0.5 -
                            // 0.2 = 0.7. This term equals the hard light term with source and
                            // destination exchanged.
                            if (dstRed <= 0.5) {
                                blendRed = 2 * dstRed * srcRed;
                            } else {
                                doubledDst = 2 * dstRed - 1;
                                blendRed = srcRed + doubledDst - doubledDst * srcRed;
                            }
                            if (dstGreen <= 0.5) {
                                blendGreen = 2 * dstGreen * srcGreen;
                            } else {
                                doubledDst = 2 * dstGreen - 1;
                                blendGreen = srcGreen + doubledDst - doubledDst * srcGreen;
                            }
                            if (dstBlue <= 0.5) {
                                blendBlue = 2 * dstBlue * srcBlue;
                            } else {
                                doubledDst = 2 * dstBlue - 1;
                                blendBlue = srcBlue + doubledDst - doubledDst * srcBlue;
                            }
                        } else {
                            blendRed = srcRed;
                            blendGreen = srcGreen;
                            blendBlue = srcBlue;
                        }


                        dataDstOut[i] = (int) (revAlpha * 255) << 24 |
                                        (int) (((srcAlphaMultiplier * dstAlpha * dstRed + invertIdx * srcAlpha * srcRed + dstAlpha * srcAlpha * blendRed) / revAlpha * 255)) << 16 |
                                        (int) (((srcAlphaMultiplier * dstAlpha * dstGreen + invertIdx * srcAlpha * srcGreen + dstAlpha * srcAlpha * blendGreen) / revAlpha * 255)) << 8 |
                                        (int) (((srcAlphaMultiplier * dstAlpha * dstBlue + invertIdx * srcAlpha * srcBlue + dstAlpha * srcAlpha * blendBlue) / revAlpha * 255));
                    }
                    break;
                }
                // Blends with a smooth per-channel formula chosen by the source value. For bright
                // sources the destination is reshaped by a polynomial or a square root.
                case 2020441219: { // soft light
                    int srcPixel;
                    int dstPixel;
                    float srcAlpha;
                    float srcRed;
                    float srcGreen;
                    float srcBlue;
                    float dstAlpha;
                    float dstRed;
                    float dstGreen;
                    float dstBlue;
                    float srcAlphaDiv;
                    float dstAlphaDiv;
                    float blendRed;
                    float blendGreen;
                    float blendBlue;
                    float srcAlphaMultiplier;
                    float invertIdx;
                    float revAlpha;

                    for (int i = 0; i < width; i++) {
                        srcPixel = dataSrc[i];
                        dstPixel = dataDstIn[i];

                        srcAlpha = srcHasAlpha ? (srcPixel >>> 24) / 255f : 1f;
                        srcRed = ((srcPixel >> 16) & 0xFF) / 255f;
                        srcGreen = ((srcPixel >> 8) & 0xFF) / 255f;
                        srcBlue = ((srcPixel) & 0xFF) / 255f;

                        if (srcPremultiplied) {
                            if (srcAlpha != 0) {
                                srcAlphaDiv = srcAlpha;
                                srcRed /= srcAlphaDiv;
                                srcGreen /= srcAlphaDiv;
                                srcBlue /= srcAlphaDiv;
                            } else {
                                srcRed = srcGreen = srcBlue = 0;
                            }
                        }

                        dstAlpha = dstHasAlpha ? (dstPixel >>> 24) / 255f : 1f;
                        dstRed = ((dstPixel >> 16) & 0xFF) / 255f;
                        dstGreen = ((dstPixel >> 8) & 0xFF) / 255f;
                        dstBlue = ((dstPixel) & 0xFF) / 255f;

                        if (dstPremultiplied) {

                            if (dstAlpha != 0) {
                                dstAlphaDiv = dstAlpha;
                                dstRed /= dstAlphaDiv;
                                dstGreen /= dstAlphaDiv;
                                dstBlue /= dstAlphaDiv;
                            } else {
                                dstRed = dstGreen = dstBlue = 0;
                            }
                        }

                        srcAlpha = srcAlpha * extraAlpha;

                        srcAlphaMultiplier = 1 - srcAlpha;

                        invertIdx = 1 - dstAlpha;
                        revAlpha = (srcAlpha + dstAlpha * srcAlphaMultiplier);

                        if (dstRed != 1f || dstGreen != 1f || dstBlue != 1f) {

                            // For src at or below 0.5 the term is dst - (1 - 2*src)*dst*(1 - dst),
                            // so src 0.25 and dst 0.5 give 0.5 - 0.5*0.5*0.5 = 0.375. Above 0.5 it
                            // moves dst toward D(dst) by 2*src - 1. D is ((16*dst - 12)*dst +
                            // 4)*dst when dst is at most 0.25, and sqrt(dst) otherwise. Src 0.75
                            // and dst 0.25 give D = 0.5, so the term is 0.25 + 0.5*0.25 = 0.375.
                            // The square root is computed as a double and cast back to float.
                            blendRed = srcRed <= 0.5 ? dstRed - (1 - 2 * srcRed) * dstRed * (1 - dstRed) : dstRed + (2 * srcRed - 1) * (((dstRed <= 0.25) ? ((16 * dstRed - 12) * dstRed + 4) * dstRed : (float) Math.sqrt(dstRed)) - dstRed);
                            // Green and blue repeat the red expression channel by channel; at src
                            // 0.5 both branches reduce to dst.
                            blendGreen = srcGreen <= 0.5 ? dstGreen - (1 - 2 * srcGreen) * dstGreen * (1 - dstGreen) : dstGreen + (2 * srcGreen - 1) * (((dstGreen <= 0.25) ? ((16 * dstGreen - 12) * dstGreen + 4) * dstGreen : (float) Math.sqrt(dstGreen)) - dstGreen);
                            blendBlue = srcBlue <= 0.5 ? dstBlue - (1 - 2 * srcBlue) * dstBlue * (1 - dstBlue) : dstBlue + (2 * srcBlue - 1) * (((dstBlue <= 0.25) ? ((16 * dstBlue - 12) * dstBlue + 4) * dstBlue : (float) Math.sqrt(dstBlue)) - dstBlue);
                        } else {
                            blendRed = srcRed;
                            blendGreen = srcGreen;
                            blendBlue = srcBlue;
                        }

                        dataDstOut[i] = (int) (revAlpha * 255) << 24 |
                                        (int) (((srcAlphaMultiplier * dstAlpha * dstRed + invertIdx * srcAlpha * srcRed + dstAlpha * srcAlpha * blendRed) / revAlpha * 255)) << 16 |
                                        (int) (((srcAlphaMultiplier * dstAlpha * dstGreen + invertIdx * srcAlpha * srcGreen + dstAlpha * srcAlpha * blendGreen) / revAlpha * 255)) << 8 |
                                        (int) (((srcAlphaMultiplier * dstAlpha * dstBlue + invertIdx * srcAlpha * srcBlue + dstAlpha * srcAlpha * blendBlue) / revAlpha * 255));
                    }
                    break;
                }
                // The blend term is the product of the two straight colors, which for inputs in
                // 0..1 is never larger than either one; the rest mirrors the other cases.
                case 1451587725: { // multiply
                    int srcPixel;
                    int dstPixel;
                    float srcAlpha;
                    float srcRed;
                    float srcGreen;
                    float srcBlue;
                    float dstAlpha;
                    float dstRed;
                    float dstGreen;
                    float dstBlue;
                    float srcAlphaDiv;
                    float dstAlphaDiv;
                    float blendRed;
                    float blendGreen;
                    float blendBlue;
                    float srcAlphaMultiplier;
                    float invertIdx;
                    float revAlpha;

                    for (int i = 0; i < width; i++) {
                        srcPixel = dataSrc[i];
                        dstPixel = dataDstIn[i];

                        srcAlpha = srcHasAlpha ? (srcPixel >>> 24) / 255f : 1f;
                        srcRed = ((srcPixel >> 16) & 0xFF) / 255f;
                        srcGreen = ((srcPixel >> 8) & 0xFF) / 255f;
                        srcBlue = ((srcPixel) & 0xFF) / 255f;

                        if (srcPremultiplied) {

                            if (srcAlpha != 0) {
                                srcAlphaDiv = srcAlpha;
                                srcRed /= srcAlphaDiv;
                                srcGreen /= srcAlphaDiv;
                                srcBlue /= srcAlphaDiv;
                            } else {
                                srcRed = srcGreen = srcBlue = 0;
                            }
                        }

                        dstAlpha = dstHasAlpha ? (dstPixel >>> 24) / 255f : 1f;
                        dstRed = ((dstPixel >> 16) & 0xFF) / 255f;
                        dstGreen = ((dstPixel >> 8) & 0xFF) / 255f;
                        dstBlue = ((dstPixel) & 0xFF) / 255f;

                        if (dstPremultiplied) {

                            if (dstAlpha != 0) {
                                dstAlphaDiv = dstAlpha;
                                dstRed /= dstAlphaDiv;
                                dstGreen /= dstAlphaDiv;
                                dstBlue /= dstAlphaDiv;
                            } else {
                                dstRed = dstGreen = dstBlue = 0;
                            }
                        }

                        srcAlpha = srcAlpha * extraAlpha;

                        srcAlphaMultiplier = 1 - srcAlpha;

                        invertIdx = 1 - dstAlpha;
                        revAlpha = (srcAlpha + dstAlpha * srcAlphaMultiplier);

                        if (dstRed != 1f || dstGreen != 1f || dstBlue != 1f) {
                            // 0.5 times 0.5 gives 0.25. A destination channel of 1 returns the
                            // source channel, and a channel of 0 gives 0.
                            blendRed = dstRed * srcRed;
                            blendGreen = dstGreen * srcGreen;
                            blendBlue = dstBlue * srcBlue;
                        } else {
                            blendRed = srcRed;
                            blendGreen = srcGreen;
                            blendBlue = srcBlue;
                        }

                        // For two opaque pixels only the product is left, because the
                        // destination-only and source-only weights are both 0 and revAlpha is 1.
                        dataDstOut[i] = (int) (revAlpha * 255) << 24 |
                                        (int) (((srcAlphaMultiplier * dstAlpha * dstRed + invertIdx * srcAlpha * srcRed + dstAlpha * srcAlpha * blendRed) / revAlpha * 255)) << 16 |
                                        (int) (((srcAlphaMultiplier * dstAlpha * dstGreen + invertIdx * srcAlpha * srcGreen + dstAlpha * srcAlpha * blendGreen) / revAlpha * 255)) << 8 |
                                        (int) (((srcAlphaMultiplier * dstAlpha * dstBlue + invertIdx * srcAlpha * srcBlue + dstAlpha * srcAlpha * blendBlue) / revAlpha * 255));
                    }
                    break;
                }
            }


            // The blend math works on straight colors, so a premultiplied destination needs its
            // output premultiplied again here. This runs once per row after the switch, for both
            // int and byte outputs.
            if (dstPremultiplied) {
                for (int i = 0; i < width; i++) {
                    dataDstOut[i] = premultiply(dataDstOut[i]);
                }
            }

            // An int output takes the packed row as it is. Transfer types other than int and byte
            // get no write at all.
            if (dstOut.getTransferType() == DataBuffer.TYPE_INT) {
                dstOut.setDataElements(0, y, width, 1, dataDstOut);
            } else if (dstOut.getTransferType() == DataBuffer.TYPE_BYTE) {
                // One byte per band per pixel, in the same band order the input unpacking used.
                // A fourth band, if present, receives the alpha byte of the packed result.
                final int outBands = dstOut.getNumBands();
                // Bytes are laid out pixel after pixel, outBands bytes per pixel, the same layout
                // the byte input was read in.
                final byte[] buffer = new byte[width * outBands];

                for (int i = 0; i < width; i++) {
                    // The byte cast keeps only the low 8 bits of the shifted value, so >> 16
                    // isolates bits 16-23 with no mask needed; any sign bits shifted in above bit
                    // 7 are dropped by the cast.
                    buffer[i * outBands + 0] = (byte) (dataDstOut[i] >> 16);
                    buffer[i * outBands + 1] = (byte) (dataDstOut[i] >> 8);
                    buffer[i * outBands + 2] = (byte) (dataDstOut[i]);
                    // With three output bands the alpha byte is not stored, so only the three
                    // color bytes reach dstOut.
                    if (outBands > 3) {
                        buffer[i * outBands + 3] = (byte) (dataDstOut[i] >> 24);
                    }
                }

                // Writes the finished row at column 0 of row y, the same position the destination
                // row was read from in dstIn.
                dstOut.setDataElements(0, y, width, 1, buffer);
            }
        }
    }
}
