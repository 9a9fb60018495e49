package com.fenrevia.pdf.render.shading;

import java.awt.PaintContext;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;

import com.fenrevia.image.heic.cabac.ArgumentParser;
import org.jpedal.color.ColorConverter;
import org.jpedal.function.ColorTransform;
import org.jpedal.graphics.dictionary.PdfObject;

final class RadialShadingPaintContext implements PaintContext {
    private final ColorConverter converter;
    private final float[] background;
    private final ColorTransform[] functions;

    private final float x_0;
    private final float y_0;
    private final float r_0;
    private final float r_1;

    private float t0;
    private float t1 = 1;

    private boolean[] extend = {
            false, false
    };
    //matrix to transform coordinates to pixel coords for shading
    private float[][] matrix = ArgumentParser.identity();
    private final float[][] inverseMatrix;

    private final int c0;
    private final int c1;

    //differences between the end and start circles
    private final float delta_x;
    private final float delta_y;
    private final float delta_r;
    private final float a;
    private final float x0y0_2;

    //data for any mask applied
    private int[] mask;
    private int maskx;
    private int masky;
    private int masklineset;

    RadialShadingPaintContext(final ColorConverter converter, final float[] background, final PdfObject shadingObj, final float[][] base_ctm,
                              final ColorTransform[] functions) {
        this.converter = converter;
        this.background = background;
        this.functions = functions;

        float[] Coords = shadingObj.getFloatArray(1061308290);

        final boolean[] extend = shadingObj.getBooleanArray(1144345468);
        if (extend != null) {
            this.extend = extend;
        }
        final float[] domain = shadingObj.getFloatArray(1026641277);
        if (domain != null) {
            this.t0 = domain[0];
            this.t1 = domain[1];
        }


        final float[] Coordvalues = new float[Coords.length];
        System.arraycopy(Coords, 0, Coordvalues, 0, Coords.length);
        Coords = Coordvalues;


        float[][] shadingSpace = ArgumentParser.identity();
        if (base_ctm != null) {
            shadingSpace = base_ctm;
        }

        this.inverseMatrix = ArgumentParser.invert(shadingSpace);

        this.x_0 = Coords[0];
        this.y_0 = Coords[1];
        this.r_0 = Coords[2];

        final float x_1 = Coords[3];
        final float y_1 = Coords[4];
        this.r_1 = Coords[5];

        this.c0 = this.colorAt(new float[]{this.t0});
        this.c1 = this.colorAt(new float[]{this.t1});


        this.delta_x = x_1 - this.x_0;
        this.delta_y = y_1 - this.y_0;
        this.delta_r = this.r_1 - this.r_0;
        this.a = (this.delta_x * this.delta_x) + (this.delta_y * this.delta_y) - (this.delta_r * this.delta_r);
        this.x0y0_2 = (this.r_0 * this.r_0);
    }

    @Override
    public final void dispose() {
    }

    @Override
    public final ColorModel getColorModel() {
        return ColorModel.getRGBdefault();
    }

    /**
     * @param values an array of floats for conversion to a color
     * @return an integer representing the rgb color
     */
    private int colorAt(final float[] values) {
        final float[] colValues = ShadingDecoder.evaluateFunctions(this.functions, values);
        this.converter.setComponents(colValues);
        return this.converter.getColor().getRGB();
    }

    /**
     * Set the transform to be applied to the shading and to be used during rendering.
     * During rendering it is simply inverted and combined with original transform.
     *
     * @param shading to combine with view to ensure rendered correctly
     * @param ctm     to combine with matrix to ensure rendered correctly
     */
    public final void setTransform(float[][] shading, final float[][] ctm) {
        if (ctm != null) {
            shading = ArgumentParser.multiply(ArgumentParser.invert(ctm), shading);
        }
        this.matrix = ArgumentParser.invert(shading);
    }

    /**
     * Sets a mask to be applied
     * @param image image bitmap of mask
     * @param x x position to start mask
     * @param y y position to start mask
     */
    public final void setMask(final BufferedImage image, final int x, final int y) {
        this.mask = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();
        this.maskx = x;
        this.masky = y;
        this.masklineset = image.getWidth();
    }

    @Override
    public final Raster getRaster(final int x, final int y, final int w, final int h) {
        final Raster rastRaw = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB).getRaster();

        final int[] pixels = ((DataBufferInt)rastRaw.getDataBuffer()).getData();

        //set background color if any otherwise paintcontext will handle transparency
        if (this.background != null) {
            ShadingDecoder.fillArgbSamples(w, h, pixels, converter, this.background);
        }

        final float[] FC = new float[2]; // Final Coordinate after transform
        int maskPixel = 0;
        final float[] IC = new float[1];

        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                FC[0] = x + i;
                FC[1] = y + j;

                ArgumentParser.transformInPlace(this.matrix, FC);

                int aBit = 0;

                if (this.mask != null) {
                    final int x1 = (int) FC[0];
                    final int y1 = (int) FC[1];

                    final int mpointer = (x1 - this.maskx) + (((y1 - this.masky) * this.masklineset));
                    if ((x1 - this.maskx) >= 0 && (x1 - this.maskx) < this.masklineset && (y1 - this.masky) >= 0 &&
                            mpointer < this.mask.length) {
                        maskPixel = this.mask[mpointer];
                        aBit = 1;
                    }
                }


                ArgumentParser.transformInPlace(this.inverseMatrix, FC);

                int c = 0;

                final float x_1 = FC[0];
                final float y_1 = FC[1];

                final float x_p = x_1 - this.x_0;
                final float y_p = y_1 - this.y_0;

                final float b = -(x_p * this.delta_x) - (y_p * this.delta_y) - (this.r_0 * this.delta_r);
                final float c_ = (x_p * x_p) + (y_p * y_p) - this.x0y0_2;

                //run simplified quadratic formula direct computation
                final float rad = (float) Math.sqrt((b * b) - (this.a * c_));
                final float res1 = ((rad - b) / this.a);
                final float res2 = ((-b - rad) / this.a);

                if (this.a < 0) {
                    FC[0] = res1;
                    FC[1] = res2;
                } else {
                    FC[1] = res1;
                    FC[0] = res2;
                }

                if (FC[1] >= 0 && FC[1] <= 1) {
                    IC[0] = scaleToDomain(FC[1]);
                    c = this.colorAt(IC);
                } else if ((this.extend[1]) && FC[1] >= 0 && this.r_0 + (FC[1] * this.delta_r) >= 0) {
                    c = this.c1;
                } else if (FC[0] >= 0 && FC[0] <= 1) {
                    IC[0] = scaleToDomain(FC[0]);
                    c = this.colorAt(IC);
                } else if ((this.extend[0]) && FC[1] <= 0 && this.r_0 + (FC[1] * this.delta_r) >= 0) {
                    IC[0] = scaleToDomain(FC[1]);
                    c = this.colorAt(IC);
                } else if ((this.extend[0]) && FC[0] <= 1 && this.r_0 + (FC[0] * this.delta_r) >= 0) {
                    c = this.c0;
                }

                // set the pixel to RGB colorspace
                if (c!=0) {
                    pixels[j * w + i] = c;

                //if mask apply alpha of mask
                    if (aBit != 0) {
                        final int a = pixels[j * w + i];
                        final int alpha = a >>> 24;
                        final int gray = ((maskPixel >> 16) & 0xff) * 77 + ((maskPixel >> 8) & 0xff) * 152 + (maskPixel & 0xff) * 28;
                        final int newAlpha = (alpha * gray) >> 16;
                        pixels[j * w + i] = (newAlpha << 24) | ((a & 0xFFffff));
                    }
                }
            }
        }
        return rastRaw;
    }

    /**
     * @param final_val a float which falls between 0 and 1
     * @return a number between the difference between t0 and t1 (used for converting the domain of the function
     * to use later when evaluating the color function.)
     */
    private float scaleToDomain(final float final_val) {
        return this.t0 + (final_val* (this.t1 - this.t0));
    }
}
