package org.jpedal.render;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

import org.jpedal.color.PdfColor;
import org.jpedal.color.RgbColor;
import org.jpedal.graphics.GraphicsState;
import org.jpedal.parser.ResourceStore;

public class MaskedImageRenderer extends OutputRenderer implements PageRenderer {

    /**
     * @param pageNumber integer PDF page as an index
     * @param renderHires boolean is Hires or not
     * @param pageRotation integer rotation
     * @param gs ResourceStore
     */
    public MaskedImageRenderer(final int pageNumber, final boolean renderHires, final int pageRotation, final ResourceStore gs) {
        
        this.operatorCount =pageNumber;
        this.gState=gs;
        this.fillEnabled=renderHires;
        initTracker(pageRotation);
        renderMode=9;
    }

    @Override
    public final void setEncoding(final String label) {

        this.label=label;
        strokeAdjust=true;
    }
    
    @Override
    public final void setColors(final PdfColor defaultColor, final PdfColor defaultHilightColor, final boolean dirty) {
        this.dirty=dirty;
        // Both colours fall back to white. The default colour is replaced when null or
        // transparent; the highlight only when transparent.
        PdfColor defaultColorNz=new RgbColor(255,255,255);
        PdfColor defaultHilightColorNz=new RgbColor(255,255,255);

        if(defaultColor!=null && !defaultColor.isTransparent())
            defaultColorNz=defaultColor;

        secondaryPaint=new RgbColor(defaultColorNz.getRGB());
        
        if(!defaultHilightColor.isTransparent())
            defaultHilightColorNz=defaultHilightColor;

        primaryPaint=new RgbColor(defaultHilightColorNz.getRGB());
    }
    
    /**
     * tint the image with the highlight colour before drawing it
     */
    @Override
    final void drawMasked(final AffineTransform at, BufferedImage image, final float alpha, final GraphicsState gs, final float inc, final float av_inc) {

        //add tint if found
        if(image!=null && primaryPaint!=null) {

            final PdfColor tintCol=primaryPaint;

            final int[] replacement=new int[4];
            final int rgb=tintCol.getRGB();
            // Unpacks RGB into bands, so 0xFF8000 gives 255, 128, 0, with alpha fixed at 255.
            replacement[0]=(rgb>>16)&255;
            replacement[1]=(rgb>>8)&255;
            replacement[2]=rgb&255;
            replacement[3]=255;

            //black tint leaves the image unchanged
            if(replacement[0]==0 && replacement[1]==0 && replacement[2]==0){

            }else if(image.getType()== BufferedImage.TYPE_BYTE_GRAY && replacement[0]>250 && replacement[1]>250 && replacement[2]>250){
                // A grey image with a near-white tint (every channel above 250) is dropped, and
                // null is passed on.
                image=null;
            }else{
                // The new image has the same size, with an alpha band. Pixels whose alpha exceeds 2
                // become the solid tint; the rest keep the zero values of the fresh image.
                BufferedImage image_new = new BufferedImage(image.getWidth(),image.getHeight(), BufferedImage.TYPE_INT_ARGB);
                final WritableRaster transparent = image_new.getRaster();

                final int[] pixel=new int[4];

                for (int y = 0; y < image.getHeight(); y++) {
                    for (int x = 0; x < image.getWidth(); x++) {
                        pixel[3]=image.getRGB(x, y)>>>24;
                        if(pixel[3]>2) transparent.setPixel(x, y, replacement);
                    }
                }

                image=image_new;
            }
        }

        super.drawMasked(at, image, alpha, gs, inc, av_inc);
    }



}
