package org.jpedal.font;

import org.jpedal.fonts.base.PdfFont;
import org.jpedal.parser.PdfFileReader;
import org.jpedal.model.GraphicsState;
import org.jpedal.model.objects.PdfObject;

/**
 * FontLoader provides font specific functionality
 */
public final class FontLoader extends FontOperatorBase{

    public FontLoader(final PdfFileReader r) {
        super(r);

        parserState.setFontMode(true);
    }

    /**
     * loads the font for the object using the given graphics state
     * @param pdfObject font object
     * @param gs graphics state to use
     * @return decoded font
     */
    public final PdfFont loadFont(final PdfObject pdfObject, final GraphicsState gs) {
        currentGraphicsState=gs;
        return decodeFont(pdfObject);
    }
}
