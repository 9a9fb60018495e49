package org.jpedal.pdf.objects;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.jpedal.parser.PdfFileReader;
import org.jpedal.utils.LogWriter;

/**
 * Finds the appearance stream of an annotation and draws it into an image (PDFBox draws it on an
 * empty page the size of the annotation).
 */
public final class AppearanceRenderer {

    private AppearanceRenderer() {
    }

    /**
     * @return {AP dictionary, the MK icon, the normal appearance}
     */
    public static Object[] getAppearanceObjects(final PdfDictionary annot, final PdfFileReader reader) {
        final PdfObject ap = annot.getDictionary(4384);
        final PdfObject mk = annot.getDictionary(7451);
        return new Object[]{ap, mk == null ? null : mk.getDictionary(25), ap == null ? null : ap.getDictionary(30)};
    }

    /**
     * The annotation as it appears, at scale pixels per unit, transparent around it; null when it cannot be drawn.
     */
    public static BufferedImage renderAppearance(final PdfDictionary annot, final PdfFileReader reader, final PdfObject appearance, final int subtype,
                                                 final int x, final int y, final int rotation, final float scale) {
        final PDRectangle rect = new PDRectangle(annot.getBoundingRectangle().width, annot.getBoundingRectangle().height);
        if (appearance == null || rect.getWidth() <= 0 || rect.getHeight() <= 0) {
            return null;
        }
        try (PDDocument doc = new PDDocument()) {
            final COSDictionary copy = new COSDictionary(annot.getCOSObject());
            copy.setItem(COSName.RECT, rect.getCOSArray());
            copy.removeItem(COSName.P);
            final PDPage page = new PDPage(rect);
            page.setAnnotations(List.of(PDAnnotation.createAnnotation(copy)));
            doc.addPage(page);
            return new PDFRenderer(doc).renderImage(0, scale, ImageType.ARGB);
        } catch (final IOException | RuntimeException e) {
            LogWriter.writeLog("Unable to draw appearance " + e);
            return null;
        }
    }
}
