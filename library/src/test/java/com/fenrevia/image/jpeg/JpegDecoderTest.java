/*
 * Checks JPEG decoding through JDeli: RGB and grey images by the JDK writer, an Exif tag from a
 * hand-built APP1 segment, a four-component JPEG decoded as ARGB under an option map, and an Exif
 * thumbnail. The hand-built streams are made by writing a new SOI and APP1 segment and then
 * appending a JDK-written JPEG without its own first two bytes. The four-component and thumbnail
 * cases read the same bytes both from an array and from a temporary file, so both entry points are
 * held to the same tolerance.
 */
package com.fenrevia.image.jpeg;

import static com.fenrevia.image.TestImages.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenrevia.image.ImageFormat;
import com.fenrevia.image.JDeli;
import com.fenrevia.image.jpeg.options.JpegMetadata;
import com.fenrevia.image.jpeg2000.EnumeratedSpace;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import org.junit.jupiter.api.Test;

class JpegDecoderTest {

    @Test
    void readsRgbGreyAndCmyk() throws Exception {
        for (final int type : new int[]{BufferedImage.TYPE_INT_RGB, BufferedImage.TYPE_BYTE_GRAY}) {
            final BufferedImage src = pattern(type, 32, 24);
            // Tolerance 12 per sample covers the lossy round trip.
            check(write(src, "jpeg"), src, 12, JpegMetadata.class, ImageFormat.JPEG_IMAGE);
        }

        // an Exif APP1 segment (little-endian, one IFD entry: Make = "Cam") put after SOI
        final byte[] jpeg = write(pattern(BufferedImage.TYPE_INT_RGB, 8, 8), "jpeg");
        final ByteArrayOutputStream exif = new ByteArrayOutputStream();
        exif.writeBytes(new byte[]{-1, -40, -1, -31, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'I', 'I', 42, 0, 8, 0, 0, 0, 1, 0,
                15, 1, 2, 0, 4, 0, 0, 0, 'C', 'a', 'm', 0, 0, 0, 0, 0});
        // Skips the writer's own SOI, since the new stream already starts with one ahead of the
        // APP1 segment.
        exif.write(jpeg, 2, jpeg.length - 2);
        assertEquals("Cam", ((JpegMetadata) JDeli.getImageInfo(exif.toByteArray())).getExif().getTag(0x10F));

        final WritableRaster cmyk = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, 32, 24, 4, null);
        final BufferedImage rgb = new BufferedImage(32, 24, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 24; y++) {
            for (int x = 0; x < 32; x++) {
                // Samples stay below 256: at most 124, 115, 100 and 54. The expected colour comes
                // from EnumeratedSpace.getStaticRGB on the same four values, with alpha forced
                // opaque.
                cmyk.setPixel(x, y, new int[]{x * 4, y * 5, 100, x + y});
                rgb.setRGB(x, y, 0xff000000 | EnumeratedSpace.getStaticRGB(x * 4, y * 5, 100, x + y));
            }
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            // A bare Raster with four bands is written as a four-component JPEG, with no colour
            // model attached.
            writer.write(null, new IIOImage(cmyk, null, null), null);
        }
        final byte[] data = out.toByteArray();
        final File file = File.createTempFile("cmyk", ".jpg");
        file.deleteOnExit();
        Files.write(file.toPath(), data);
        final HashMap<String, String> map = new HashMap<>();
        map.put("decode_4_components_as_argb", "true");
        map.put("DECODE_4_COMPONENTS_AS_ARGB", "true");
        // The same option map is used for both the byte-array read and the file read below.
        final BufferedImage decoded = JDeli.read(data, map);
        assertSamples(marked(rgb, decoded), decoded, 8);
        assertSamples(marked(rgb, decoded), JDeli.read(file, map), 8);
    }

    @Test
    void readsExifThumbnail() throws Exception {
        // an Exif APP1 segment put after SOI: an empty IFD0, then IFD1 pointing at a JPEG thumbnail that follows it
        final BufferedImage small = pattern(BufferedImage.TYPE_INT_RGB, 16, 12);
        final byte[] thumb = write(small, "jpeg");
        final byte[] jpeg = write(pattern(BufferedImage.TYPE_INT_RGB, 64, 48), "jpeg");
        // Both the APP1 length and the thumbnail length are written in two bytes, so len and
        // thumb.length must stay below 65536; for example, a 600-byte thumbnail gives len 652,
        // written as bytes 2 and 140.
        final int len = 52 + thumb.length;
        final ByteArrayOutputStream exif = new ByteArrayOutputStream();
        exif.writeBytes(new byte[]{-1, -40, -1, -31, (byte) (len >> 8), (byte) len, 'E', 'x', 'i', 'f', 0, 0, 'I', 'I', 42, 0,
                8, 0, 0, 0, 0, 0, 14, 0, 0, 0, 2, 0, 1, 2, 4, 0, 1, 0, 0, 0, 44, 0, 0, 0, 2, 2, 4, 0, 1, 0, 0, 0,
                (byte) thumb.length, (byte) (thumb.length >> 8), 0, 0, 0, 0, 0, 0});
        // The thumbnail sits inside APP1 right after the IFD data; the main image then follows
        // without its SOI.
        exif.writeBytes(thumb);
        exif.write(jpeg, 2, jpeg.length - 2);
        final File file = File.createTempFile("thumb", ".jpg");
        file.deleteOnExit();
        Files.write(file.toPath(), exif.toByteArray());
        // Reads the thumbnail through both the byte-array and the file overloads of
        // readEmbeddedThumbnail.
        for (final BufferedImage read : new BufferedImage[]{JDeli.readEmbeddedThumbnail(exif.toByteArray()), JDeli.readEmbeddedThumbnail(file)}) {
            assertSamples(marked(small, read), read, 12);
        }
    }
}
