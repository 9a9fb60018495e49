/*
 * Builds the two-page PDF that the HTML and converter tests convert, saves it to the given file
 * and returns that file, so callers can pass it straight on. A non-null password encrypts it.
 */
package org.jpedal.examples.html;

import java.awt.Color;
import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.font.encoding.WinAnsiEncoding;

/**
 * Writes the test document: 2 pages, each with a line of text in Helvetica, Times-Bold and an
 * embedded TrueType font, a red filled rectangle and a blue stroked line.
 */
public final class TestPdf {

    private TestPdf() {
    }

    /**
     * The TrueType font is loaded from a resource bundled with PDFBox and embedded with WinAnsi
     * encoding. A null password leaves the file unencrypted.
     */
    public static File write(final File file, final String userPassword) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            final PDFont ttf = PDTrueTypeFont.load(doc, PDDocument.class.getResourceAsStream("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf"),
                    WinAnsiEncoding.INSTANCE);
            final PDFont[] fonts = {new PDType1Font(Standard14Fonts.FontName.HELVETICA), new PDType1Font(Standard14Fonts.FontName.TIMES_BOLD), ttf};
            for (int p = 1; p <= 2; p++) {
                final PDPage page = new PDPage();
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    for (int i = 0; i < 3; i++) {
                        cs.beginText();
                        cs.setFont(fonts[i], 12);
                        // The lines start at x 72 and run 40 points apart, at y 700, 660 and 620,
                        // each in the next font.
                        cs.newLineAtOffset(72, 700 - 40 * i);
                        cs.showText("Page " + p + " line " + (i + 1));
                        cs.endText();
                    }
                    cs.setNonStrokingColor(new Color(255, 0, 0));
                    cs.addRect(100, 300, 200, 100);
                    cs.fill();
                    cs.setStrokingColor(new Color(0, 0, 255));
                    cs.moveTo(50, 200);
                    cs.lineTo(500, 250);
                    cs.stroke();
                }
            }
            if (userPassword != null) {
                // The user password comes from the caller, with a fixed owner password and
                // permissions left at their defaults, using a 128-bit key.
                final StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", userPassword, new AccessPermission());
                policy.setEncryptionKeyLength(128);
                doc.protect(policy);
            }
            doc.save(file);
        }
        return file;
    }
}
