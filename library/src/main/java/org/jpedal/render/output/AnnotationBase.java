/*
 * Base for annotation writers that supplies a fresh FormContext, decides whether a widget's action
 * can be emulated, and turns an annotation's rectangle into scaled, rotation-adjusted integer
 * bounds. Subclasses must set renderer before calling getBounds, because getBounds reads the
 * output scale from it. Page geometry comes from the inherited pageData.
 */
package org.jpedal.render.output;

import java.awt.Rectangle;

import org.jpedal.pdf.forms.FormContext;
import org.jpedal.pdf.forms.annotations.AnnotationHandler;
import org.jpedal.pdf.objects.PdfDictionary;
import org.jpedal.pdf.objects.PdfObject;

/**
 * Provides support to allow for custom Annotation creation
 */
public class AnnotationBase extends AnnotationHandler {

    /**
     * Page writer that output goes to. AnnotationWriter assigns it in initialise, and getBounds
     * dereferences it.
     */
    protected AbstractPageWriter renderer;

    @Override
    public final FormContext createContext() {
        return new FormContext();
    }

    /**
     * True when the annotation has an action whose name under key 35 is one of four accepted
     * codes. It is also true when that name is code 826094930 and the name under key 30 is one of
     * the four codes namedActionName maps to page names. A missing action or any other code gives
     * false.
     */
    protected static boolean isRenderable(final PdfDictionary annot) {
        final PdfObject action = annot.getDictionary(17);

        if (action != null) {
            switch (action.getNameId(35)) {
                case 2433561:
                case 390014015:
                case 1059340089:
                case 1161711465:
                    return true;
                case 826094930:
                    switch (action.getNameId(30)) {
                        case 1013086841:
                        case 1046904697:
                        case 1081306235:
                        case 1500740239:
                            return true;
                    }
                    // An unmatched code under key 30 leaves the switch and falls to return false.
                    break;
            }
        }
        return false;
    }

    protected final int[] getBounds(final PdfDictionary annot, final boolean mediaBox, final int page) {
        final Rectangle rect = annot.getBoundingRectangle();
        final int x = this.pageData.getPageX(page);
        final int y = this.pageData.getPageY(page);
        final int pageWidth = this.pageData.getPageWidth(page);
        final int pageHeight = this.pageData.getPageHeight(page);
        // top is the offset from the page's x origin. left flips y so it counts down from the page
        // top to the rectangle's upper edge. For example, pageHeight 800, y 0, rect.y 100 and
        // height 50 give left = 650.
        int top = rect.x - x;
        int left = pageHeight - (rect.y - y) - rect.height;
        int actualWidth = rect.width;
        int actualHeight = rect.height;

        //Swap the rect coordinates to their proper location based on rotation
        final int pageRotation = this.pageData.getRotation(page);
        // A quarter-turn page swaps the rectangle's width and height.
        if (pageRotation == 90 || pageRotation == 270) {
            final int temp = actualWidth;
            actualWidth = actualHeight;
            actualHeight = temp;
        }
        int rotatedTop = top;
        int rotatedLeft = left;
        // Any rotation other than 90, 180 or 270 keeps the unrotated offsets.
        switch (pageRotation) {
            case 90:
                rotatedTop = pageHeight - left - actualWidth;
                rotatedLeft = top;
                break;
            case 180:
                rotatedTop = pageWidth - top - actualWidth;
                rotatedLeft = pageHeight - left - actualHeight;
                break;
            case 270:
                rotatedTop = left;
                rotatedLeft = pageWidth - top - actualHeight;
                break;
        }

        final float scale = renderer.getScale();
        final int x1 = roundCoord(rotatedTop * scale);
        final int y1 = roundCoord(rotatedLeft * scale);
        final int nominalWidth = roundCoord(actualWidth * scale);
        int nominalHeight = roundCoord(actualHeight * scale);
        // The minimum height is applied after scaling, and it is truncated rather than passed
        // through roundCoord.
        if (nominalHeight < (annot.getMinimumHeight() * scale)) {
            nominalHeight = (int) (annot.getMinimumHeight() * scale);
        }

        return new int[]{x1, y1, nominalWidth, nominalHeight};
    }

    /**
     * Rounds up only when the fractional part exceeds 0.322, so 10.4 gives 11 and 10.3 gives 10. A
     * negative input has a negative remainder and is simply truncated toward zero, so -10.6 gives
     * -10.
     */
    private static int roundCoord(final float origPoint) {
        final float decimal = origPoint % 1;
        int i;
        if (decimal > 0.322f) {
            i = (int) origPoint + 1;
        } else {
            i = (int) origPoint;
        }
        return i;
    }
}
