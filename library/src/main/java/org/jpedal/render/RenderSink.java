/*
 * Declares the calls a page renderer receives while a page is drawn: shapes, text and glyph runs,
 * images, shading, clipping, transforms, line width and scale, plus integer-keyed flags and
 * parameters. Implementations may leave calls empty; ShapeRenderer does nothing in applyTransform
 * and returns -1 from drawImage2.
 */
package org.jpedal.render;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import org.jpedal.exception.PdfException;
import org.jpedal.fonts.PdfFont;
import org.jpedal.fonts.glyph.StreamReader;
import org.jpedal.graphics.GraphicsState;
import org.jpedal.graphics.PathObject;

public interface RenderSink {
    void paint(java.awt.Graphics2D gr);

    void drawShape(Shape s, GraphicsState gs, int cmd, boolean updateBounds);

    void applyTransform(AffineTransform newCTM, Rectangle newBBox);

    void drawText(float[][] CTM, String unmappedText, GraphicsState gs, float textWidth, float w, Font font);

    void fillBox(int p, int e, java.awt.Color c);

    int drawImage2(int pageNumber, BufferedImage image, GraphicsState gs, boolean defaultImageUsed, String optionsApplied, int cmd);

    void drawGlyph(PathObject gs, GraphicsState currentGraphicsState, int dx);

    void setLineWidth(int renderingHint, float lineWidth, int lineCap);

    void drawShading(int[] coordPtr, java.awt.Color[] valuesPtr, Object[] lastGval) throws PdfException;

    void setClipMode(int clipMode);

    /**
     * ShapeRenderer reads this boolean as a text flag that lets an unchanged clip be skipped.
     */
    void clipShape(GraphicsState currentGraphicsState, Shape currentClip,
                   boolean debugUnimplemented);

    void drawFontGlyphs(float[][] textCTM, int glyphWidth, StreamReader glyphData,
                        Object newGlyph, int currentTextMode, GraphicsState currentGraphicsState, double[] glyphType,
                        String name, PdfFont currentPdfFont, float spacing);

    void setScale(double scaling, float scaleX);

    void setParameter(int i, Object o);

    void setFlag(int i, int val);

    boolean hasFlag(int i);

    void drawTextRun(int textMode, String text, int endPos);

    boolean hasPendingOutput();
}
