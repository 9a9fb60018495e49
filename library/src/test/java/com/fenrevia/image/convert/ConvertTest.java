/*
 * Tests JDeli.convert on a three-page TIFF built with TiffEncoder.append. It converts file to file
 * (TIFF, PDF, one PNG per page), stream to stream, and bytes to JPEG. Each check reads the output
 * back with ImageIO or PDFBox and requires page i to be 10*i pixels wide, which proves both the
 * page count and the page order.
 */
package com.fenrevia.image.convert;

import static com.fenrevia.image.TestImages.pattern;
import static com.fenrevia.image.TestImages.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fenrevia.image.JDeli;
import com.fenrevia.image.tiff.TiffEncoder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConvertTest {

    /**
     * JUnit gives a new directory to each test method, so one test's output files never meet
     * another's.
     */
    @TempDir
    Path dir;

    /**
     * A TIFF of 3 pages, 10, 20 and 30 pixels wide
     */
    private static byte[] threePages() throws Exception {
        // Starts at null for the first append; each later call passes the bytes so far and gets
        // them back with one more page, 10, 20 and then 30 pixels wide.
        byte[] tiff = null;
        for (int i = 1; i <= 3; i++) {
            tiff = new TiffEncoder().append(pattern(BufferedImage.TYPE_INT_RGB, 10 * i, 20), tiff);
        }
        return tiff;
    }

    private File input() throws Exception {
        // Writes the input afresh on each call, so both converts in tiffPagesToTiff read the same
        // three-page source.
        return Files.write(dir.resolve("in.tif"), threePages()).toFile();
    }

    private static void assertTiffPages(final byte[] tiff) throws Exception {
        final ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
        reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(tiff)));
        // getNumImages(true) lets the reader scan the whole stream, so the count is exact.
        assertEquals(3, reader.getNumImages(true));
        for (int i = 0; i < 3; i++) {
            assertEquals(10 * (i + 1), reader.getWidth(i));
        }
    }

    /**
     * A second convert onto the same file replaces it
     */
    @Test
    void tiffPagesToTiff() throws Exception {
        final File out = dir.resolve("out.tiff").toFile();
        JDeli.convert(input(), out);
        // Had the second convert appended to the existing file, it would hold six pages and the
        // count of 3 would fail.
        JDeli.convert(input(), out);
        assertTiffPages(Files.readAllBytes(out.toPath()));
    }

    @Test
    void tiffPagesToPdf() throws Exception {
        JDeli.convert(input(), dir.resolve("out.pdf").toFile());
        try (PDDocument pdf = Loader.loadPDF(dir.resolve("out.pdf").toFile())) {
            assertEquals(3, pdf.getNumberOfPages());
            for (int i = 0; i < 3; i++) {
                // The MediaBox width equals the pixel width of the matching TIFF page.
                assertEquals(10 * (i + 1), pdf.getPage(i).getMediaBox().getWidth());
            }
        }
    }

    /**
     * One file a page, named name_page_N
     */
    @Test
    void tiffPagesToOnePngEach() throws Exception {
        JDeli.convert(input(), dir.resolve("out.png").toFile());
        // No file is written under the given name; out.png becomes out_page_1.png to
        // out_page_3.png.
        assertFalse(Files.exists(dir.resolve("out.png")));
        for (int i = 1; i <= 3; i++) {
            assertEquals(10 * i, ImageIO.read(dir.resolve("out_page_" + i + ".png").toFile()).getWidth());
        }
    }

    @Test
    void tiffStreamToTiffStream() throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A stream has no file name, so the output format is passed as "tiff".
        JDeli.convert(new ByteArrayInputStream(threePages()), out, "tiff");
        assertTiffPages(out.toByteArray());
    }

    @Test
    void bytesToJpegAndStreamToBmp() throws Exception {
        final byte[] png = write(pattern(BufferedImage.TYPE_INT_RGB, 40, 30), "png");
        // Only the size is checked, because JPEG is lossy and the pixels would not match exactly.
        final BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream(JDeli.convert(png, "jpeg")));
        assertEquals(40, jpeg.getWidth());
        assertEquals(30, jpeg.getHeight());

        final ByteArrayOutputStream bmp = new ByteArrayOutputStream();
        JDeli.convert(new ByteArrayInputStream(png), bmp, "bmp");
        // The BMP written to the stream must read back at the source width of 40.
        assertEquals(40, ImageIO.read(new ByteArrayInputStream(bmp.toByteArray())).getWidth());
    }
}
