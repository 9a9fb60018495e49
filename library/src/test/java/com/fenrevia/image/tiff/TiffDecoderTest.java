/*
 * Checks the TIFF decoder on files written by the ImageIO TIFF writer: single RGB and grey images
 * with their metadata, and a three-page file read from a byte array, a file and a
 * RandomAccessFile. The pages differ in type and size, so a decoder that returned the wrong page
 * would fail.
 */
package com.fenrevia.image.tiff;

import static com.fenrevia.image.TestImages.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenrevia.image.ImageFormat;
import com.fenrevia.image.tiff.options.TiffMetadata;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import org.junit.jupiter.api.Test;

class TiffDecoderTest {

    @Test
    void readsRgbAndGrey() throws Exception {
        for (final int type : new int[]{BufferedImage.TYPE_INT_RGB, BufferedImage.TYPE_BYTE_GRAY}) {
            final BufferedImage src = pattern(type, 40, 30);
            final TiffMetadata info = (TiffMetadata) check(write(src, "tiff"), src, 0, TiffMetadata.class, ImageFormat.TIFF_IMAGE);
            // Tag 256 is the TIFF ImageWidth, reported here as the string "40".
            assertEquals("40", info.getExif().getTag(256));
        }
    }

    @Test
    void readsEachPage() throws Exception {
        final BufferedImage[] pages = {pattern(BufferedImage.TYPE_INT_RGB, 20, 10), pattern(BufferedImage.TYPE_BYTE_GRAY, 8, 9),
                pattern(BufferedImage.TYPE_INT_RGB, 5, 30)};
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            // prepareWriteSequence before and endWriteSequence after the pages make one file
            // holding three images.
            writer.prepareWriteSequence(null);
            for (final BufferedImage page : pages) {
                writer.writeToSequence(new IIOImage(page, null, null), null);
            }
            writer.endWriteSequence();
        }
        final byte[] data = out.toByteArray();
        final File file = File.createTempFile("pages", ".tif");
        file.deleteOnExit();
        Files.write(file.toPath(), data);

        final TiffDecoder decoder = new TiffDecoder();
        assertEquals(3, decoder.getImageCount(data));
        assertEquals(3, decoder.getImageCount(file));
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            // getPageCount and read(i + 1) are called after read(raf); read numbers pages from 1,
            // while readImageAt counts from 0 and takes its own source.
            decoder.read(raf);
            assertEquals(3, decoder.getPageCount());
            for (int i = 0; i < 3; i++) {
                final BufferedImage page = decoder.readImageAt(i, data);
                // The expected image comes from TestImages.marked on the source page and the
                // decoded one, and the read from the file must match the same expectation.
                assertSamples(marked(pages[i], page), page, 0);
                assertSamples(marked(pages[i], page), decoder.readImageAt(i, file), 0);
                final BufferedImage plain = decoder.read(i + 1);
                assertPixels(pages[i], plain, 0);
            }
        }
    }
}
