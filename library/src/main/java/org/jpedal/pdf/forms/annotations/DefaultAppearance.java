package org.jpedal.pdf.forms.annotations;

import java.awt.image.BufferedImage;

import org.jpedal.pdf.objects.PdfDictionary;

/**
 * Stand-in: appearance of an annotation that has no appearance stream: none is drawn, the viewer shows the
 * annotation from its JSON entry.
 */
public final class DefaultAppearance {

    private DefaultAppearance() {
    }

    public static BufferedImage createImage(final PdfDictionary annot) {
        return null;
    }
}
