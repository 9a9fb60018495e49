/*
 * Builds SGI files in memory and checks that the SGI decoder reads them as the expected images:
 * 8-bit RGB stored verbatim, 8-bit grey with RLE, and RGB with two bytes per sample. sgi() and the
 * test paint from the same v(), and the file holds its rows bottom-up, so the decoder must flip
 * them.
 */
package com.fenrevia.image.sgi;

import static com.fenrevia.image.TestImages.check;

import com.fenrevia.image.ImageFormat;
import com.fenrevia.image.sgi.options.SgiMetadata;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import org.junit.jupiter.api.Test;

class SgiDecoderTest {

    private static final int W = 9, H = 6;

    private static int v(final int c, final int x, final int y) {
        return (x * 25 + y * 35 + c * 70) & 255;
    }

    /**
     * A 512-byte header, then per channel the rows from the bottom up: stored as they are, or each row as one
     * literal run (RLE) found through the offset and length tables
     */
    private static byte[] sgi(final boolean rle, final int channels, final int bpc) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final DataOutputStream d = new DataOutputStream(out);
        // Header fields in order: magic, storage (1 = RLE), bytes per channel, dimension 3, width,
        // height, channel count; the 500 zero bytes pad the header to 512.
        d.writeShort(474);
        d.write(rle ? 1 : 0);
        d.write(bpc);
        d.writeShort(3);
        d.writeShort(W);
        d.writeShort(H);
        d.writeShort(channels);
        d.write(new byte[500]);
        for (int t = 0; rle && t < 2; t++) {
            for (int i = 0; i < channels * H; i++) {
                // Table 0 holds each row's offset and table 1 its length W + 2 (run header, W
                // bytes, terminating 0). Rows start after both tables of channels * H four-byte
                // entries, so with one channel and H = 6 the first row is at 512 + 48 = 560 and
                // the second at 571.
                d.writeInt(t == 0 ? 512 + channels * H * 8 + i * (W + 2) : W + 2);
            }
        }
        for (int c = 0; c < channels; c++) {
            for (int r = 0; r < H; r++) {
                if (rle) {
                    // High bit set: a literal run of the W bytes that follow.
                    d.write(0x80 | W);
                }
                for (int x = 0; x < W; x++) {
                    // File row r is image row H - 1 - r, so the first row written is the bottom of
                    // the image.
                    d.write(v(c, x, H - 1 - r));
                    if (bpc == 2) {
                        d.write(0x55);
                    }
                }
                if (rle) {
                    d.write(0);
                }
            }
        }
        return out.toByteArray();
    }

    @Test
    void readsRgbAndRleGrey() throws Exception {
        final BufferedImage rgb = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        final BufferedImage grey = new BufferedImage(W, H, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                rgb.setRGB(x, y, v(0, x, y) << 16 | v(1, x, y) << 8 | v(2, x, y));
                grey.getRaster().setSample(x, y, 0, v(0, x, y));
            }
        }
        check(sgi(false, 3, 1), rgb, 0, SgiMetadata.class, ImageFormat.SGI_IMAGE);
        check(sgi(true, 1, 1), grey, 0, SgiMetadata.class, ImageFormat.SGI_IMAGE);
        // two bytes per sample, big-endian: the high byte is the 8-bit value
        check(sgi(false, 3, 2), rgb, 0, SgiMetadata.class, ImageFormat.SGI_IMAGE);
    }
}
