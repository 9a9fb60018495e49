package com.fenrevia.shading;

import java.awt.Color;
import java.awt.PaintContext;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.fenrevia.image.heic.cabac.ArgumentParser;
import org.jpedal.function.ColorTransform;
import org.jpedal.color.ColorConverter;
import org.jpedal.io.objects.PdfObject;

/**
 * Creates a paint context for Triangle Mesh type shapes
 */
final class TriangleMeshPaintContext implements PaintContext {

    private final ColorConverter source;
    private final float[] background;

    /**
     * Identity until setTransform runs.
     */
    private float[][] matrix = ArgumentParser.identity();
    private final float[][] inverseMatrix;

    private final float[] decode;
    private final ColorTransform[] functions;
    private final int componentCount;

    private final List<float[]> vertices;
    private final List<Color> colors;
    private final int triangleCount;

    private int[] mask;
    private float maskX;
    private float maskY;
    private float maskWidth;
    private float maskHeight;
    private int maskStride;

    /**
     * Decodes the whole mesh here. Without a decode array of at least 4 entries nothing is read,
     * no triangles exist and getRaster paints only the background.
     */
    TriangleMeshPaintContext(final ColorConverter source, final float[] background, final PdfObject pdfObject, final float[][] initMatrix, final ColorTransform[] functions) {
        this.source = source;

        final int bitsPerColor = pdfObject.getInt(-1344207655); // bits per color component
        final int flagBits = pdfObject.getInt(1500422077); // bits per flag
        final int bitsPerCoord = pdfObject.getInt(-335950113); // bits per coordinate

        decode = pdfObject.getFloatArray(859785322); // decode ranges

        this.functions = functions;
        this.background = background;

        final boolean hasDecode = decode != null && decode.length >= 4;

        // Entries after the first 4 form one min/max pair per color component.
        componentCount = hasDecode ? (decode.length - 4) / 2 : 0;

        float[][] s = initMatrix;
        if (s == null) {
            s = ArgumentParser.identity();
        }

        float[][] d = ArgumentParser.identity();
        final float[] f = pdfObject.getFloatArray(1145198201); // shading matrix
        if (f != null) {
            d = new float[][]{{f[0], f[1], 0f}, {f[2], f[3], 0f}, {f[4], f[5], 1f}};
        }

        final float[][] invertedMatrix = ArgumentParser.concatenate(s, d);
        inverseMatrix = ArgumentParser.invert(invertedMatrix);

        final boolean isDataPacked = flagBits < 8 || bitsPerColor < 8 || bitsPerCoord < 8;
        final ShadingDecoder reader = new ShadingDecoder(pdfObject.getDecodedStream(), isDataPacked);

        // Scales raw n-bit values to 0..1: with 8 bits the step is 1/255, so 255 maps to 1. The
        // long shift keeps 32-bit fields from overflowing.
        double rangeB = 1.0 / ((1L << bitsPerCoord) - 1);
        double rangeC = 1.0 / ((1L << bitsPerColor) - 1);

        final List<Point2D> points = new ArrayList<>();
        colors = new ArrayList<>();

        //read patches and colours in order
        while (hasDecode && reader.getBitPosition() < reader.getBitLength()) {
            final int flag = reader.readBits(flagBits);

            //flags 1 and 2 reuse vertices of a previous triangle, which must exist
            if (flag == 1 && points.size() < 2 || flag == 2 && points.size() < 3) {
                break;
            }

            // The new vertex and its color are read before the switch copies reused vertices; it
            // is appended last, so every triangle is three consecutive entries.
            final long compX = reader.readLongBits(bitsPerCoord);
            final long compY = reader.readLongBits(bitsPerCoord);

            // An 8-bit value of 51 with an x range of 0 to 100 gives 51 / 255 * 100 = 20.
            final double x = compX * rangeB * (decode[1] - decode[0]) + decode[0];
            final double y = compY * rangeB * (decode[3] - decode[2]) + decode[2];

            final Point2D point = new Point2D.Double(x, y);

            final Color col = readColor(reader, rangeC, bitsPerColor);

            // Flag 0 and any value other than 1 or 2 add only the new vertex; three such records
            // make one triangle.
            switch (flag) {

                // same edge as last triangle
                case 1:
                    final Point2D[] pts1 = new Point2D[2];
                    pts1[0] = points.get(points.size() - 2);
                    pts1[1] = points.get(points.size() - 1);
                    points.addAll(Arrays.asList(pts1));

                    final Color[] cols1 = new Color[2];
                    cols1[0] = colors.get(colors.size() - 2);
                    cols1[1] = colors.get(colors.size() - 1);
                    colors.addAll(Arrays.asList(cols1));
                    break;

                // same vertex as last triangle
                case 2:
                    // Reuses the first and last vertex of the previous triangle.
                    final Point2D[] pts2 = new Point2D[2];
                    pts2[0] = points.get(points.size() - 3);
                    pts2[1] = points.get(points.size() - 1);
                    points.addAll(Arrays.asList(pts2));

                    final Color[] cols2 = new Color[2];
                    cols2[0] = colors.get(colors.size() - 3);
                    cols2[1] = colors.get(colors.size() - 1);
                    colors.addAll(Arrays.asList(cols2));
                    break;
            }

            points.add(point);
            colors.add(col);
        }

        //convert points to simple float pairs
        vertices = new ArrayList<>();
        for (final Point2D p : points) {
            final float[] f2 = new float[2];
            f2[0] = (float) p.getX();
            f2[1] = (float) p.getY();
            vertices.add(f2);
        }

        // Vertices short of a full triangle at the end are ignored.
        triangleCount = vertices.size() / 3;
    }

    public final void setTransform(final float[][] s, final float[][] d) {

        float[][] cCTM = s;
        if (d != null) {
            cCTM = ArgumentParser.multiply(ArgumentParser.invert(d), cCTM);
        }

        // inverseMatrix is not folded in here; getRaster applies it per pixel after the mask
        // lookup.
        matrix = ArgumentParser.invert(cCTM);
    }

    @Override
    public final void dispose() {//do nothing
    }

    @Override
    public final java.awt.image.ColorModel getColorModel() {
        return ColorModel.getRGBdefault();
    }

    private Color readColor(final ShadingDecoder reader, final double range, final int bitsPerComp) {
        final float[] raw = new float[componentCount];

        // Component ranges start at decode[4], after the x and y ranges; j steps one min/max pair
        // per component.
        for (int i = 0, j = 4; i < raw.length; i++, j += 2) {
            raw[i] = (float) (reader.readLongBits(bitsPerComp) * range * (decode[j + 1] - decode[j]) + decode[j]);
        }

        final float[] newValues;
        if (functions != null) {
            newValues = ShadingDecoder.evaluateFunctions(functions, raw);
            source.setColor(newValues);

        } else {
            newValues = raw;
            source.setColor(newValues);
        }

        return new Color(source.getColor().getRGB());
    }

    /**
     * Returns a Raster that gives the colors of the gradient at a specified location
     * @param x the X coordinate of the upper-left corner of the area to fill with colors
     * @param y the Y coordinate of the upper-left corner of the area to fill with colors
     * @param w the width, in pixels, of the area to fill with colors
     * @param h the height, in pixels, of the area to fill with colors
     * @return the raster holding the shaded pixels
     */
    @Override
    public final Raster getRaster(final int x, final int y, final int w, final int h) {
        final WritableRaster raster = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB).getRaster();
        final int[] pix = ((DataBufferInt) raster.getDataBuffer()).getData();

        //set background if it exists
        if (background != null) {
            ShadingDecoder.fillArgbSamples(w, h, pix, source, background);
        }

        int maskCol = 0;
        boolean hasMask = false;

        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {

                hasMask = false;

                final float[] pt = new float[2];
                pt[0] = (col + x);
                pt[1] = (row + y);

                // This local named mask holds the pixel mapped by matrix, not mask data; the mask
                // is looked up in this space, so setMask coordinates must be given in it.
                float[] mask = ArgumentParser.rotateDuplicate(matrix, pt[0], pt[1]);

                //check mask does not mask out
                if (this.mask != null) {

                    float x2 = mask[0];
                    float y2 = mask[1];
                    final float xm = maskX + maskWidth;
                    final float ym = maskY + maskHeight;

                    // Bounds but the right edge are inclusive; the length check drops indices past the end of the
                    // mask data.
                    if (x2 >= maskX && x2 < xm && y2 >= maskY && y2 <= ym) {

                        int rem = (int) (y2 - maskY);
                        final int mW = (int) (x2 - maskX);

                        int pos = rem * maskStride + mW;

                        if (pos < this.mask.length) {
                            maskCol = this.mask[pos];
                            hasMask = true;
                        }
                    }
                }

                // Carries the point on into the space of the decoded vertices.
                mask = ArgumentParser.rotateDuplicate(inverseMatrix, mask[0], mask[1]);

                final float px = mask[0];
                final float py = mask[1];

                for (int i = 0; i < triangleCount; i++) {
                    //triple up on points to make triangle
                    final int pos = i * 3;

                    final float[] p1 = vertices.get(pos);
                    final float x1 = p1[0];
                    final float y1 = p1[1];
                    final float[] p2 = vertices.get(pos + 1);
                    final float x2 = p2[0];
                    final float y2 = p2[1];
                    final float[] p3 = vertices.get(pos + 2);
                    final float x3 = p3[0];
                    final float y3 = p3[1];

                    // Barycentric test: the sign of denominator follows the winding of the
                    // vertices, so the comparisons are mirrored when it is negative. Points on an
                    // edge count as inside.
                    final float denominator = (y2 - y3) * (x1 - x3) + (x3 - x2) * (y1 - y3);
                    final float a = ((y2 - y3) * (px - x3) + (x3 - x2) * (py - y3));
                    final float b = ((y3 - y1) * (px - x3) + (x1 - x3) * (py - y3));

                    //if inside
                    if (denominator < 0 ? a <= 0 && b <= 0 && a + b >= denominator : a >= 0 && b >= 0 && a + b <= denominator) {

                        //get col for each point
                        final Color c1 = colors.get(pos);
                        final Color c2 = colors.get(pos + 1);
                        final Color c3 = colors.get(pos + 2);

                        //calculate gradient for point based on area of triangle
                        final float baseArea = triangleArea(x1, y1, x2, y2, x3, y3);
                        final float bcArea = triangleArea(px, py, x1, y1, x2, y2);
                        final float caArea = triangleArea(px, py, x1, y1, x3, y3);
                        final float abArea = triangleArea(px, py, x2, y2, x3, y3);

                        //work out actual color
                        int argb = 0xff << 24 | ((int) (bcArea / baseArea * c3.getRed() + caArea / baseArea * c2.getRed() + abArea / baseArea * c1.getRed()) << 16)
                                | ((int) (bcArea / baseArea * c3.getGreen() + caArea / baseArea * c2.getGreen() + abArea / baseArea * c1.getGreen()) << 8)
                                | ((int) (bcArea / baseArea * c3.getBlue() + caArea / baseArea * c2.getBlue() + abArea / baseArea * c1.getBlue()));

                        pix[row * w + col] = argb;

                        //scale the alpha by the grey level of the mask
                        if (hasMask) {
                            int alphaVal = argb >>> 24;
                            // The weights add to 257, so white gives 255 * 257 = 65535. Alpha 255
                            // with mid grey 128 gives 255 * 32896 >> 16 = 127, and the product
                            // fits in an int.
                            int maskGrey = (maskCol >> 16 & 0xff) * 77 + (maskCol >> 8 & 0xff) * 152 + (maskCol & 0xff) * 28;
                            pix[row * w + col] = (alphaVal * maskGrey) >> 16 << 24 | (argb & 0xffffff);
                        }

                        // The first triangle holding the point wins, so earlier triangles in the
                        // stream take precedence.
                        break;
                    }
                }
            }
        }

        return raster;
    }

    /**
     * Used if a mask is to be used
     * @param image Image data for mask
     * @param x X coordinate for the top left of mask image
     * @param y Y coordinate for the top left of mask image
     * @param w Width of mask image
     * @param h Height of mask image
     */
    public final void setMask(final BufferedImage image, final float x, final float y, final float w, final float h) {
        // The image must be backed by a DataBufferInt or the cast fails. maskStride is the row
        // width in pixels, while w and h give the extent tested in mapped coordinates.
        mask = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        maskX = x;
        maskY = y;
        maskStride = image.getWidth();
        maskWidth = w;
        maskHeight = h;
    }

    /**
     * Returns twice the unsigned area of the triangle delimited by vertices
     * (x1, y1), (x2, y2) and (x3, y3)
     * @param x1 Point 1's x coordinate
     * @param y1 Point 1's y coordinate
     * @param x2 Point 2's x coordinate
     * @param y2 Point 2's y coordinate
     * @param x3 Point 3's x coordinate
     * @param y3 Point 3's y coordinate
     * @return twice the triangle area
     */
    private static float triangleArea(final float x1, final float y1, final float x2, final float y2, final float x3, final float y3) {
        // Magnitude of the cross product of two edges; only ratios of these values are used.
        return Math.abs((x1 - x3) * (y2 - y1) - (x1 - x2) * (y3 - y1));
    }
}
