/*
 * Writes images to PDF through JDeli, loads the file with PDFBox and renders its single page back
 * to pixels, so each test compares what PDFBox draws with the image it expects. Expected images
 * for translucent sources are made by drawing the source over a white canvas with Java2D, matching
 * a page rendered on white. The last test reads the file as Latin-1 text and walks the
 * cross-reference table from the offset given after startxref.
 */
package com.fenrevia.image.pdf;

import static com.fenrevia.image.TestImages.assertPixels;
import static com.fenrevia.image.TestImages.pattern;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrevia.image.JDeli;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.jupiter.api.Test;

class PdfEncoderTest {

    /**
     * Writes the image as a PDF and renders its one page with PDFBox
     */
    private static BufferedImage render(final BufferedImage img) throws Exception {
        // Each render uses a new temporary file removed when the JVM exits, so tests do not
        // overwrite each other's output.
        final File file = File.createTempFile("image", ".pdf");
        file.deleteOnExit();
        JDeli.write(img, "pdf", file);
        try (PDDocument pdf = Loader.loadPDF(file)) {
            assertEquals(1, pdf.getNumberOfPages());
            // renderImage with only a page index renders at 72 dpi, one pixel per point, so a page
            // sized in points to the image comes back at the image's pixel size.
            return new PDFRenderer(pdf).renderImage(0);
        }
    }

    /**
     * One page the pixel size of the image; rendered by PDFBox it shows the image over white (alpha by its soft mask)
     */
    @Test
    void writesOnePageOfTheImage() throws Exception {
        final BufferedImage img = pattern(BufferedImage.TYPE_INT_ARGB, 40, 30);
        for (int x = 0; x < 40; x++) {
            // Masking with 0x80ffffff clears the lower seven alpha bits on row 10, so that row is
            // at most half opaque and its colour depends on the soft mask.
            img.setRGB(x, 10, img.getRGB(x, 10) & 0x80ffffff);
        }
        final BufferedImage page = render(img);

        final BufferedImage expected = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = expected.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 40, 30);
        // Java2D composites the source over white here, the result the rendered page should show
        // where the image is translucent.
        g.drawImage(img, 0, 0, null);
        assertPixels(expected, page, 1);
    }

    /**
     * A 2-bit image of a colour palette shows its colours
     */
    @Test
    void writesPaletteColours() throws Exception {
        final byte[] v = {(byte) 255, 0, 7, (byte) 128};
        // Red and blue come from v and green from the second array, so indices 0 to 3 are white,
        // black, (7,1,7) and (128,2,128); the two dark entries differ from black by only a few
        // levels.
        final BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(2, 4, v, new byte[]{(byte) 255, 0, 1, 2}, v));
        for (int i = 0; i < 1200; i++) {
            // Index i mod 4 with rows 40 wide reduces to x mod 4, so each column holds one palette
            // entry all the way down, and 1200 covers every pixel.
            img.getRaster().setSample(i % 40, i / 40, 0, i % 4);
        }
        assertPixels(img, render(img), 1);
    }

    /**
     * Translucent pixels of a premultiplied image show their own colour, not one darkened by alpha twice
     */
    @Test
    void writesPremultipliedAlpha() throws Exception {
        final BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB_PRE);
        final Graphics2D g = img.createGraphics();
        g.setColor(new Color(255, 0, 0, 128));
        // Filling with red at alpha 128 stores red already scaled by that alpha in the
        // premultiplied raster.
        g.fillRect(0, 0, 40, 30);
        g.dispose();
        final BufferedImage page = render(img);

        final BufferedImage expected = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        final Graphics2D e = expected.createGraphics();
        e.setColor(Color.WHITE);
        e.fillRect(0, 0, 40, 30);
        // drawImage handles the premultiplied source itself, so expected holds half-opaque red
        // laid over white once.
        e.drawImage(img, 0, 0, null);
        assertPixels(expected, page, 2);
    }

    /**
     * Each cross-reference entry is 20 bytes and ends with a two-byte end of line (PDF 7.5.4)
     */
    @Test
    void writesTwentyByteXrefEntries() throws Exception {
        final File file = File.createTempFile("image", ".pdf");
        file.deleteOnExit();
        JDeli.write(pattern(BufferedImage.TYPE_INT_RGB, 4, 3), "pdf", file);
        final String pdf = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        // Adding 10 skips the nine letters of startxref and one end-of-line byte; trim removes any
        // remaining whitespace around the offset before %%EOF.
        final int xref = Integer.parseInt(pdf.substring(pdf.lastIndexOf("startxref") + 10, pdf.lastIndexOf("%%EOF")).trim());
        // With a one-byte end of line after the xref keyword, xref+5 is the start of the
        // subsection header, so the substring ends with that header and splits into xref, the
        // first object number and the entry count.
        final String[] head = pdf.substring(xref, pdf.indexOf('\n', xref + 5)).split("\\s+");
        final int count = Integer.parseInt(head[2]);
        // Entries start right after the header line's newline and each is sliced as exactly 20
        // bytes, so one entry of the wrong length shifts every later slice and fails the pattern.
        final int first = pdf.indexOf('\n', xref + 5) + 1;
        for (int i = 0; i < count; i++) {
            final String entry = pdf.substring(first + 20 * i, first + 20 * i + 20);
            // Ten digits of offset, five of generation, f or n, then a two-byte end of line: space
            // CR, space LF or CR LF.
            assertTrue(entry.matches("\\d{10} \\d{5} [fn]( \r| \n|\r\n)"), entry);
        }
    }
}
