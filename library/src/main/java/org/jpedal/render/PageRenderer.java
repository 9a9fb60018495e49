/*
 * Extends the drawing calls of RenderSink with encoding and default colour setup.
 */
package org.jpedal.render;

import org.jpedal.color.PdfColor;

public interface PageRenderer extends RenderSink {

    void setEncoding(String defaultEncoding);

    void setColors(PdfColor nonstrokeColor, PdfColor strokeColor, boolean allowWhiteOnly);

}
