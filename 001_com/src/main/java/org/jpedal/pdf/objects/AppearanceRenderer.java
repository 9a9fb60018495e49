package org.jpedal.pdf.objects;

import java.awt.image.BufferedImage;

import org.jpedal.parser.PdfFileReader;

/**
 * Finds and draws the appearance stream of an annotation. Drawing appearances into images is
 * left out of this build (renderAppearance gives null); the annotation is still listed.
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

    public static BufferedImage renderAppearance(final PdfDictionary annot, final PdfFileReader reader, final PdfObject appearance, final int subtype,
                                                 final int x, final int y, final int rotation, final float scale) {
        return null;
    }
}
