/*
 * Drives PDFBox's content-stream engine over one page and turns each path, clip, image, shading
 * and glyph callback into a RenderSink call, building a fresh GraphicsState snapshot from PDFBox's
 * state for every draw. Path operators add to one shared GeneralPath, which each paint operator or
 * endPath replaces; a clip rule set by clip waits until endPath, so the clip changes only after
 * the path has been painted. updateClip sends clip changes only when the Area differs from the one
 * last sent. setRenderer must be called before decodePage, and setParameter(31) before it if
 * failures are to be reported.
 */
package org.jpedal.font;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.apache.pdfbox.pdmodel.font.PDVectorFont;
import org.apache.pdfbox.pdmodel.graphics.PDLineDashPattern;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDPattern;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDAbstractPattern;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDShadingPattern;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDTilingPattern;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShading;
import org.apache.pdfbox.pdmodel.graphics.state.PDGraphicsState;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.Vector;
import org.jpedal.color.ColorConverter;
import org.jpedal.color.PdfColor;
import org.jpedal.color.RgbColor;
import org.jpedal.external.ErrorTracker;
import org.jpedal.fonts.PdfFont;
import org.jpedal.fonts.glyph.StreamReader;
import org.jpedal.graphics.GraphicsState;
import org.jpedal.graphics.PathObject;
import org.jpedal.parser.PdfFileReader;
import org.jpedal.pdf.objects.PdfObject;
import org.jpedal.render.RenderSink;
import org.jpedal.utils.LogWriter;

/**
 * The content-stream interpreter of a page. PDFBox parses and interprets the content; this class
 * hands the result to the renderer (a RenderSink) in the calls it expects, in page user space:
 * fillBox at the start, drawGlyph for filled or stroked paths, clipShape when the clip changes,
 * drawFontGlyphs for each glyph (with its outline, advance and unicode text), drawImage2 for
 * images, and shadings as paths filled with a shading colour. The caller sends setParameter(19)
 * when the page is done, after its annotations.
 */
public class FontOperatorBase extends PDFGraphicsStreamEngine {

    /**
     * Key of the Pattern colour-space name, used as the id of every ColorConverter built here for
     * a pattern or shading, so the renderer can tell them from flat colours.
     */
    private static final int PATTERN = PdfObject.getKey("Pattern");

    private final PdfFileReader fileReader;
    /**
     * Used in log text, in image names and in the error tracker's start, finish and failure calls.
     */
    private final int pageNumber;
    /**
     * Null until setRenderer; decodePage uses it at once, so it must be set first.
     */
    private RenderSink renderer;
    /**
     * Optional: every use checks for null, so decoding works without a tracker.
     */
    private ErrorTracker pageMessages;

    /**
     * The path under construction, already in page space because PDFBox applies the CTM before
     * these callbacks; replaced by endPath after every paint or n operator.
     */
    private GeneralPath path = new GeneralPath();
    /**
     * -1 means no W or W* is pending; otherwise the winding rule to use when endPath intersects
     * the clip.
     */
    private int clipWindingRule = -1;
    /**
     * The last clip sent to the renderer; null stands for the whole page.
     */
    private Area lastClip;
    /**
     * Tells "null clip sent" apart from "nothing sent yet", so the first drawing operation always
     * sends a clip.
     */
    private boolean clipSent;
    /**
     * Numbers image XObjects from 1 for their names.
     */
    private int imageCount;
    /**
     * Starts true and turns false at the first image that fails to decode; it is never set back.
     */
    private boolean imagesDecoded = true;

    /**
     * One PdfFont per PDFont for the page, so repeated glyphs of a font share one object and one
     * font ID.
     */
    private final Map<PDFont, PdfFont> fonts = new HashMap<>();

    public FontOperatorBase(final PdfFileReader fileReader, final PDPage page, final int pageNumber) {
        // PDFBox keeps the page; getPage and processPage work on it later.
        super(page);
        this.fileReader = fileReader;
        this.pageNumber = pageNumber;
    }

    public void setRenderer(final RenderSink renderer) {
        this.renderer = renderer;
    }

    /**
     * 31 sets the error tracker; 12 and 13 (font and pattern caches) are kept by PDFBox.
     */
    public void setParameter(final int key, final Object value) {
        // Other keys are ignored.
        if (key == 31) {
            // The cast throws ClassCastException if the value is not an ErrorTracker.
            pageMessages = (ErrorTracker) value;
        }
    }

    /**
     * Decodes the page into the renderer; the caller ends the page.
     */
    public void decodePage() {
        final PDRectangle crop = getPage().getCropBox();
        // The background is the crop box size truncated to whole units, e.g. a 612.5 by 792 box
        // gives 612 by 792.
        renderer.fillBox((int) crop.getWidth(), (int) crop.getHeight(), Color.WHITE);
        if (pageMessages != null) {
            pageMessages.startedPageDecoding(pageNumber);
        }
        try {
            // Runs the content stream; PDFBox calls the overrides below for each operator.
            processPage(getPage());
        } catch (final IOException | RuntimeException e) {
            LogWriter.writeLog("Error decoding page " + pageNumber + ' ' + e);
            if (pageMessages != null) {
                pageMessages.addPageFailureMessage("Error decoding page " + pageNumber + ": " + e);
            }
        }
        if (pageMessages != null) {
            pageMessages.finishedPageDecoding(pageNumber);
        }
    }

    /**
     * The renderer's view of the current state: CTM, colours, alpha, blend mode, line style, clip.
     */
    private GraphicsState currentState(final int fillType) {
        final PDGraphicsState state = getGraphicsState();
        // fillType is 1 for stroke, 2 for fill and 3 for both, as passed by the paint methods;
        // alpha slot 1 is stroking and slot 2 non-stroking.
        final GraphicsState gs = new GraphicsState();
        gs.CTM = toArray(state.getCurrentTransformationMatrix());
        gs.nonstrokeColorSpace = toColor(state.getNonStrokingColor());
        gs.strokeColorSpace = toColor(state.getStrokingColor());
        gs.setAlpha(1, (float) state.getAlphaConstant());
        gs.setAlpha(2, (float) state.getNonStrokeAlphaConstant());
        gs.setBMValue(PdfObject.getKey(state.getBlendMode().getCOSName().getName()));
        gs.setFillType(fillType);
        gs.setClip(getClip());
        // Paths arrive already scaled by the CTM, so line widths and dashes need the same scale;
        // sqrt of the absolute determinant gives one factor, e.g. a CTM scaling x by 2 and y by 3
        // has determinant 6, and a width of 1 becomes about 2.449.
        final float widthScale = (float) Math.sqrt(Math.abs(state.getCurrentTransformationMatrix().createAffineTransform().getDeterminant()));
        final PDLineDashPattern dash = state.getLineDashPattern();
        float[] dashArray = null;
        if (dash != null && dash.getDashArray().length > 0) {
            // Cloned so scaling does not change PDFBox's own dash array.
            dashArray = dash.getDashArray().clone();
            for (int i = 0; i < dashArray.length; i++) {
                // Entries are kept at 0.01 or more because BasicStroke rejects negative dash
                // lengths and an all-zero array.
                dashArray[i] = Math.max(dashArray[i] * widthScale, 0.01f);
            }
        }
        // Cap and join are clamped to 0 to 2, the only values BasicStroke accepts, and the miter
        // limit to at least 1, below which BasicStroke throws for miter joins.
        gs.setStroke(new BasicStroke(state.getLineWidth() * widthScale, Math.min(2, Math.max(0, state.getLineCap())),
                Math.min(2, Math.max(0, state.getLineJoin())), Math.max(1, state.getMiterLimit()), dashArray,
                dash == null ? 0 : dash.getPhase() * widthScale));
        return gs;
    }

    private static float[][] toArray(final Matrix m) {
        // PDFBox's matrix laid out as three rows a b 0, c d 0, e f 1.
        return new float[][]{{m.getValue(0, 0), m.getValue(0, 1), 0}, {m.getValue(1, 0), m.getValue(1, 1), 0}, {m.getValue(2, 0), m.getValue(2, 1), 1}};
    }

    private ColorConverter toColor(final PDColor color) {
        // The id is 0 when the colour has no colour space.
        final int id = color.getColorSpace() == null ? 0 : PdfObject.getKey(color.getColorSpace().getName());
        try {
            if (color.getColorSpace() instanceof PDPattern) {
                final PDAbstractPattern pattern = ((PDPattern) color.getColorSpace()).getPattern(color);
                if (pattern instanceof PDShadingPattern && ((PDShadingPattern) pattern).getShading() != null) {
                    // The pattern matrix is joined with the page's initial matrix rather than the
                    // current CTM, since pattern space is tied to the page's default space.
                    final Matrix matrix = Matrix.concatenate(getInitialMatrix(), pattern.getMatrix());
                    return new ColorConverter(PATTERN, new PaintColor(((PDShadingPattern) pattern).getShading().toPaint(matrix)));
                }
                if (pattern instanceof PDTilingPattern) {
                    final PDTilingPattern tiling = (PDTilingPattern) pattern;
                    // an uncoloured pattern is drawn in the colour given with it
                    final Color given = tiling.getPaintType() == PDTilingPattern.PAINT_UNCOLORED
                            ? new Color(new PDColor(color.getComponents(), ((PDPattern) color.getColorSpace()).getUnderlyingColorSpace()).toRGB()) : null;
                    final Matrix matrix = Matrix.concatenate(getInitialMatrix(), pattern.getMatrix());
                    // The tiling cell is painted lazily, at the scale the renderer asks for when
                    // it creates a paint context.
                    return new ColorConverter(PATTERN, new PaintColor(new CellPaint(tiling, matrix.createAffineTransform(), given)));
                }
                // other patterns are painted in grey
                return new ColorConverter(PATTERN, new RgbColor(128, 128, 128) {
                    @Override
                    public boolean isPattern() {
                        return true;
                    }
                });
            }
            // Flat colours go through PDFBox's own conversion to a packed RGB value.
            return new ColorConverter(id, new RgbColor(color.toRGB()));
        } catch (final IOException | RuntimeException e) {
            // If conversion fails, the colour becomes black but keeps its colour-space id.
            return new ColorConverter(id, new RgbColor(0, 0, 0));
        }
    }

    /**
     * A shading or tiling pattern as the colour of the graphics state.
     */
    private static final class PaintColor implements PdfColor {

        /**
         * The PDFBox shading paint or a CellPaint, doing all the actual painting.
         */
        private final Paint paint;

        PaintColor(final Paint paint) {
            this.paint = paint;
        }

        @Override
        public int getRGB() {
            // A fixed value for callers that need a single RGB for a pattern paint.
            return 0xFF808080;
        }

        @Override
        public boolean isShading() {
            // True for both shadings and tiling patterns, so the renderer paints them through the
            // Paint instead of a flat RGB.
            return true;
        }

        @Override
        public PaintContext createContext(final ColorModel cm, final Rectangle deviceBounds, final Rectangle2D userBounds,
                                          final AffineTransform xform, final RenderingHints hints) {
            // Drawing is handed entirely to the wrapped paint.
            return paint.createContext(cm, deviceBounds, userBounds, xform, hints);
        }

        @Override
        public int getTransparency() {
            return paint.getTransparency();
        }
    }

    /**
     * A tiling pattern: its cell (XStep by YStep from BBox's lower left corner), drawn by PDFBox at
     * the device's scale from the pattern's content stream and repeated in pattern space.
     */
    private static final class CellPaint implements Paint {

        private final PDTilingPattern pattern;
        private final AffineTransform patternToPage;
        /**
         * The colour for an uncoloured pattern; null when the pattern carries its own colours.
         */
        private final Color given;

        CellPaint(final PDTilingPattern pattern, final AffineTransform patternToPage, final Color given) {
            this.pattern = pattern;
            this.patternToPage = patternToPage;
            this.given = given;
        }

        @Override
        public PaintContext createContext(final ColorModel cm, final Rectangle deviceBounds, final Rectangle2D userBounds,
                                          final AffineTransform xform, final RenderingHints hints) {
            final PDRectangle box = pattern.getBBox();
            // The cell is redrawn from the pattern stream on every createContext call, at the
            // device scale of that call.
            final float xStep = pattern.getXStep(), yStep = pattern.getYStep();
            // the cell image runs top down, so pattern space is turned over (y to -y)
            final AffineTransform toDevice = new AffineTransform(xform);
            // toDevice maps flipped pattern space to device space: the renderer's transform, then
            // the pattern matrix, then the y flip.
            toDevice.concatenate(patternToPage);
            toDevice.scale(1, -1);
            final BufferedImage cell;
            // A one-page document whose media box is the cell, with the pattern stream as contents
            // and its resources, so PDFRenderer can draw it like a page.
            try (PDDocument cellDocument = new PDDocument()) {
                final PDPage page = new PDPage(new PDRectangle(box.getLowerLeftX(), box.getLowerLeftY(), xStep, yStep));
                page.setResources(pattern.getResources());
                page.getCOSObject().setItem(COSName.CONTENTS, pattern.getCOSObject());
                cellDocument.addPage(page);
                // The scale is sqrt of the absolute determinant of toDevice, e.g. a device scale
                // of 2 and an identity pattern matrix give 2, so a 10 by 10 cell becomes about 20
                // by 20 pixels.
                cell = new PDFRenderer(cellDocument).renderImage(0, (float) Math.sqrt(Math.abs(toDevice.getDeterminant())), ImageType.ARGB);
            } catch (final IOException e) {
                // Paint.createContext cannot throw checked exceptions, so the failure is rethrown
                // unchecked.
                throw new UncheckedIOException(e);
            }
            if (given != null) {
                final Graphics2D g = cell.createGraphics();
                // SrcIn keeps the cell's alpha and replaces its colour, so every drawn pixel takes
                // the given colour and empty pixels stay clear.
                g.setComposite(AlphaComposite.SrcIn);
                g.setColor(given);
                g.fillRect(0, 0, cell.getWidth(), cell.getHeight());
                g.dispose();
            }
            // One tile in flipped pattern space: a cell from y = lly to lly + yStep lies from -lly
            // - yStep to -lly, e.g. lly 0 and yStep 10 give y -10, height 10; TexturePaint repeats
            // it on that grid.
            final Rectangle2D anchor = new Rectangle2D.Float(box.getLowerLeftX(), -box.getLowerLeftY() - yStep, xStep, yStep);
            return new TexturePaint(cell, anchor).createContext(cm, deviceBounds, userBounds, toDevice, hints);
        }

        @Override
        public int getTransparency() {
            // The rendered cell is ARGB and may have clear areas.
            return TRANSLUCENT;
        }
    }

    /**
     * The clip, or null when it holds the whole page.
     */
    private Area getClip() {
        final Area clip = getGraphicsState().getCurrentClippingPath();
        final PDRectangle crop = getPage().getCropBox();
        // A clip that covers the whole crop box counts as no clip, e.g. the starting clip equal to
        // the crop box gives null.
        if (clip == null || clip.contains(new Rectangle2D.Float(crop.getLowerLeftX(), crop.getLowerLeftY(), crop.getWidth(), crop.getHeight()))) {
            return null;
        }
        return clip;
    }

    /**
     * Tells the renderer about a new clip before something is drawn under it.
     */
    private void updateClip() {
        final Area clip = getClip();
        // Area.equals compares geometry, so a clip rebuilt with the same outline is not sent
        // again.
        if (!clipSent || (clip == null ? lastClip != null : !clip.equals(lastClip))) {
            final GraphicsState gs = currentState(2);
            renderer.clipShape(gs, clip, false);
            lastClip = clip;
            clipSent = true;
        }
    }

    private void drawPath(final int fillType, final int windingRule) {
        updateClip();
        // The rule is set on the shared path first so the copy inherits it; the copy keeps later
        // path operators from changing what the renderer holds.
        path.setWindingRule(windingRule);
        renderer.drawGlyph(new PathObject(new GeneralPath(path)), currentState(fillType), fillType);
    }

    @Override
    public void appendRectangle(final Point2D p0, final Point2D p1, final Point2D p2, final Point2D p3) {
        // PDFBox passes the four corners already transformed; they form one closed subpath.
        path.moveTo((float) p0.getX(), (float) p0.getY());
        path.lineTo((float) p1.getX(), (float) p1.getY());
        path.lineTo((float) p2.getX(), (float) p2.getY());
        path.lineTo((float) p3.getX(), (float) p3.getY());
        path.closePath();
    }

    @Override
    public void moveTo(final float x, final float y) {
        path.moveTo(x, y);
    }

    @Override
    public void lineTo(final float x, final float y) {
        // Without a current point GeneralPath.lineTo throws IllegalPathStateException, so the
        // point starts a new subpath instead.
        if (path.getCurrentPoint() == null) {
            path.moveTo(x, y);
        } else {
            path.lineTo(x, y);
        }
    }

    @Override
    public void curveTo(final float x1, final float y1, final float x2, final float y2, final float x3, final float y3) {
        if (path.getCurrentPoint() == null) {
            // With no start point only the curve's end point is kept, as a move.
            path.moveTo(x3, y3);
        } else {
            path.curveTo(x1, y1, x2, y2, x3, y3);
        }
    }

    @Override
    public Point2D getCurrentPoint() {
        return path.getCurrentPoint();
    }

    @Override
    public void closePath() {
        // Closing an empty GeneralPath would throw, so a close without any points is dropped.
        if (path.getCurrentPoint() != null) {
            path.closePath();
        }
    }

    @Override
    public void endPath() {
        // The paint methods call this after drawing, so a W before f first fills with the old clip
        // and then narrows it.
        if (clipWindingRule != -1) {
            path.setWindingRule(clipWindingRule);
            getGraphicsState().intersectClippingPath(path);
            clipWindingRule = -1;
        }
        // A new object rather than reset, because drawPath already gave the renderer a copy.
        path = new GeneralPath();
    }

    @Override
    public void strokePath() {
        // The winding rule does not change a stroke, so non-zero is always used.
        drawPath(1, GeneralPath.WIND_NON_ZERO);
        endPath();
    }

    @Override
    public void fillPath(final int windingRule) {
        drawPath(2, windingRule);
        endPath();
    }

    @Override
    public void fillAndStrokePath(final int windingRule) {
        drawPath(3, windingRule);
        endPath();
    }

    @Override
    public void clip(final int windingRule) {
        // PDFBox calls this for W before the painting operator; the rule is held until endPath,
        // once the path is complete.
        clipWindingRule = windingRule;
    }

    /**
     * false when an image of the page could not be decoded (it is left out)
     */
    public boolean isImagesDecoded() {
        return imagesDecoded;
    }

    @Override
    public void drawImage(final PDImage pdImage) {
        updateClip();
        final BufferedImage image;
        try {
            // A stencil mask is painted in the current non-stroking colour, which may be a pattern
            // or shading paint.
            image = pdImage.isStencil()
                    ? pdImage.getStencilImage(toColor(getGraphicsState().getNonStrokingColor()).getColor()) : pdImage.getImage();
        } catch (final IOException e) {
            LogWriter.writeLog("Unable to decode image on page " + pageNumber + ' ' + e);
            // The image is left out and the page goes on.
            imagesDecoded = false;
            if (pageMessages != null) {
                pageMessages.addPageFailureMessage("Unable to decode image on page " + pageNumber + ": " + e);
            }
            return;
        }
        final GraphicsState gs = currentState(2);
        // Only image XObjects get names, Im, page, underscore, count: the third on page 4 is
        // Im4_3; inline images get null and do not advance the count.
        final String name = pdImage instanceof PDImageXObject ? "Im" + pageNumber + '_' + (++imageCount) : null;
        renderer.drawImage2(pageNumber, image, gs, false, name, 0);
    }

    /**
     * The sh operator: the shading fills the clip (the page when unclipped).
     */
    @Override
    public void shadingFill(final COSName shadingName) throws IOException {
        final PDShading shading = getResources().getShading(shadingName);
        // An unknown shading name draws nothing.
        if (shading == null) {
            return;
        }
        updateClip();
        final PDRectangle crop = getPage().getCropBox();
        final Area clip = getClip();
        final GraphicsState gs = currentState(2);
        // Unlike pattern colours, the sh operator's shading uses the current CTM.
        gs.nonstrokeColorSpace = new ColorConverter(PATTERN, new PaintColor(shading.toPaint(getGraphicsState().getCurrentTransformationMatrix())));
        // The shading fills the clip area, or the crop box when getClip reports no clip.
        renderer.drawGlyph(new PathObject(clip != null ? clip
                : new Rectangle2D.Float(crop.getLowerLeftX(), crop.getLowerLeftY(), crop.getWidth(), crop.getHeight())), gs, 2);
    }

    @Override
    protected void showGlyph(final Matrix textRenderingMatrix, final PDFont font, final int code, final Vector displacement) throws IOException {
        final RenderingMode mode = getGraphicsState().getTextState().getRenderingMode();
        final int fillType;
        // Stroke modes give 1, fill and stroke 3, invisible 7 and the fill modes 2.
        switch (mode) {
            case STROKE:
            case STROKE_CLIP:
                fillType = 1;
                break;
            case FILL_STROKE:
            case FILL_STROKE_CLIP:
                fillType = 3;
                break;
            case NEITHER:
            case NEITHER_CLIP:
                fillType = 7;
                break;
            default:
                fillType = 2;
                break;
        }
        updateClip();
        final PdfFont pdfFont = getFont(font);
        // Invisible text gets a drawable fill type in the state, while setTextRenderType keeps 7
        // for it.
        final GraphicsState gs = currentState(fillType == 7 ? 2 : fillType);
        gs.setTextRenderType(fillType);

        StreamReader glyph = null;
        if (font instanceof PDType3Font) {
            // drawn from its glyph procedure below; the renderer gets the glyph without an outline
            glyph = new StreamReader(new Area(), code + 1, false);
        } else if (font instanceof PDVectorFont) {
            try {
                // The glyph outline in glyph space, turned into cubics by toCubic.
                final GeneralPath outline = toCubic(((PDVectorFont) font).getNormalizedPath(code));
                if (font instanceof PDType1Font && !((PDType1Font) font).isEmbedded()) {
                    // a substitute font in its own units, e.g. 2048 an em: bring it to 1000
                    final double units = ((PDType1Font) font).getFontBoxFont().getFontMatrix().get(0).doubleValue() * 1000;
                    outline.transform(AffineTransform.getScaleInstance(units, units));
                }
                glyph = new StreamReader(new Area(outline), code + 1, false);
            } catch (final IOException e) {
                LogWriter.writeLog("No outline for glyph " + code + " of " + font.getName());
            }
        }

        final float[][] trm = toArray(textRenderingMatrix);
        final AffineTransform glyphToUser = textRenderingMatrix.createAffineTransform();
        // Outlines are in 1000-unit glyph space, so placement maps them to page space; a 12 point
        // font gives a scale of 0.012.
        glyphToUser.scale(0.001, 0.001);
        final double[] placement = new double[6];
        glyphToUser.getMatrix(placement);

        String text = font.toUnicode(code);
        if (text == null) {
            // Unmapped codes become a space for code 32 and U+FFFD otherwise.
            text = code == 32 ? " " : "\uFFFD";
        }
        // The length of the matrix's second row, truncated: 12 point upright text gives (0, 12),
        // so 12, and the same text turned 90 degrees gives (-12, 0), also 12.
        final int size = (int) Math.hypot(trm[1][0], trm[1][1]);
        // The advance is the y displacement for vertical fonts, otherwise the x displacement.
        renderer.drawFontGlyphs(trm, size, glyph, glyph == null ? null : glyph.getShape(), 0, gs, placement, text, pdfFont,
                font.isVertical() ? displacement.getY() : displacement.getX());
        if (font instanceof PDType3Font) {
            // After the renderer has the text, PDFBox runs the Type 3 glyph procedure, whose
            // drawing comes back through the path and image callbacks.
            super.showGlyph(textRenderingMatrix, font, code, displacement);
        }
    }

    /**
     * The outline with its quadratic segments (TrueType) as cubic ones, the curves the page
     * writers draw.
     */
    private static GeneralPath toCubic(final GeneralPath outline) {
        // A quadratic from P0 with control Q to P2 becomes a cubic with controls P0 + 2/3(Q - P0)
        // and P2 + 2/3(Q - P2): P0 (0,0), Q (3,3), P2 (6,0) give (2,2) and (4,2).
        final GeneralPath cubic = new GeneralPath(outline.getWindingRule());
        final double[] c = new double[6];
        for (final PathIterator it = outline.getPathIterator(null); !it.isDone(); it.next()) {
            switch (it.currentSegment(c)) {
                case PathIterator.SEG_MOVETO:
                    cubic.moveTo(c[0], c[1]);
                    break;
                case PathIterator.SEG_LINETO:
                    cubic.lineTo(c[0], c[1]);
                    break;
                case PathIterator.SEG_QUADTO:
                    // A quadratic segment always follows a move, so a current point exists.
                    final Point2D p = cubic.getCurrentPoint();
                    cubic.curveTo(p.getX() + 2 * (c[0] - p.getX()) / 3, p.getY() + 2 * (c[1] - p.getY()) / 3,
                            c[2] + 2 * (c[0] - c[2]) / 3, c[3] + 2 * (c[1] - c[3]) / 3, c[2], c[3]);
                    break;
                case PathIterator.SEG_CUBICTO:
                    cubic.curveTo(c[0], c[1], c[2], c[3], c[4], c[5]);
                    break;
                default:
                    // The only remaining segment type is SEG_CLOSE.
                    cubic.closePath();
                    break;
            }
        }
        return cubic;
    }

    private PdfFont getFont(final PDFont font) {
        // Each PDFont is built into a PdfFont only the first time it is seen on this page.
        return fonts.computeIfAbsent(font, f -> {
            final PdfFont pdfFont = new PdfFont();
            pdfFont.setBaseFontName(f.getName());
            // The identity hash is added so fonts that share a base name can be told apart.
            pdfFont.setFontID(f.getName() + '_' + System.identityHashCode(f));
            pdfFont.setFontType(PdfObject.getKey(f.getSubType()));
            final PDFontDescriptor d = f.getFontDescriptor();
            // True for outline fonts, but not Type 3, whose glyphs are drawn from procedures.
            final boolean vector = f instanceof PDVectorFont && !(f instanceof PDType3Font);
            pdfFont.setFlags(vector, f.isVertical(), d != null && d.isFixedPitch(), d != null && d.isSerif(), vector);
            // Widths are in 1000-unit glyph space, so a space width of 250 becomes 0.25.
            pdfFont.setWidths(f.getSpaceWidth() / 1000f, f.getAverageFontWidth() / 1000f);
            if (f instanceof PDType3Font) {
                final Matrix m = f.getFontMatrix();
                // A Type 3 font's own matrix, as the six values a, b, c, d, e, f.
                pdfFont.fontMatrix = new double[]{m.getScaleX(), m.getShearY(), m.getShearX(), m.getScaleY(), m.getTranslateX(), m.getTranslateY()};
            }
            return pdfFont;
        });
    }
}
