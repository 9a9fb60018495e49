package com.fenrevia.image.heic;

import com.fenrevia.image.ImageFormat;
import com.fenrevia.image.JDeli;
import com.fenrevia.image.Watermark;
import com.fenrevia.image.heic.data.HeicBox;
import com.fenrevia.image.metadata.Metadata;
import com.fenrevia.image.utility.DataByteBig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.CRC32;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HeicTest {

    @TempDir
    Path dir;

    /**
     * grad.heic: this pattern, 64x48, written by heif-enc -q 50 -t 16 (x265, SAO and deblocking off) as a one-tile
     * grid with a 16x12 thumbnail
     */
    static BufferedImage pattern(final int w, final int h) {
        final BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, (x * 255 / w) << 16 | (y * 255 / h) << 8 | ((x / 8 + y / 8) % 2) * 200);
            }
        }
        return image;
    }

    static byte[] grad() throws Exception {
        return resource("grad.heic");
    }

    static byte[] resource(final String name) throws Exception {
        try (InputStream in = HeicTest.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }

    /** mean absolute difference per sample of expected (after the trial watermark) and actual */
    static double meanDifference(final BufferedImage expected, final BufferedImage actual) {
        assertEquals(expected.getWidth(), actual.getWidth());
        assertEquals(expected.getHeight(), actual.getHeight());
        Watermark.optimiseImage(expected);
        long sum = 0;
        for (int y = 0; y < expected.getHeight(); y++) {
            for (int x = 0; x < expected.getWidth(); x++) {
                final int p = expected.getRGB(x, y), q = actual.getRGB(x, y);
                for (int s = 0; s < 24; s += 8) {
                    sum += Math.abs((p >> s & 255) - (q >> s & 255));
                }
            }
        }
        return sum / (3.0 * expected.getWidth() * expected.getHeight());
    }

    @Test
    void readsDimensionAndInfoFromTheContainer() throws Exception {
        final byte[] heic = grad();
        assertEquals(new Rectangle(64, 48), JDeli.readDimension(heic));
        final Metadata info = JDeli.getImageInfo(heic);
        assertEquals(ImageFormat.HEIC_IMAGE, info.getType());
        assertEquals(64, info.getWidth());
        assertEquals(48, info.getHeight());
    }

    @Test
    void decodesAnHevcGridImage() throws Exception {
        assertTrue(meanDifference(pattern(64, 48), JDeli.read(grad())) < 4);
    }

    /**
     * gradf.heic: the pattern by heif-enc -q 30 with deblocking and SAO on; the checksum is of the decoded image where
     * the trial watermark does not reach (off its diagonals, above its text), taken when its planes matched libde265's
     * bit for bit
     */
    @Test
    void appliesDeblockingAndSampleAdaptiveOffset() throws Exception {
        assertEquals(0xb9271f29L, unmarkedChecksum(JDeli.read(resource("gradf.heic"))));
    }

    /** checksum of a 64x48 image where the trial watermark does not reach (off its diagonals, above its text) */
    static long unmarkedChecksum(final BufferedImage image) {
        final CRC32 crc = new CRC32();
        for (int y = 0; y < 36; y++) {
            for (int x = 0; x < 64; x++) {
                if (Math.abs(4 * y - 3 * x) > 15 && Math.abs(4 * y + 3 * x - 192) > 15) {
                    final int rgb = image.getRGB(x, y);
                    crc.update(rgb >> 16);
                    crc.update(rgb >> 8);
                    crc.update(rgb);
                }
            }
        }
        return crc.getValue();
    }

    /**
     * c422.heic: a 64x48 texture of stripes by heif-enc -q 70 -p chroma=422, whose chroma uses the 4:2:2 mapping of
     * intra modes; the checksum was taken when the decoded image matched libde265's within one level
     */
    @Test
    void decodesFourTwoTwoChroma() throws Exception {
        assertEquals(0x33acfddaL, unmarkedChecksum(JDeli.read(resource("c422.heic"))));
    }

    /** g10.heic: the pattern from a 16-bit PNG by heif-enc -q 50, so 10-bit samples */
    @Test
    void decodesTenBitSamples() throws Exception {
        assertTrue(meanDifference(pattern(64, 48), JDeli.read(resource("g10.heic"))) < 4);
    }

    /** rot.heic: the pattern as this encoder writes it, with an irot property of one quarter turn added */
    @Test
    void turnsTheImageAsIrotSays() throws Exception {
        final byte[] heic = resource("rot.heic");
        assertEquals(new Rectangle(48, 64), JDeli.readDimension(heic));
        final BufferedImage source = pattern(64, 48), turned = new BufferedImage(48, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 64; x++) {
                turned.setRGB(y, 63 - x, source.getRGB(x, y));
            }
        }
        assertTrue(meanDifference(turned, JDeli.read(heic)) < 6);
    }

    @Test
    void readsTheEmbeddedThumbnail() throws Exception {
        final BufferedImage thumbnail = JDeli.readEmbeddedThumbnail(grad());
        assertEquals(16, thumbnail.getWidth());
        assertEquals(12, thumbnail.getHeight());
    }

    @Test
    void writesAHeicThatReadsBack() throws Exception {
        final File file = dir.resolve("out.heic").toFile();
        JDeli.write(pattern(37, 45), "heic", file);
        assertEquals(new Rectangle(37, 45), JDeli.readDimension(file));
        assertTrue(meanDifference(pattern(37, 45), JDeli.read(file)) < 6);
        // the coded picture is 38x46 (whole chroma units); its clean aperture gives other readers the 37x45
        final HeicBox box = HeicBox.readBoxes(new DataByteBig(Files.readAllBytes(file.toPath())));
        assertArrayEquals(new int[]{38, 46}, box.getSize(1));
        assertEquals(new Rectangle(37, 45), box.getCleanAperture(1));
    }
}
