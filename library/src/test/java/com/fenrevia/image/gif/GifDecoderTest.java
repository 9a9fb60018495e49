/*
 * Checks GIF decoding through JDeli on images made by the JDK GIF writer: one written
 * progressive-off with a global colour table, one rewritten so that its colour table moves into
 * the image descriptor as a local table, and a four-entry binary image converted to PNG and TIFF.
 * The rewrite walks the GIF block layout, skipping the header, the global table and any extension
 * blocks to reach the image descriptor, and then reassembles the bytes in a new order. Decoded
 * images must match their sources exactly, apart from what check and marked allow for.
 */
package com.fenrevia.image.gif;

import static com.fenrevia.image.TestImages.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenrevia.image.ImageFormat;
import com.fenrevia.image.JDeli;
import com.fenrevia.image.gif.options.GifMetadata;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GifDecoderTest {

    /**
     * A GIF with rows in order and a global colour table, the kind GifDecoder reads
     */
    private static byte[] gif(final BufferedImage src) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        final ImageWriteParam param = writer.getDefaultWriteParam();
        param.setProgressiveMode(ImageWriteParam.MODE_DISABLED);
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(src, null, null), param);
        }
        return out.toByteArray();
    }

    /**
     * The JDK writer's GIF (interlaced rows by default) with its colour table moved from the header to the image
     */
    private static byte[] interlacedWithLocalTable(final BufferedImage src) throws Exception {
        final byte[] in = write(src, "gif");
        // The low 3 bits of the logical screen descriptor's packed byte give the table size, 3 <<
        // (n + 1) bytes; + binds tighter than <<, so n = 7 gives 3 << 8 = 768 bytes.
        final int table = 3 << (in[10] & 7) + 1;
        // 13 bytes are the 6-byte signature plus the 7-byte logical screen descriptor.
        int p = 13 + table;
        // Skips each extension ('!'): p += 2 passes the introducer and the label, then each
        // sub-block is skipped by its length byte plus one until the zero terminator, and p++
        // passes that terminator. The loop stops on the image separator.
        while (in[p] == '!') {
            for (p += 2; in[p] != 0; p += (in[p] & 255) + 1) {
            }
            p++;
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(in, 0, 10);
        // Bit 7 of the packed byte is the global colour table flag; clearing it tells readers that
        // no global table follows.
        out.write(in[10] & 0x7f);
        out.write(in, 11, 2);
        // Copies the extensions and the first 9 bytes of the image descriptor (separator, left,
        // top, width, height).
        out.write(in, 13 + table, p + 9 - 13 - table);
        // The descriptor's packed byte gets the local table flag and the size bits from the global
        // field, while its interlace bit is kept as the writer set it.
        out.write(in[p + 9] | 0x80 | in[10] & 7);
        out.write(in, 13, table);
        // The remaining LZW data and the trailer follow the local table unchanged.
        out.write(in, p + 10, in.length - p - 10);
        return out.toByteArray();
    }

    @Test
    void readsFirstImage() throws Exception {
        final BufferedImage src = pattern(BufferedImage.TYPE_BYTE_INDEXED, 23, 17);
        check(gif(src), src, 0, GifMetadata.class, ImageFormat.GIF_IMAGE);
    }

    @Test
    void readsInterlacedImageWithLocalColourTable() throws Exception {
        final BufferedImage src = pattern(BufferedImage.TYPE_BYTE_INDEXED, 23, 17);
        final byte[] gif = interlacedWithLocalTable(src);
        check(gif, src, 0, GifMetadata.class, ImageFormat.GIF_IMAGE);
        final ColorModel colours = JDeli.read(gif).getColorModel();
        // The raster of an indexed image gives palette indices, so each index must map to the same
        // RGB in the decoded colour model as in the source's, which shows that the local table was
        // used.
        for (final int i : src.getRaster().getPixels(0, 0, 23, 17, (int[]) null)) {
            assertEquals(src.getColorModel().getRGB(i), colours.getRGB(i));
        }
    }

    /**
     * A colour table of 4 entries, converted to PNG and TIFF: points the watermark leaves alone keep their colours
     */
    @Test
    void smallColourTableConverts(@TempDir final Path dir) throws Exception {
        // Palette entries (r, g, b): 0 is red (255,0,0), 1 is blue (0,0,255), 2 is yellow
        // (255,255,0) and 3 is black.
        final byte[] v = {(byte) 255, 0, (byte) 255, 0};
        final BufferedImage src = new BufferedImage(40, 30, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(2, 4, v, new byte[]{0, 0, (byte) 255, 0}, new byte[]{0, (byte) 255, 0, 0}));
        // Pixels not painted keep index 0, which is red; the right half becomes blue and the top
        // five rows yellow.
        final Graphics2D g = src.createGraphics();
        g.setColor(Color.BLUE);
        g.fillRect(20, 0, 20, 30);
        g.setColor(Color.YELLOW);
        g.fillRect(0, 0, 40, 5);
        final File in = Files.write(dir.resolve("in.gif"), gif(src)).toFile();
        for (final String name : new String[]{"out.png", "out.tif"}) {
            JDeli.convert(in, dir.resolve(name).toFile());
            final BufferedImage back = ImageIO.read(dir.resolve(name).toFile());
            // Point (20,1) lies in the yellow band, (1,15) in the red area and (38,15) in the blue
            // half.
            assertEquals(0xffffff00, back.getRGB(20, 1));
            assertEquals(0xffff0000, back.getRGB(1, 15));
            assertEquals(0xff0000ff, back.getRGB(38, 15));
        }
    }
}
