/*
 * Renders function-based (type 1), axial (type 2) and radial (type 3) shadings into raster tiles
 * for Java2D. The constructor reads the shading object, inverts the combined caller and shading
 * matrix, computes the end colours and geometry terms. getRaster then maps every device pixel back
 * into shading space, turns it into a function input, and converts the function output through the
 * colour space. setTransform and setImageData take effect only on later getRaster calls; the
 * latter makes an image's luminance scale the alpha of shaded pixels it covers. Pixels that
 * receive no colour keep the background or stay transparent.
 */
package com.fenrevia.shading;

import java.awt.PaintContext;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import org.jpedal.color.ColorConverter;
import org.jpedal.function.ColorTransform;
import org.jpedal.io.objects.PdfObject;
import com.fenrevia.image.heic.cabac.ArgumentParser;

/**
 * provides raster data for shading pattern paint
 */
final class ShadingPaintContext implements PaintContext {

    /**
     * Converted through setColor then getColor, so the converter carries state between these two
     * calls.
     */
    private final ColorConverter pdfColorSpace;
    private final int shadingType;

    /**
     * Function input range; x defaults to 0 to 1 and y, read only by type 1, also defaults to 0 to
     * 1.
     */
    private float xMin;
    private float xMax;
    private float yMin;
    private float yMax;

    private final float[] background;
    private final ColorTransform[] functions;
    private final boolean extendStart;
    private final boolean extendEnd;

    //axial  
    private float startX;
    private float endX;
    private float startY;
    private float endY;

    //radial
    private float startRadius;
    private float endRadius;

    /**
     * dx, dy and dr are end minus start centre and radius, dd the domain width, lengthSq the
     * squared axis length, a equals lengthSq minus dr squared and r0Sq the squared start radius;
     * for type 1 all are 0.
     */
    private final float dx;
    private final float dy;
    private final float dr;
    private final float a;
    private final float dd;
    private final float r0Sq;
    private final float lengthSq;

    private final float tX;
    private final float tY;

    /**
     * Shading-space rectangle outside which pixels are left untouched; null without a bounding
     * box.
     */
    private Rectangle2D clip;
    /**
     * Opaque colours at the two domain ends used in extended areas, set only for types 2 and 3.
     */
    private int startColor;
    private int endColor;

    /**
     * Maps a point, after translation is removed, back into shading coordinates.
     */
    private final float[][] shapeTransform;
    /**
     * Applied first to every device pixel; identity until setTransform is called.
     */
    private float[][] transform = ArgumentParser.identity();

    /**
     * Row-major pixels of the image from setImageData, srcPixelWidth per row, placed at
     * srcXOffset, srcYOffset in the space produced by transform.
     */
    private int[] srcData;
    private int srcPixelWidth;
    private int srcPixelHeight;
    private float srcXOffset;
    private float srcYOffset;

    ShadingPaintContext(final int shadingType, final ColorConverter pdfColorSpace, final float[] background, final PdfObject shadingObj, final float[][] transform, final ColorTransform[] functions, final float[] translate) {

        this.shadingType = shadingType;
        this.pdfColorSpace = pdfColorSpace;
        this.functions = functions;
        this.xMax = 1.0f;
        this.yMax = 1.0f;

        this.tX = translate[0];
        this.tY = translate[1];

        final float[] domain = shadingObj.getFloatArray(1026641277);
        if (domain != null) {
            this.xMin = domain[0];
            this.xMax = domain[1];

            if (domain.length > 2) {
                this.yMin = domain[2];
                this.yMax = domain[3];
            }
        }

        this.background = background;

        final boolean[] extend = shadingObj.getBooleanArray(1144345468);

        if (extend == null) {
            this.extendStart = false;
            this.extendEnd = false;
        } else {
            this.extendStart = extend[0];
            this.extendEnd = extend[1];
        }

        // getBounds2D normalises the rectangle, so corners given in either order give the same
        // clip.
        final float[] BBox = shadingObj.getFloatArray(303185736);
        if (BBox != null) {
            final GeneralPath croppingShape = new GeneralPath();
            croppingShape.moveTo(BBox[0], BBox[1]);
            croppingShape.lineTo(BBox[2], BBox[1]);
            croppingShape.lineTo(BBox[2], BBox[3]);
            croppingShape.lineTo(BBox[0], BBox[3]);
            croppingShape.lineTo(BBox[0], BBox[1]);
            croppingShape.closePath();
            this.clip = croppingShape.getBounds2D();
        }

        final float[][] m2 = transform != null ? transform : ArgumentParser.identity();
        float[][] shadingMatrix = ArgumentParser.identity();
        final float[] values = shadingObj.getFloatArray(1145198201);
        if (values != null) {
            // The last row carries the translation from values 4 and 5.
            shadingMatrix = new float[][]{{values[0], values[1], 0}, {values[2], values[3], 0}, {values[4], values[5], 1}};
        }

        final float[][] m3 = ArgumentParser.invert(ArgumentParser.concatenate(m2, shadingMatrix));

        this.shapeTransform = m3;

        // Type 2 reads x0, y0, x1, y1 and type 3 reads x0, y0, r0, x1, y1, r1; type 1 does not
        // read it.
        final float[] coordinate = shadingObj.getFloatArray(1061308290);

        switch (shadingType) {
            //axial
            case 2:
                this.startX = coordinate[0];
                this.startY = coordinate[1];
                this.endX = coordinate[2];
                this.endY = coordinate[3];

                {
                    // Setting the top byte forces the end colour opaque.
                    final int value = colorAt(new float[]{xMin});
                    startColor = 255 << 24 | value;
                }

                {
                    final int value = colorAt(new float[]{this.xMax});
                    endColor = 255 << 24 | value;
                }

                break;

            //radial  
            case 3:

                this.startX = coordinate[0];
                this.startY = coordinate[1];
                this.startRadius = coordinate[2];

                this.endX = coordinate[3];
                this.endY = coordinate[4];
                this.endRadius = coordinate[5];

                {
                    final int value = colorAt(new float[]{xMin});
                    startColor = 255 << 24 | value;
                }

                {
                    final int value = colorAt(new float[]{xMax});
                    endColor = 255 << 24 | value;
                }

                break;
        }

        this.dx = endX - startX;
        this.dy = endY - startY;
        this.dr = endRadius - startRadius;

        this.dd = xMax - xMin;

        this.lengthSq = dx * dx + dy * dy;
        // Coefficient of t squared in the radial equation; 0 when the centre distance equals the
        // radius difference.
        this.a = lengthSq - dr * dr;

        this.r0Sq = startRadius * startRadius;
    }

    /**
     * Builds a fresh w by h ARGB raster for the tile at device x, y; each pixel goes through
     * transform, the source image lookup, then tX, tY and shapeTransform before a colour is chosen
     * by shading type.
     */
    @Override
    public final Raster getRaster(final int x, final int y, final int w, final int h) {

        //generate an image of the shape
        final BufferedImage bufferedImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        final WritableRaster raster = bufferedImage.getRaster();
        // Writes to this array land directly in the raster, one packed ARGB value per pixel.
        final int[] data = ((DataBufferInt) raster.getDataBuffer()).getData();

        //set background if there is one
        if (background != null) {
            ShadingDecoder.fillArgbSamples(w, h, data, pdfColorSpace, background);
        }

        //calculate the value and set it 
        final float[] xy = new float[2];
        final float[] value = new float[1];

        //for each pixel, plot the colour value
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {

                xy[0] = x + col;
                xy[1] = y + row;

                ArgumentParser.transformPoint(transform, xy);

                //check whether the point lies inside the source image
                boolean contains = false;
                int image = 0;

                if (srcData != null) {
                    final float x1 = srcXOffset + srcPixelWidth;
                    final float y1 = srcYOffset + srcPixelHeight;

                    // A point exactly on the bottom edge passes this test. The length
                    // check stops the bottom edge from indexing past the array.
                    if (xy[0] >= srcXOffset && xy[0] < x1 && xy[1] >= srcYOffset && xy[1] <= y1) {
                        final int idx = (int) (xy[0] - srcXOffset) + (int) (xy[1] - srcYOffset) * srcPixelWidth;

                        if (idx < srcData.length) {
                            contains = true;
                            image = srcData[idx];
                        }
                    }
                }

                //remove translation and apply shape transform
                xy[0] -= this.tX;
                xy[1] -= this.tY;

                ArgumentParser.transformPoint(this.shapeTransform, xy);

                final float x2 = xy[0];
                final float y2 = xy[1];

                // Skipped pixels keep whatever the background fill left.
                if (clip != null && !clip.contains(x2, y2)) {
                    continue;
                }

                int RGBA = 0;

                switch (this.shadingType) {
                    //axial
                    case 2:
                        // Fraction along the start-end axis: start (0,0), end (10,0) and point
                        // (5,3) give 50/100 = 0.5, so value is xMin + 0.5*dd.
                        final float projectionCoefficient = (dx * (x2 - startX) + dy * (y2 - startY)) / lengthSq;
                        if (projectionCoefficient >= 0.0f && projectionCoefficient <= 1.0f) {
                            value[0] = xMin + dd * projectionCoefficient;
                            RGBA = colorAt(value);
                        } else if ((projectionCoefficient < 0.0f) && extendStart) {
                            RGBA = startColor;
                        } else if (projectionCoefficient > 1.0f && extendEnd) { 
                            RGBA = endColor;
                        }
                        break;
                    //radial   
                    case 3:
                        //solve the quadratic for the circle parameter
                        final float w1 = x2 - startX;
                        final float w2 = y2 - startY;

                        // Circles centred at start+t*d with radius startRadius+t*dr pass through
                        // the point when a*t^2 + 2*bb*t + c = 0, w being the offset from start;
                        // the roots are (-bb ± k)/a.
                        final float bb = -w1 * dx - w2 * dy - startRadius * dr;
                        final float c = w1 * w1 + w2 * w2 - r0Sq;
                        // A negative discriminant gives NaN, so every comparison below fails and
                        // the pixel gets no colour.
                        final float k = (float) Math.sqrt(bb * bb - a * c);

                        final float t1 = (k - bb) / a;
                        final float t2 = (-bb - k) / a;

                        float final1;
                        float final2;

                        // Dividing by a negative a reverses the root order, so after this choice
                        // final2 is always the larger root and final1 the smaller.
                        if (a < 0.0) {
                            final1 = t1;
                            final2 = t2;
                        } else {
                            final1 = t2;
                            final2 = t1;
                        }

                        // The larger t is tried first because its circle covers those of smaller
                        // t; the extended end applies only while its radius is non-negative.
                        if (final2 >= 0.0 && final2 <= 1.0) {
                            value[0] = xMin + dd * final2;
                            RGBA = colorAt(value);
                        } else if (extendEnd && final2 >= 0.0 && startRadius + final2 * dr >= 0.0) {
                            RGBA = endColor;
                        } else if (final1 >= 0.0 && final1 <= 1.0f) {
                            value[0] = xMin + dd * final1;
                            RGBA = colorAt(value);
                        } else if (extendStart && final2 <= 0.0 && startRadius + final2 * dr >= 0.0) {
                            value[0] = xMin + dd * final2;
                            RGBA = colorAt(value);
                        } else if (extendStart && final1 <= 1.0f && startRadius + final1 * dr >= 0.0) {
                            RGBA = startColor;
                        }

                        break;

                    case 1:
                        // Both shading-space coordinates are function inputs, and only points
                        // inside the domain rectangle get a colour.
                        RGBA = x2 < xMin || x2 > xMax || y2 < yMin || y2 > yMax ? 0 : colorAt(xy);
                        break;
                }

                // Zero means no colour; opaque black from colorAt is nonzero and is still written.
                if (RGBA != 0) {
                    data[row * w + col] = RGBA;

                    if (contains) {
                        final int alpha = RGBA >>> 24;
                        // Luminance with weights 77, 152 and 28 that sum to 257, so white gives
                        // 65535 and black 0.
                        final int greyValue = ((image >> 16) & 0xFF) * 77 + ((image >> 8) & 0xFF) * 152 + (image & 0xFF) * 28;
                        // Alpha 255 over a white image pixel gives 255*65535>>16 = 254, over black
                        // 0.
                        int a = ((alpha * greyValue) >> 16) << 24;

                        data[row * w + col] = a | (RGBA & 0xFFFFFF);

                    }
                }
            }
        }
        return raster;
    }

    /**
     * Evaluates the functions, passes the components to the colour converter and returns its
     * packed ARGB colour.
     */
    private int colorAt(final float[] values) {

        final float[] rgb = ShadingDecoder.evaluateFunctions(functions, values);

        //convert to RGB
        pdfColorSpace.setColor(rgb);
        return pdfColorSpace.getColor().getRGB();
    }

    @Override
    public final void dispose() {
    }

    /**
     * Matches the TYPE_INT_ARGB rasters that getRaster returns.
     */
    @Override
    public final ColorModel getColorModel() {
        return ColorModel.getRGBdefault();
    }

    /**
     * Keeps the image's own int array rather than a copy, so later edits to the image show up; the
     * image needs an int data buffer or the cast fails.
     */
    public final void setImageData(final BufferedImage image, final float x, final float y) {
        final DataBufferInt db = (DataBufferInt) image.getRaster().getDataBuffer();
        srcData = db.getData();

        srcXOffset = x;
        srcYOffset = y;
        srcPixelWidth = image.getWidth();
        srcPixelHeight = image.getHeight();
    }

    /**
     * With m2 present the matrix is inverse(m2) times m1; the stored transform is the inverse of
     * that result.
     */
    public final void setTransform(final float[][] m1, final float[][] m2) {
        float[][] m3 = m1;
        if (m2 != null) {
            m3 = ArgumentParser.multiply(ArgumentParser.invert(m2), m1);
        }
        transform = ArgumentParser.invert(m3);
    }

    /**
     * Colour at the middle of the x domain, e.g. 0.5 for 0 to 1, returned without forcing alpha.
     */
    public final int getMidColor() {
        float[] col = new float[1];
        col[0] = (this.xMin + this.xMax) * 0.5f;
        return colorAt(col);
    }
}
