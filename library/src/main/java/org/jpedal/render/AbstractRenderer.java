/*
 * Holds the drawing state the renderers share and draws into the Graphics2D last handed to
 * paint(). Paths and glyph outlines go through drawPath, which fills, then strokes, and restores
 * paint and composite. Images go through drawMasked, and setAlpha picks a blend or alpha composite
 * from blendMode. Nothing is drawn until paint() has set graphics. Many RenderSink calls are empty
 * or only record a value, so a subclass's overrides decide what is output.
 */
package org.jpedal.render;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import com.fenrevia.blend.BlendComposite;
import org.jpedal.color.PdfColor;
import org.jpedal.fonts.glyph.StreamReader;
import org.jpedal.graphics.GraphicsState;
import org.jpedal.graphics.PathObject;
import org.jpedal.parser.ResourceStore;
import org.jpedal.utils.geometry.bounds.BoundsTracker;
import org.jpedal.utils.store.arrays.IntArrayStore;

/**
 * Base of the renderers. It paints straight onto the Graphics2D given to paint() (set up with
 * the page transform, so drawing is in PDF user space); the page writers override the calls they
 * turn into output instead.
 */
public abstract class AbstractRenderer implements RenderSink {

    /**
     * Sets the clip of a Graphics2D from a clip in user space.
     */
    public static final class ClipHandler {
        /**
         * Only clip is applied, and setClip replaces whatever clip g2 had. The other two arguments
         * play no part.
         */
        public void setClipRegion(final Area clip, final Object unused, final Shape shape, final Graphics2D g2) {
            g2.setClip(clip);
        }
    }

    /**
     * ClipHandler has no state, so one shared instance serves every renderer.
     */
    public static final ClipHandler clipHandler = new ClipHandler();

    protected int renderMode;
    /** the page number */
    protected int operatorCount;
    protected ResourceStore gState;
    protected boolean fillEnabled;
    protected IntArrayStore textRects;
    protected Color fillColor;
    protected int textDisplayMode;
    protected Graphics2D graphics;
    protected BoundsTracker paintMode;
    protected float defaultAlphaMarker = 1;
    protected boolean strokeFallback;
    protected Area clipArea;
    protected Color substituteColor;
    protected int blendStart = -1, blendEnd = -1;
    protected float offsetX;
    protected float scale = 1;
    protected Object softMask;
    /** the blend mode of what is drawn (the key of its name, /Normal by default) */
    protected int blendMode = 1111314299;

    /**
     * Flag values by flag id; a flag never set counts as 0.
     */
    private final Map<Integer, Integer> flags = new HashMap<>();

    /** set while drawPath hands the path on to drawGlyph */
    private boolean inPathCall;

    @Override
    public void setFlag(final int flag, final int value) {
        flags.put(flag, value);
    }

    @Override
    public boolean hasFlag(final int flag) {
        // A flag is on when its stored value is non-zero, so setting it to 0 turns it off again.
        return flags.getOrDefault(flag, 0) != 0;
    }

    @Override
    public void setParameter(final int key, final Object value) {
    }

    @Override
    public void paint(final Graphics2D g2) {
        // Every draw method returns early while graphics is null, so paint must come before any
        // drawing.
        graphics = g2;
    }

    @Override
    public void setScale(final double scaling, final float scaleX) {
        offsetX = (float) scaling;
        scale = scaleX;
    }

    final void setAlpha(final float alpha) {
        // With any blend mode other than these two keys, a BlendComposite carries both the mode
        // and the alpha. Otherwise a plain SRC_OVER alpha is set, but only below 1, so at alpha 1
        // the composite is left as it is. A negative alpha is clamped to 0.
        if (graphics != null && blendMode != 1111314299 && blendMode != 1987215544) {
            graphics.setComposite(new BlendComposite(blendMode, Math.max(0, alpha)));
        } else if (graphics != null && alpha < 1) {
            graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0, alpha)));
        }
    }

    final boolean isColorInRange(final int rgb) {
        return false;
    }

    /**
     * Draws a path: cmd 1 strokes, 2 fills, 3 does both.
     */
    final void drawPath(final Object unused, final int cmd, final PdfColor strokeCol, final PdfColor fillCol, final Stroke stroke,
                        final Shape shape, final float strokeAlpha, final float fillAlpha) {
        if (graphics == null) {
            return;
        }
        // Paint and composite are saved so this call leaves graphics as it found them for the next
        // caller.
        final Paint paint = graphics.getPaint();
        final java.awt.Composite composite = graphics.getComposite();
        // Bit 2 fills and bit 1 strokes. With cmd 3 the fill runs first, so the outline is drawn
        // on top of it.
        if ((cmd & 2) == 2 && fillCol != null) {
            graphics.setPaint(fillCol);
            setAlpha(fillAlpha);
            graphics.fill(shape);
            // The composite is restored after the fill, so the fill alpha does not carry into the
            // stroke.
            graphics.setComposite(composite);
        }
        if ((cmd & 1) == 1 && strokeCol != null) {
            graphics.setPaint(strokeCol);
            graphics.setStroke(stroke);
            setAlpha(strokeAlpha);
            graphics.draw(shape);
            graphics.setComposite(composite);
        }
        graphics.setPaint(paint);
    }

    /**
     * Draws a glyph outline placed by trans (glyph space to user space).
     */
    final void drawFontGlyph(final int cmd, final StreamReader glyph, final int textMode, final AffineTransform trans, final PdfColor strokeCol,
                             final PdfColor fillCol, final float strokeAlpha, final float fillAlpha, final int lineWidth) {
        if (glyph == null || glyph.getShape() == null || trans == null) {
            return;
        }
        AffineTransform af = trans;
        // A scaled glyph's outline is shrunk by 100 before trans applies. For example, outline
        // point (500, 0) becomes (5, 0), and a trans that scales by 12 then puts it at (60, 0).
        if (glyph.isScaled()) {
            af = new AffineTransform(trans);
            af.scale(0.01, 0.01);
        }
        drawPath(null, cmd, strokeCol, fillCol, graphics == null ? null : graphics.getStroke(), af.createTransformedShape(glyph.getShape()), strokeAlpha, fillAlpha);
    }

    /**
     * Draws an image into the unit square under the CTM of gs.
     */
    final void drawMasked(final AffineTransform extra, final BufferedImage image, final float alpha, final GraphicsState gs, final float x, final float y) {
        if (graphics == null || image == null) {
            return;
        }
        final float[][] m = gs.CTM;
        // The PDF matrix rows [a b], [c d], [e f] map onto AffineTransform(a, b, c, d, e, f).
        final AffineTransform af = new AffineTransform(m[0][0], m[0][1], m[1][0], m[1][1], m[2][0], m[2][1]);
        af.translate(0, 1);
        // Pixel (px, py) is scaled and then translated to (px / w, 1 - py / h). For a 200 by 100
        // image, pixel (0, 0) lands at (0, 1) and pixel (200, 100) at (1, 0). The top row
        // therefore goes to the top of the unit square, since PDF y runs upward.
        af.scale(1.0 / image.getWidth(), -1.0 / image.getHeight());
        final java.awt.Composite composite = graphics.getComposite();
        setAlpha(alpha);
        graphics.drawImage(image, af, null);
        graphics.setComposite(composite);
    }

    /**
     * A path to fill, stroke or clip (RenderSink.drawGlyph is the same call).
     */
    public void drawPath(final PathObject path, final GraphicsState gs, final int type) {
        // drawPath and drawGlyph call each other. Called here, drawGlyph's call back into drawPath
        // returns at once, so the loop ends after one pass whichever of the two is entered first.
        if (inPathCall) {
            return;
        }
        inPathCall = true;
        try {
            drawGlyph(path, gs, type);
        } finally {
            inPathCall = false;
        }
    }

    @Override
    public void drawGlyph(final PathObject path, final GraphicsState gs, final int type) {
        drawPath(path, gs, type);
    }

    @Override
    public void drawShape(final Shape s, final GraphicsState gs, final int cmd, final boolean updateBounds) {
    }

    @Override
    public void applyTransform(final AffineTransform newCTM, final Rectangle newBBox) {
    }

    @Override
    public void drawText(final float[][] ctm, final String text, final GraphicsState gs, final float x, final float y, final Font font) {
    }

    @Override
    public void fillBox(final int width, final int height, final Color color) {
        // Only the color is kept; nothing is drawn here.
        fillColor = color;
    }

    @Override
    public void setLineWidth(final int hint, final float lineWidth, final int lineCap) {
    }

    @Override
    public void drawShading(final int[] coords, final Color[] values, final Object[] last) {
    }

    @Override
    public void setClipMode(final int clipMode) {
    }

    @Override
    public void drawTextRun(final int textMode, final String text, final int endPos) {
    }

    @Override
    public boolean hasPendingOutput() {
        return false;
    }
}
