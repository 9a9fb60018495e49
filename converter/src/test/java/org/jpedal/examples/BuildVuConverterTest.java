/*
 * Tests BuildVuConverter end to end. Most tests build a small PDF with PDFBox in the temporary
 * folder, or use TestPdf, then run convert() once and read the written HTML, SVG, JSON and image
 * files back. Expected coordinates come from scaling PDF points by 935/612, the pixel width the
 * output gives a 612-point Letter page, with y flipped so it counts from the page top. Tests that
 * replace System.err put it back in a finally block.
 */
package org.jpedal.examples;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDPageLabelRange;
import org.apache.pdfbox.pdmodel.common.PDPageLabels;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.blend.BlendMode;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.color.PDPattern;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDTilingPattern;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.jpedal.exception.PdfException;
import org.jpedal.parser.PageFailureTracker;
import org.jpedal.render.output.ContentOptions;
import org.jpedal.render.output.IDRViewerOptions;
import org.jpedal.render.output.io.DefaultIO;
import org.jpedal.render.output.io.ImageType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BuildVuConverterTest {

    /**
     * JUnit makes a fresh folder for each test, so the PDFs and outputs of different tests never
     * meet.
     */
    @TempDir
    File dir;

    @Test
    void customIoReceivesEveryFileAndTrackerEveryPage() throws Exception {
        final File pdf = org.jpedal.examples.html.TestPdf.write(new File(dir, "in.pdf"), null);
        final Map<String, String> texts = new HashMap<>();
        final List<Integer> pages = new ArrayList<>();
        // The converter is built from the PDF bytes with no output folder, so every file it writes
        // goes through the custom IO below.
        final BuildVuConverter converter = new BuildVuConverter(Files.readAllBytes(pdf.toPath()), null, null, new ContentOptions(null));
        converter.setCustomIO(new DefaultIO(false, false) {
            @Override
            public void writePlainTextFile(final String rootDir, final String path, final StringBuilder content) {
                // Files are keyed by their path under the output root, with any leading slash
                // stripped, so the keys read "1.html", "2/2.svg" and "properties.json".
                texts.put(path.startsWith("/") ? path.substring(1) : path, content.toString());
            }

            // Image writes are discarded; only the text files are checked.
            @Override
            public void writeImage(final String rootDir, final String path, final BufferedImage image, final ImageType type) {
            }

            // Stream writes are discarded as well.
            @Override
            public void writeFileFromStream(final String rootDir, final String path, final InputStream stream) {
            }
        });
        // The tracker records each page number as the converter reports that page decoded.
        converter.setCustomErrorTracker(new PageFailureTracker() {
            @Override
            public void finishedPageDecoding(final int page) {
                pages.add(page);
            }
        });
        converter.convert();

        // Both pages report, and they arrive in order 1 then 2.
        assertEquals(List.of(1, 2), pages);
        // The key set is the failure message, so a wrong path shows which files were written.
        assertTrue(texts.get("1.html").contains("Page 1 line 2"), texts.keySet().toString());
        assertTrue(texts.get("2/2.svg").contains("<path "));
        assertTrue(texts.get("properties.json").contains("\"pagecount\":2"));
    }

    @Test
    void failureWhileWritingAPageIsThrownFromConvert() throws Exception {
        final File pdf = org.jpedal.examples.html.TestPdf.write(new File(dir, "in.pdf"), null);
        final BuildVuConverter converter = new BuildVuConverter(Files.readAllBytes(pdf.toPath()), null, null, new ContentOptions(null));
        converter.setCustomIO(new DefaultIO(false, false) {
            @Override
            public void writePlainTextFile(final String rootDir, final String path, final StringBuilder content) {
                // Every text write fails with an unchecked IO error.
                throw new UncheckedIOException(new IOException("disk full"));
            }
        });
        // convert reports the failure as a PdfException rather than letting the unchecked
        // exception through.
        assertThrows(PdfException.class, converter::convert);
    }

    @Test
    void linksAreWrittenToAnnotationsJson() throws Exception {
        // Page 1 gets three links: one to a URI, one to page 2 with a Fit view, and one to page 2
        // with an XYZ view that sets only left and zoom.
        final File pdf = new File(dir, "links.pdf");
        try (PDDocument doc = new PDDocument()) {
            final PDPage target = new PDPage();
            doc.addPage(new PDPage());
            doc.addPage(target);
            final PDAnnotationLink uri = new PDAnnotationLink();
            uri.setRectangle(new PDRectangle(50, 50, 100, 20));
            final PDActionURI uriAction = new PDActionURI();
            uriAction.setURI("https://example.org/");
            uri.setAction(uriAction);
            final PDAnnotationLink goTo = new PDAnnotationLink();
            goTo.setRectangle(new PDRectangle(50, 100, 100, 20));
            final PDPageFitDestination dest = new PDPageFitDestination();
            dest.setPage(target);
            goTo.setDestination(dest);
            final PDAnnotationLink xyz = new PDAnnotationLink();
            xyz.setRectangle(new PDRectangle(50, 150, 100, 20));
            final PDPageXYZDestination view = new PDPageXYZDestination();
            view.setPage(target);
            view.setLeft(100);
            view.setZoom(1.5f);
            xyz.setDestination(view);
            doc.getPage(0).getAnnotations().add(uri);
            doc.getPage(0).getAnnotations().add(goTo);
            doc.getPage(0).getAnnotations().add(xyz);
            doc.save(pdf);
        }
        // The output lands in a folder named after the PDF, "links".
        new BuildVuConverter(pdf, dir, null, new ContentOptions(null)).convert();
        final String json = Files.readString(new File(dir, "links/annotations.json").toPath());
        // The rectangle (50, 50, 100, 20) in points becomes bounds from the top left: its top at
        // 792 - 70 = 722 points, times 935/612, is about 1103, and its 100 by 20 size becomes 153
        // by 31.
        assertTrue(json.contains("\"page\":1") && json.contains("\"bounds\":[77,1103,153,31]"), json);
        assertTrue(json.contains("\"action\":{\"type\":\"URI\",\"uri\":\"https://example.org/\"}"), json);
        // Target pages are numbered from 1, so the second PDF page is page 2.
        assertTrue(json.contains("\"action\":{\"type\":\"GoTo\",\"page\":2,\"zoom\":{\"type\":\"Fit\",\"values\":[]}}"), json);
        // a value the destination leaves out stays null; the zoom factor stays as it is
        assertTrue(json.contains("\"zoom\":{\"type\":\"XYZ\",\"values\":[152,null,1.5]}"), json);
    }

    @Test
    void pageRangesWriteTheDocumentPartsOnTheFirstAndLastPageConverted() throws Exception {
        final File pdf = new File(dir, "ranges.pdf");
        try (PDDocument doc = new PDDocument()) {
            // Three pages of different sizes, Letter, 595 by 420 and 300 by 300, each showing its
            // own number, so every output page can be told apart.
            for (final PDRectangle size : List.of(PDRectangle.LETTER, new PDRectangle(595, 420), new PDRectangle(300, 300))) {
                doc.addPage(new PDPage(size));
                final int p = doc.getNumberOfPages();
                try (PDPageContentStream cs = new PDPageContentStream(doc, doc.getPage(p - 1))) {
                    cs.beginText();
                    cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                    cs.showText("Text of page " + p);
                    cs.endText();
                }
            }
            doc.getDocumentInformation().setTitle("Ranges");
            final PDPageLabels labels = new PDPageLabels(doc);
            final PDPageLabelRange roman = new PDPageLabelRange(), decimal = new PDPageLabelRange();
            roman.setStyle(PDPageLabelRange.STYLE_ROMAN_LOWER);
            decimal.setStyle(PDPageLabelRange.STYLE_DECIMAL);
            // Pages 1 and 2 are labelled in lower roman (i, ii), and page 3 starts a decimal range
            // at 1.
            labels.setLabelItem(0, roman);
            labels.setLabelItem(2, decimal);
            doc.getDocumentCatalog().setPageLabels(labels);
            final PDDocumentOutline outline = new PDDocumentOutline();
            // The bookmarks point at PDF pages 1 and 3.
            for (final int p : new int[]{0, 2}) {
                final PDOutlineItem item = new PDOutlineItem();
                item.setTitle("To " + (p + 1));
                item.setDestination(doc.getPage(p));
                outline.addLast(item);
            }
            doc.getDocumentCatalog().setDocumentOutline(outline);
            final PDAnnotationLink uri = new PDAnnotationLink(), goTo = new PDAnnotationLink();
            final PDActionURI uriAction = new PDActionURI();
            uriAction.setURI("https://example.org/");
            uri.setAction(uriAction);
            final PDPageFitDestination dest = new PDPageFitDestination();
            dest.setPage(doc.getPage(1));
            goTo.setDestination(dest);
            final PDAnnotationText note = new PDAnnotationText();
            for (final PDAnnotation annotation : List.of(uri, goTo, note)) {
                annotation.setRectangle(new PDRectangle(50, 50, 100, 20));
            }
            doc.getPage(0).getAnnotations().add(uri);
            // The note goes before the GoTo link on page 3, so that page's entry in
            // annotations.json starts with the Text annotation.
            doc.getPage(2).getAnnotations().addAll(List.of(note, goTo));
            doc.save(pdf);
        }
        // option, range, first PDF page converted, the page and type annotations.json starts with
        for (final String[] run : new String[][]{{"--logical-page-range", "2-3", "2", "2,\"annotations\":[{\"type\":\"Text\",\"bounds\":[77,352,"},
                {"--real-page-range", "2-3", "2", "3,\"annotations\":[{\"type\":\"Text"}, {"--real-page-range", "1-2", "1", "1,\"annotations\":[{\"type\":\"Link"}}) {
            final File out = new File(dir, run[0] + run[1] + "/ranges");
            // Each run gets its own folder, named from its option and range, and the PDF name adds
            // "ranges" below it. The IDRViewer options make the viewer files index.html and
            // config.js.
            new BuildVuConverter(pdf, out.getParentFile(), new HashMap<>(Map.of(run[0], run[1])), new IDRViewerOptions()).convert();
            assertTrue(new File(out, "index.html").isFile());
            final String config = Files.readString(new File(out, "config.js").toPath());
            final boolean logical = run[0].contains("logical");
            // A real range keeps the document's full page count of 3; a logical range counts only
            // the 2 pages converted.
            assertTrue(config.contains("\"title\":\"Ranges\"") && config.contains("\"pagecount\":" + (logical ? 2 : 3)), config);
            // logical ranges describe output pages: PDF pages 2 and 3 are pages 1 and 2, PDF page 1 is none (-1)
            assertTrue(config.contains(logical ? "\"bounds\":[[909,641],[458,458]],\"bookmarks\":[{\"title\":\"To 1\",\"page\":-1,\"children\":[]},{\"title\":\"To 3\",\"page\":2,"
                    : "\"bounds\":[[935,1210],[909,641],[458,458]],\"bookmarks\":[{\"title\":\"To 1\",\"page\":1,\"children\":[]},{\"title\":\"To 3\",\"page\":3,"), config);
            // Under a logical range only the labels of the converted PDF pages 2 and 3 are listed.
            assertTrue(config.contains(logical ? "\"pageLabels\":[\"ii\",\"1\"]" : "\"pageLabels\":[\"i\",\"ii\",\"1\"]"), config);
            final int first = Integer.parseInt(run[2]);
            final String search = Files.readString(new File(out, "search.json").toPath());
            // search.json holds exactly one text per converted page. The regex allows trailing
            // spaces after each text.
            assertTrue(search.matches("\\[\"Text of page " + first + " *\",\"Text of page " + (first + 1) + " *\"]"), search);
            final String annotations = Files.readString(new File(out, "annotations.json").toPath());
            assertTrue(annotations.startsWith("{\"pages\":[{\"page\":" + run[3]), annotations);
            // the link on PDF page 3 goes to PDF page 2
            assertEquals(first == 2, annotations.contains("\"type\":\"GoTo\",\"page\":" + (logical ? 1 : 2) + ','), annotations);
        }
    }

    @Test
    void pageWithTooManyImagesIsWrittenAgainAsOneImage() throws Exception {
        final File pdf = new File(dir, "images.pdf");
        try (PDDocument doc = new PDDocument()) {
            final PDPage page = new PDPage();
            doc.addPage(page);
            final PDImageXObject image = LosslessFactory.createFromImage(doc, new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB));
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                // 201 images of 4 by 4 pixels, each drawn 20 points wide, 20 to a row at a
                // 25-point pitch, so 11 rows.
                for (int i = 0; i < 201; i++) {
                    cs.drawImage(image, 10 + (i % 20) * 25, 10 + (i / 20) * 25, 20, 20);
                }
            }
            doc.save(pdf);
        }
        new BuildVuConverter(pdf, dir, null, new ContentOptions(null)).convert();
        // The page is rewritten as a single full-page JPEG, so the img folder holds only 1.jpg and
        // the SVG shows it at the full 935 by 1210 page size.
        assertEquals(List.of("1.jpg"), List.of(new File(dir, "images/1/img").list()));
        assertTrue(Files.readString(new File(dir, "images/1/1.svg").toPath()).contains("width=\"935\" height=\"1210\" xlink:href=\"img/1.jpg\""));
    }

    @Test
    void imageOnTurnedPageIsTurnedWithIt() throws Exception {
        final File pdf = new File(dir, "turned.pdf");
        try (PDDocument doc = new PDDocument()) {
            final PDPage page = new PDPage();
            // Turning the page by 90 degrees makes the converter turn the image with it.
            page.setRotation(90);
            doc.addPage(page);
            // left half red, right half blue
            final BufferedImage image = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 20; x++) {
                for (int y = 0; y < 10; y++) {
                    image.setRGB(x, y, x < 10 ? 0xFF0000 : 0x0000FF);
                }
            }
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.drawImage(LosslessFactory.createFromImage(doc, image), 100, 100, 160, 80);
            }
            doc.save(pdf);
        }
        new BuildVuConverter(pdf, dir, null, new ContentOptions(null)).convert();
        final BufferedImage out = ImageIO.read(new File(dir, "turned/1/img/1.jpg"));
        // turned clockwise: the left half is on top, the right half below
        assertEquals(122, out.getWidth());
        assertEquals(244, out.getHeight());
        // A pixel near the top middle must be mostly red and one near the bottom mostly blue. The
        // loose thresholds allow for JPEG noise.
        assertTrue((out.getRGB(61, 30) & 0xFF0000) > 0xC00000 && (out.getRGB(61, 30) & 0xFF) < 0x40);
        assertTrue((out.getRGB(61, 214) & 0xFF) > 0xC0 && (out.getRGB(61, 214) & 0xFF0000) < 0x400000);
    }

    @Test
    void imageThatCannotBeDecodedIsReportedAndThePageGoesOn() throws Exception {
        final File pdf = new File(dir, "broken.pdf");
        try (PDDocument doc = new PDDocument()) {
            final PDPage page = new PDPage();
            doc.addPage(page);
            // Four bytes marked as DCT data for a 4 by 4 image, so decoding the image fails.
            final PDImageXObject broken = new PDImageXObject(doc, new ByteArrayInputStream(new byte[]{1, 2, 3, 4}), COSName.DCT_DECODE,
                    4, 4, 8, PDDeviceRGB.INSTANCE);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.drawImage(broken, 10, 10, 20, 20);
                // The rectangle is drawn after the broken image, to show that the rest of the page
                // is still converted.
                cs.addRect(100, 300, 200, 100);
                cs.fill();
            }
            doc.save(pdf);
        }
        final PrintStream err = System.err;
        final ByteArrayOutputStream messages = new ByteArrayOutputStream();
        // System.err is captured to read the converter's warning and restored in the finally
        // block, even if convert throws.
        System.setErr(new PrintStream(messages, true, StandardCharsets.UTF_8));
        final PageFailureTracker tracker = new PageFailureTracker();
        try {
            final BuildVuConverter converter = new BuildVuConverter(pdf, dir, null, new ContentOptions(null));
            converter.setCustomErrorTracker(tracker);
            converter.convert();
        } finally {
            System.setErr(err);
        }
        assertTrue(messages.toString(StandardCharsets.UTF_8).contains("One or more images could not be processed on page 1."));
        // The page counts as failed even though convert returns normally.
        assertFalse(tracker.ispageSuccessful());
        assertTrue(tracker.getPageFailureMessage().startsWith("Unable to decode image on page 1: javax.imageio.IIOException"), tracker.getPageFailureMessage());
        // The fill that follows the broken image still reaches the SVG as a path.
        assertTrue(Files.readString(new File(dir, "broken/1/1.svg").toPath()).contains("<path "));
    }

    @Test
    void blendModeReachesThePageImageOfImageTextMode() throws Exception {
        final File pdf = new File(dir, "blend.pdf");
        try (PDDocument doc = new PDDocument()) {
            final PDPage page = new PDPage();
            doc.addPage(page);
            final PDExtendedGraphicsState multiply = new PDExtendedGraphicsState();
            // Half opacity with Multiply applies to the second fill only.
            multiply.setNonStrokingAlphaConstant(0.5f);
            multiply.setBlendMode(BlendMode.MULTIPLY);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.setNonStrokingColor(Color.YELLOW);
                cs.addRect(100, 300, 200, 200);
                cs.fill();
                cs.setGraphicsStateParameters(multiply);
                cs.setNonStrokingColor(new Color(0, 77, 255));
                cs.addRect(150, 350, 100, 100);
                cs.fill();
            }
            doc.save(pdf);
        }
        // The image_realtext text mode renders the whole page to 1.jpg, so the blend shows in its
        // pixels.
        new BuildVuConverter(pdf, dir, new HashMap<>(Map.of("--text-mode", "image_realtext")), new ContentOptions(null)).convert();
        // yellow multiplied by (0, 77, 255) at half strength: #7FA600
        final Color c = new Color(ImageIO.read(new File(dir, "blend/1/1.jpg")).getRGB(305, 599));
        // The summed channel difference must stay under 8, with blue expected to be 0.
        assertTrue(Math.abs(c.getRed() - 0x7F) + Math.abs(c.getGreen() - 0xA6) + c.getBlue() < 8, c.toString());
    }

    @Test
    void tilingPatternsAreDrawnWithTheirCells() throws Exception {
        final File pdf = new File(dir, "tiling.pdf");
        try (PDDocument doc = new PDDocument()) {
            final PDPage page = new PDPage();
            doc.addPage(page);
            // The page gets its own resources before the patterns are added to them.
            page.setResources(new PDResources());
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                // a 20x20 cell: a red square at its bottom left and a blue one at its top right; the
                // uncoloured cell draws the same squares in the colour given with it (green)
                for (final int paintType : new int[]{PDTilingPattern.PAINT_COLORED, PDTilingPattern.PAINT_UNCOLORED}) {
                    final PDTilingPattern pattern = new PDTilingPattern();
                    pattern.setBBox(new PDRectangle(0, 0, 20, 20));
                    pattern.setXStep(20);
                    pattern.setYStep(20);
                    pattern.setPaintType(paintType);
                    pattern.setTilingType(PDTilingPattern.TILING_CONSTANT_SPACING);
                    pattern.setResources(new PDResources());
                    // The cell's content is written as raw PDF operators.
                    try (OutputStream cell = pattern.getContentStream().createOutputStream()) {
                        cell.write((paintType == PDTilingPattern.PAINT_COLORED ? "1 0 0 rg 0 0 10 10 re f 0 0 1 rg 10 10 10 10 re f"
                                : "0 0 10 10 re f 10 10 10 10 re f").getBytes(StandardCharsets.US_ASCII));
                    }
                    final COSName name = page.getResources().add(pattern);
                    // The coloured pattern needs only its name. The uncoloured one needs a pattern
                    // colour space over RGB and the green components that paint its squares.
                    cs.setNonStrokingColor(paintType == PDTilingPattern.PAINT_COLORED ? new PDColor(name, new PDPattern(null))
                            : new PDColor(new float[]{0, 1, 0}, name, new PDPattern(null, PDDeviceRGB.INSTANCE)));
                    // The coloured rectangle covers y 300 to 400 and the uncoloured one y 100 to
                    // 200, leaving a gap between them.
                    cs.addRect(100, paintType == PDTilingPattern.PAINT_COLORED ? 300 : 100, 200, 100);
                    cs.fill();
                }
            }
            doc.save(pdf);
        }
        // The PDF is converted twice: content mode writes each pattern fill as a PNG under shade,
        // and image_realtext mode rasterises the whole page to 1.jpg.
        new BuildVuConverter(pdf, new File(dir, "content"), null, new ContentOptions(null)).convert();
        new BuildVuConverter(pdf, new File(dir, "image"), new HashMap<>(Map.of("--text-mode", "image_realtext")), new ContentOptions(null)).convert();
        final BufferedImage page = ImageIO.read(new File(dir, "image/tiling/1/1.jpg"));
        final BufferedImage coloured = ImageIO.read(new File(dir, "content/tiling/1/shade/1.png"));
        final BufferedImage uncoloured = ImageIO.read(new File(dir, "content/tiling/1/shade/2.png"));
        // The output pixels per PDF point for a Letter page.
        final float scale = 935 / 612f;
        // the middles of the squares and of the empty quarters, in cells across each rectangle
        for (int x = 105; x < 300; x += 10) {
            for (int y = 105; y < 400; y += 10) {
                if (y > 200 && y < 300) {
                    continue;
                }
                // Sample points sit 5 points into each 10-point quarter of a cell, and (x + y) %
                // 20 is 10 only in the quarters that hold a square. For example, (105, 305) is the
                // red square, (115, 315) the blue one and (105, 315) empty.
                final int expected = (x + y) % 20 != 10 ? 0xFFFFFF : y > 300 ? (x % 20 == 5 ? 0xFF0000 : 0x0000FF) : 0x00FF00;
                // Points map to page pixels by the scale, with y flipped from the 792-point page
                // height.
                final int px = (int) (x * scale), py = (int) ((792 - y) * scale);
                // the shade images start at the rectangles' top left, less a soft edge of 2 pixels
                final int shade = y > 300 ? coloured.getRGB(px - 152, py - 598) : uncoloured.getRGB(px - 152, py - 903);
                // A fully transparent shade pixel counts as white.
                assertEquals(expected, (shade >>> 24) == 0 ? 0xFFFFFF : shade & 0xFFFFFF, x + "," + y);
                final Color c = new Color(page.getRGB(px, py)), e = new Color(expected);
                // The page is a JPEG, so the summed channel difference may reach up to 59.
                assertTrue(Math.abs(c.getRed() - e.getRed()) + Math.abs(c.getGreen() - e.getGreen()) + Math.abs(c.getBlue() - e.getBlue()) < 60, x + "," + y + ' ' + c);
            }
        }
    }

    @Test
    void fileWithoutPdfExtensionIsConvertedIntoAFolderOfItsName() throws Exception {
        // The file has no extension.
        final File pdf = org.jpedal.examples.html.TestPdf.write(new File(dir, "document"), null);
        new BuildVuConverter(pdf, new File(dir, "out"), null, new ContentOptions(null)).convert();
        // The output folder takes the whole file name, "document".
        assertTrue(new File(dir, "out/document/2.html").isFile());
    }

    @Test
    void clipSetWithAFillAndCurvesKeepTheirShape() throws Exception {
        final File pdf = new File(dir, "paths.pdf");
        try (PDDocument doc = new PDDocument()) {
            final PDPage page = new PDPage();
            doc.addPage(page);
            // A raw content stream, so the exact operators reach the parser.
            final PDStream content = new PDStream(doc);
            try (OutputStream out = content.createOutputStream()) {
                // the curve's two equal control points do not make it a quadratic; the clip set
                // with the red fill keeps the blue square
                out.write(("100 100 m 200 300 200 300 300 100 c S 1 0 0 rg 100 100 300 300 re W f 0 0 1 rg 150 150 50 50 re f")
                        .getBytes(StandardCharsets.US_ASCII));
            }
            page.setContents(content);
            doc.save(pdf);
        }
        new BuildVuConverter(pdf, dir, null, new ContentOptions(null)).convert();
        final String svg = Files.readString(new File(dir, "paths/1/1.svg").toPath());
        // The clip is the 300 by 300 rectangle: x 100 becomes 152.8, its top at 792 - 100 = 692
        // becomes 1057.2 and its width 458.3. The blue square inside it is still filled.
        assertTrue(svg.contains("<clipPath id=\"c1_0\"><path d=\"M152.8,1057.2V598.9H611.1v458.3Z\"/>") && svg.contains("fill: #0000FF;"), svg);
        // The curve stays a cubic "c" whose two control points are equal, relative to its start.
        assertTrue(svg.contains("c152.8,-305.5,152.8,-305.5,305.5,0\""), svg);
    }
}
