/*
 * Draws page content through the shared fill and stroke painting while recording the position and
 * size of images, text glyphs and some glyph paths in a BoundsTracker. Each draw call first copies
 * the alpha marker and blend mode from the graphics state, then hands off to drawMasked,
 * paintShape, drawFontGlyph or drawPath. Transforms are ignored, and a clip is reapplied unless a
 * text call sees it unchanged.
 */
package org.jpedal.render;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;

import org.jpedal.color.PdfColor;
import org.jpedal.fonts.PdfFont;
import org.jpedal.fonts.glyph.StreamReader;
import org.jpedal.graphics.GraphicsState;
import org.jpedal.graphics.PathObject;
import org.jpedal.parser.ResourceStore;
import org.jpedal.utils.geometry.bounds.BoundsTracker;

public final class ShapeRenderer extends FillStrokePainter {

    /**
     * create a display
     */
    public ShapeRenderer(final int pageNumber, final boolean renderHires, final int pageRotation,final ResourceStore gs) {

        renderMode=2;
        this.operatorCount = pageNumber;
        this.gState=gs;
        this.fillEnabled =renderHires;
        this.paintMode=new BoundsTracker(pageRotation);
    }

    @Override
    public final void applyTransform(final AffineTransform newAf, final Rectangle previousBounds) {
        //ignore for this class

    }

    /**
     * draws the image on the PDF page in the gui
     */
    @Override
    public final int drawImage2(final int currentCount, final BufferedImage image, final GraphicsState gs, final boolean dec, final String optionsApplied, final int previousCursor) {

        // Size comes from the CTM scale terms, falling back to the shear terms when a scale is 0.
        // Example: CTM {{0,200},{-100,0},{50,60}} gives bounds {50,60,200,100}, truncated to int.
        int w=(int)gs.CTM[0][0];
        if(w<0)
            w=-w;
        else if(w==0){
            w=(int)gs.CTM[0][1];
            if(w<0)
                w=-w;
        }

        int h=(int)gs.CTM[1][1];
        h=Math.abs(h);
        if (h == 0) {
            h=(int)gs.CTM[1][0];
            h=Math.abs(h);
        }

        final int[] bounds=new int[]{(int)gs.CTM[2][0],(int)gs.CTM[2][1],w,h};
        paintMode.addBounds(bounds);

        defaultAlphaMarker=gs.getAlphaMarker();
        blendMode=gs.getBlendMode();

        // Alpha index 2 is the one paintShape receives as fill alpha; the method always returns
        // -1.
        drawMasked(null,image,gs.getAlpha(2),gs,gs.x,gs.y);

        return -1;
    }

    /**
     * implement clip on g2 using current path object
     */
    @Override
    public final void clipShape(final GraphicsState gs, final Shape currentAreas , final boolean inText) {

        final Area newClip=gs.getClippingShape();

        // During text the clip is kept when both clips are null after an earlier clip set
        // strokeFallback, or when the new clip equals the stored one.
        final boolean sameShape = inText && strokeFallback && clipArea==null && newClip==null;
        final boolean sameArea = inText && clipArea!=null && newClip!=null && newClip.equals(clipArea);

        if(!sameShape && !sameArea) {

            if(graphics!=null)
                AbstractRenderer.clipHandler.setClipRegion(gs.getClippingShape(),null,currentAreas,graphics);

            // Stored even without graphics, so later text calls compare against it.
            clipArea=newClip;


            strokeFallback=true;
        }

    }

    @Override
    final public void drawFontGlyphs(final float[][] textCTM, final int glyphWidth, final StreamReader glyphData, final Object glyph, final int currentTextMode, final GraphicsState gs, final double[] Trm, final String embeddedMessage, final PdfFont currentPdfFont, final float spacing) {

        final double[] glyphType = Trm;

        defaultAlphaMarker=gs.getAlphaMarker();
        blendMode=gs.getBlendMode();

        AffineTransform trans= null;
        if(glyphType != null)
            trans=new AffineTransform(glyphType);

        // Mode 1 paints the glyph as an outline area, so glyph must be an Area or the cast throws
        // ClassCastException. The graphics move to the text origin, then by the glyph matrix, and
        // the saved transform is restored after.
        if(currentTextMode==1) {

            PdfColor nonstrokeCol = null,strokeCol = null;

            //area is set for stroke and fill
            final int type=gs.getFillType();

            //save existing
            if((type&2)==2)
                nonstrokeCol= gs.nonstrokeColorSpace.getColor();

            if((type&1)==1)
                strokeCol= gs.strokeColorSpace.getColor();

            final Stroke stroke=gs.getStroke();
            graphics.setStroke(stroke);

            final AffineTransform af=graphics.getTransform();
            graphics.translate(textCTM[2][0], textCTM[2][1]);

            if(trans!=null)
                graphics.transform(trans);

            paintShape(textCTM[2][1], type,(Area) glyph, strokeCol, nonstrokeCol,gs.getAlpha(1),gs.getAlpha(2));

            //restore
            graphics.setTransform(af);

        }else {

            PdfColor nonstrokeCol = null,strokeCol = null;

            //type of stroking (stroke, fill or both)
            final int type=gs.getFillType();

            //save existing
            if((type&2)==2)
                nonstrokeCol= gs.nonstrokeColorSpace.getColor();

            if((type&1)==1)
                strokeCol= gs.strokeColorSpace.getColor();

            final Stroke stroke= gs.getStroke();
            final Stroke originalStroke=graphics.getStroke();
            // The state stroke applies only to stroke-only glyphs; the original stroke is put back
            // after drawing.
            if(type == 1)
                graphics.setStroke(stroke);

            // Bounds are a square sized by the CTM vertical scale, or its shear term when that is
            // 0: CTM[1][1] = -12 gives {x, y, 12, 12}.
            int normWidth=(int)gs.CTM[1][1];
            if(normWidth<0) {
                normWidth = -normWidth;
            }

            if(normWidth==0) {
                normWidth = (int)gs.CTM[0][1];
            }

            if(normWidth<0) {
                normWidth = -normWidth;
            }
            final int[] bounds = {(int) gs.CTM[2][0], (int) gs.CTM[2][1], normWidth, normWidth};
            paintMode.addBounds(bounds);

            drawFontGlyph(type, glyphData, currentTextMode,trans,strokeCol, nonstrokeCol, gs.getAlpha(1),gs.getAlpha(2),(int)gs.getLineWidth());

            graphics.setStroke(originalStroke);
        }
    }

    @Override
    public final void drawGlyph(final PathObject gs, final GraphicsState currentGraphicsState, final int dx) {

        final Shape glyphPath=gs.getPath();

        // Bounds are recorded only for dx 70 or 66 with no rotation or shear in the CTM; otherwise
        // null goes to the tracker.
        if(((dx == 70) || (dx == 66)) && (currentGraphicsState.CTM[0][1]==0f) && (currentGraphicsState.CTM[1][0]==0f))
        {
            int x=glyphPath.getBounds().x;
            int y=glyphPath.getBounds().y;
            int w=glyphPath.getBounds().width;
            int h=glyphPath.getBounds().height;
            final int[] bounds = {x,y,w,h};
            paintMode.addBounds(bounds);
        }else
            paintMode.addBounds(null);

        //default to markers
        defaultAlphaMarker=currentGraphicsState.getAlphaMarker();
        blendMode=currentGraphicsState.getBlendMode();

        //draw contents in main canvas
        final int type=currentGraphicsState.getRenderType();

        drawPath(null, type,(currentGraphicsState.strokeColorSpace.getColor()),(currentGraphicsState.nonstrokeColorSpace.getColor()),currentGraphicsState.getStroke(),glyphPath,currentGraphicsState.getAlpha(1),currentGraphicsState.getAlpha(2));
    }

}
