/*
 * Paints one area on the renderer's graphics as a fill, an outline or both, chosen by cmd bits 2
 * and 1, with the fill first. Each pass may swap in the substitute colour, then sets paint and
 * alpha, draws, and restores the saved composite. The saved paint is restored at the end, but the
 * outline stroke stays set.
 */
package org.jpedal.render;

import java.awt.BasicStroke;
import java.awt.Composite;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.Area;

import com.fenrevia.image.source.ImageSource;
import org.jpedal.color.PdfColor;
import org.jpedal.color.RgbColor;
import org.jpedal.font.SharedImages;

/**
 * Shared fill/stroke painting helper for renderers.
 */
abstract class FillStrokePainter extends AbstractRenderer {

    /**
     * paint shape as stroke and/or fill depending on mode
     */
    final void paintShape(final float textPageLineHeight, final int cmd, final Area currentStroke, PdfColor strokeCol, PdfColor nonstrokeCol, final float strokeAlpha, final float fillAlpha) {

        final Paint current = graphics.getPaint();
        final Composite currentComposite = graphics.getComposite();

        //fill
        if ((cmd&2)==2){

            if(nonstrokeCol!=null){

                //substitute colour if in range
                if(substituteColor!=null && (blendStart==-1 || blendEnd==-1 || blendStart<=blendEnd) && isColorInRange(nonstrokeCol.getRGB()))
                    nonstrokeCol = new RgbColor(substituteColor.getRed(),substituteColor.getGreen(),substituteColor.getBlue());

                nonstrokeCol.setScaling(offsetX,scale);
            }

            // With a soft mask the paint already on the graphics is kept.
            if(softMask==null) {
                final ImageSource imageSource = SharedImages.imageSource;
                graphics.setPaint(nonstrokeCol);
            }
            setAlpha(fillAlpha);

            graphics.fill(currentStroke);
            graphics.setComposite(currentComposite);

        }

        if(((cmd&1)==1)){//draw edge

            if(strokeCol!=null){

                //substitute colour if in range
                if(substituteColor!=null && (blendStart==-1 || blendEnd==-1 || blendStart<=blendEnd) && isColorInRange(strokeCol.getRGB()))
                    strokeCol = new RgbColor(substituteColor.getRed(),substituteColor.getGreen(),substituteColor.getBlue());

                strokeCol.setScaling(offsetX+textPageLineHeight,scale);
            }

            if(softMask==null) {
                final ImageSource imageSource = SharedImages.imageSource;
                graphics.setPaint(strokeCol);
            }
            setAlpha(strokeAlpha);

            // One device unit in user space: a scale of 2 gives 0.5, and a flipped scale gives a
            // negative value, made positive below.
            float minAllowed=(float)(1/graphics.getTransform().getScaleX());

            if(minAllowed<0)
                minAllowed = -minAllowed;

            Stroke newStroke = new BasicStroke(minAllowed);
            graphics.setStroke(newStroke);

            // Above a scale of 10 the width drops under 0.1 and the outline is drawn; otherwise
            // the area is filled.
            if(minAllowed<0.1f)
                graphics.draw(currentStroke);
            else
                graphics.fill(currentStroke);

            graphics.setComposite(currentComposite);

        }

        //restore previous
        graphics.setPaint(current);

    }
}
