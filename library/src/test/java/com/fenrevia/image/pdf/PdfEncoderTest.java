package com.fenrevia.image.pdf;

import static com.fenrevia.image.TestImages.assertPixels;
import static com.fenrevia.image.TestImages.pattern;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenrevia.image.JDeli;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.jupiter.api.Test;

class PdfEncoderTest {

    /**
     * One page the pixel size of the image; rendered by PDFBox it shows the image over white (alpha by its soft mask)
     */
    @Test
    void writesOnePageOfTheImage() throws Exception {
        final BufferedImage img = pattern(BufferedImage.TYPE_INT_ARGB, 40, 30);
        for (int x = 0; x < 40; x++) {
            img.setRGB(x, 10, img.getRGB(x, 10) & 0x80ffffff);
        }
        final File file = File.createTempFile("image", ".pdf");
        file.deleteOnExit();
        JDeli.write(img, "pdf", file);

        final BufferedImage expected = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = expected.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 40, 30);
        g.drawImage(img, 0, 0, null);
        try (PDDocument pdf = Loader.loadPDF(file)) {
            assertEquals(1, pdf.getNumberOfPages());
            assertPixels(expected, new PDFRenderer(pdf).renderImage(0), 1);
        }
    }
}
