/*
 * Builds small PSD files in memory and checks that the PSD decoder turns them into the expected
 * images with PSD metadata. psd() writes a W by H file for a given colour mode, channel count, bit
 * depth and compression, filling each plane from v(). Each test paints a BufferedImage from the
 * same v() values and passes both to TestImages.check, so file and expectation cannot drift apart.
 */
package com.fenrevia.image.psd;

import static com.fenrevia.image.TestImages.check;

import com.fenrevia.image.ImageFormat;
import com.fenrevia.image.jpeg2000.EnumeratedSpace;
import com.fenrevia.image.psd.options.PsdMetadata;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import org.junit.jupiter.api.Test;

class PsdDecoderTest {

    private static final int W = 7, H = 5;

    /**
     * Sample of channel c at (x, y), masked to 0..255 so it fits one byte; for example v(1, 2, 3)
     * = 60 + 120 + 50 = 230.
     */
    private static int v(final int c, final int x, final int y) {
        return (x * 30 + y * 40 + c * 50) & 255;
    }

    /**
     * A PSD: header, empty colour mode data, resources and layers, then one plane per channel, raw (compression 0)
     * or as one literal run per row (compression 1); 16-bit samples get a low byte after the value
     */
    private static byte[] psd(final int mode, final int channels, final int depth, final int compression) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final DataOutputStream d = new DataOutputStream(out);
        d.writeBytes("8BPS");
        d.writeShort(1);
        d.write(new byte[6]);
        d.writeShort(channels);
        d.writeInt(H);
        d.writeInt(W);
        d.writeShort(depth);
        d.writeShort(mode);
        // Three zero lengths for the colour mode data, image resources and layer information, so
        // pixel data follows the compression field directly.
        d.write(new byte[12]);
        d.writeShort(compression);
        // For compression 1, one byte count per row of every channel (channels * H entries); with
        // compression 0 the bound is 0 and no table is written.
        for (int i = 0; i < channels * H * compression; i++) {
            d.writeShort(depth / 8 * W + 1);
        }
        for (int c = 0; c < channels; c++) {
            for (int i = 0; i < W * H; i++) {
                if (compression == 1 && i % W == 0) {
                    // A PackBits header n means n + 1 literal bytes follow, so 6 announces the 7
                    // bytes of an 8-bit row and 13 the 14 bytes of a 16-bit row; with the header
                    // this matches the counts of the table.
                    d.write(depth / 8 * W - 1);
                }
                d.write(v(c, i % W, i / W));
                if (depth == 16) {
                    // Only the low 8 bits of i are written; this low byte changes from pixel to
                    // pixel, so a decoder that used it instead of the high byte would not give the
                    // expected image.
                    d.write(i);
                }
            }
        }
        return out.toByteArray();
    }

    /**
     * CMYK is stored inverted (0 = full ink)
     */
    @Test
    void readsRgbGreyAndCmyk() throws Exception {
        final BufferedImage rgb = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
        final BufferedImage grey = new BufferedImage(W, H, BufferedImage.TYPE_BYTE_GRAY);
        final BufferedImage cmyk = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                rgb.setRGB(x, y, 0xff000000 | v(0, x, y) << 16 | v(1, x, y) << 8 | v(2, x, y));
                grey.getRaster().setSample(x, y, 0, v(0, x, y));
                // The planes are inverted back to ink amounts (255 - v) before getStaticRGB maps
                // C, M, Y and K to RGB.
                cmyk.setRGB(x, y, 0xff000000 | EnumeratedSpace.getStaticRGB(255 - v(0, x, y), 255 - v(1, x, y), 255 - v(2, x, y), 255 - v(3, x, y)));
            }
        }
        check(psd(3, 3, 8, 0), rgb, 0, PsdMetadata.class, ImageFormat.PSD_IMAGE);
        check(psd(1, 1, 8, 0), grey, 0, PsdMetadata.class, ImageFormat.PSD_IMAGE);
        check(psd(4, 4, 8, 0), cmyk, 0, PsdMetadata.class, ImageFormat.PSD_IMAGE);
    }

    /**
     * 16-bit samples are read by their high byte, raw and run-length coded; a grey image's alpha plane is not grey
     */
    @Test
    void reads16BitAndGreyWithAlpha() throws Exception {
        final BufferedImage rgb = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
        final BufferedImage grey = new BufferedImage(W, H, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                rgb.setRGB(x, y, 0xff000000 | v(0, x, y) << 16 | v(1, x, y) << 8 | v(2, x, y));
                grey.getRaster().setSample(x, y, 0, v(0, x, y));
            }
        }
        check(psd(3, 3, 16, 0), rgb, 0, PsdMetadata.class, ImageFormat.PSD_IMAGE);
        check(psd(3, 3, 16, 1), rgb, 0, PsdMetadata.class, ImageFormat.PSD_IMAGE);
        // Grey mode with two channels: the expected image holds only the first plane's values.
        check(psd(1, 2, 8, 0), grey, 0, PsdMetadata.class, ImageFormat.PSD_IMAGE);
    }
}
