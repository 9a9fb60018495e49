/*
 * Decodes a Coons patch mesh from a packed bit stream into patches and paints them into ARGB
 * rasters. The constructor reads each patch's 12 control points and 4 corner colours, reusing an
 * edge of the previous patch when the flag asks for it. It then applies the decode ranges and
 * groups the data into CoonsPatch objects. getRaster maps every device pixel through matrix into
 * shading space and takes the colour from the first active patch that covers it. setTransform
 * replaces matrix, which stays identity until it is called.
 */
package com.fenrevia.shading;

import java.awt.Color;
import java.awt.PaintContext;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.fenrevia.image.heic.cabac.ArgumentParser;
import org.jpedal.function.ColorTransform;
import org.jpedal.color.ColorConverter;
import org.jpedal.io.objects.PdfObject;

/**
 * Creates a paint context for Coons Patch type shapes
 */
final class CoonsPatchPaintContext implements PaintContext {

    /**
     * Shared converter: readColor sets components on it and reads the RGB back straight away, so
     * the two calls must stay paired.
     */
    private final ColorConverter source;
    /**
     * Background components painted under the patches, or null for a transparent background.
     */
    private final float[] background;

    private final int coordBits;
    private final int colorBits;
    private final int flagBits;
    /**
     * Starts as the converter's count, but a decode array overrides it.
     */
    private int componentCount;
    /**
     * Maps device pixels into shading space; identity until setTransform is called.
     */
    private float[][] matrix;

    /**
     * Inverse of the page matrix concatenated with the shading matrix, fixed at construction and
     * folded into matrix by setTransform.
     */
    private final float[][] inverseMatrix;

    private final float[] decode;

    /**
     * Holds 12 points per patch, appended in stream order.
     */
    private final ArrayList<Point2D> points;
    /**
     * Holds 4 colours per patch, kept in step with points so patch i uses colours 4i to 4i+3.
     */
    private final ArrayList<Color> colors;
    private final ArrayList<CoonsPatch> patches;

    private ShadingDecoder reader;

    private final ColorTransform[] functions;

    CoonsPatchPaintContext(final ColorConverter source, final float[] background, final PdfObject pdfObject, final float[][] pageMatrix, final ColorTransform[] functions) {
        this.matrix = ArgumentParser.identity();
        this.source = source;
        this.background = background;

        colorBits = pdfObject.getInt(-1344207655); // bits per color component
        flagBits = pdfObject.getInt(1500422077); // bits per flag
        coordBits = pdfObject.getInt(-335950113); // bits per coordinate
        decode = pdfObject.getFloatArray(859785322); // decode ranges

        // The reader is told the data is packed if any field is narrower than a byte.
        final boolean isDataPacked = flagBits < 8 || colorBits < 8 || coordBits < 8;

        reader = new ShadingDecoder(pdfObject.getDecodedStream(), isDataPacked);

        componentCount = source.getComponentCount();

        if (decode != null && decode.length >= 4) {
            // Four decode entries cover x and y, then two entries per component, so a decode array
            // of length 10 gives 3 components.
            componentCount = (decode.length - 4) / 2;
        }

        float[][] s = pageMatrix;
        if (s == null) {
            s = ArgumentParser.identity();
        }

        float[][] d = ArgumentParser.identity();

        final float[] f = pdfObject.getFloatArray(1145198201); // shading matrix
        if (f != null) {
            // The six shading matrix values are laid out as rows of a 3x3 affine matrix with a
            // fixed last column of 0, 0, 1.
            d = new float[][]{{f[0], f[1], 0f}, {f[2], f[3], 0f}, {f[4], f[5], 1f}};
        }

        float[][] inverseMatrix = ArgumentParser.concatenate(s, d);
        this.inverseMatrix = ArgumentParser.invert(inverseMatrix);

        this.functions = functions;
        this.points = new ArrayList<>();
        this.colors = new ArrayList<>();
        this.patches = new ArrayList<>();

        readPatches();

        buildPatches();

        // Reversed so later patches in the stream come first; getRaster stops at the first patch
        // that paints a pixel, so later patches end up on top.
        Collections.reverse(patches);
    }

    final void setTransform(final float[][] s, final float[][] d) {

        float[][] cCTM = s;
        if (d != null) {
            // When d is given, its inverse is applied to s before the combined matrix is inverted.
            cCTM = ArgumentParser.multiply(ArgumentParser.invert(d), cCTM);
        }

        this.matrix = ArgumentParser.multiply(ArgumentParser.invert(cCTM), inverseMatrix);
    }

    /**
     * Reads the patch data; depending on the flag, edge points and colors
     * of the previous patch are reused for the new one
     */
    private void readPatches() {
        // Reads until the stream is exhausted; each entry starts with a flag of flagBits bits.
        while (reader.getBitPosition() < reader.getBitLength()) {
            final int flag = reader.readBits(flagBits);

            //flags 1 to 3 reuse data of a previous patch, which must exist
            if (flag >= 1 && flag <= 3 && (this.points.size() < 12 || this.colors.size() < 4)) {
                // Stops reading entirely, so any data after a bad reuse flag is discarded.
                break;
            }

            final Point2D[] points = new Point2D[4];

            final Color[] colors = new Color[2];

            final float[] color = new float[componentCount];

            switch (flag) {

                case 0:
                    // Flag 0 is a fully new patch: 12 points, then 4 colours with componentCount
                    // values each.
                    for (int i = 0; i < 12; i++) {
                        final Point2D point = readPoint();
                        this.points.add(point);
                    }

                    for (int i = 0; i < 4; i++) {
                        for (int ii = 0; ii < componentCount; ii++) {
                            color[ii] = reader.readFraction(colorBits);
                        }

                        final Color col = readColor(color);
                        this.colors.add(col);
                    }

                    break;

                case 1:
                    // Offsets count back from the current list ends. With 12 points stored, size-9
                    // to size-6 are indices 3 to 6, the previous patch's shared edge, and size-3
                    // and size-2 are its colours 1 and 2.
                    addPatch(colors, points, color, 9, 8, 7, 6, 3, 2);
                    break;

                case 2:
                    // Reuses the previous patch's points 6 to 9 and its colours 2 and 3.
                    addPatch(colors, points, color, 6, 5, 4, 3, 2, 1);
                    break;

                case 3:
                    // Reuses the previous patch's points 9, 10, 11 and 0, and its colours 3 and 0.
                    addPatch(colors, points, color, 3, 2, 1, 12, 1, 4);
                    break;
            }
        }
    }

    private void addPatch(final Color[] colors, final Point2D[] points, final float[] color, final int p0, final int p1, final int p2, final int p3, final int c0, final int c1) {
        // Offsets are resolved before anything is appended, so they always refer to the previous
        // patch's last 12 points and 4 colours.
        points[0] = this.points.get(this.points.size() - p0);
        points[1] = this.points.get(this.points.size() - p1);
        points[2] = this.points.get(this.points.size() - p2);
        points[3] = this.points.get(this.points.size() - p3);
        // The 4 reused points plus 8 read points and the 2 reused plus 2 read colours keep each
        // patch at exactly 12 points and 4 colours.
        this.points.addAll(Arrays.asList(points).subList(0, 4));

        for (int i = 0; i < 8; i++) {
            final Point2D point = readPoint();
            this.points.add(point);
        }

        colors[0] = this.colors.get(this.colors.size() - c0);
        colors[1] = this.colors.get(this.colors.size() - c1);
        this.colors.addAll(Arrays.asList(colors));

        for (int i = 0; i < 2; i++) {
            for (int ii = 0; ii < componentCount; ii++) {
                color[ii] = reader.readFraction(colorBits);
            }

            final Color col = readColor(color);
            this.colors.add(col);
        }
    }

    /**
     * Applies the decode ranges to the points and groups points and colors into patches
     */
    private void buildPatches() {

        // Without a usable decode array the points are left unscaled.
        if (decode != null && decode.length >= 4) {
            final float xmin = decode[0], xmax = decode[1];
            final float ymin = decode[2], ymax = decode[3];

            final float xMaxMin = xmax - xmin;
            final float yMaxMin = ymax - ymin;

            final List<Point2D> local = new ArrayList<>();

            for (Point2D pp : points) {
                final float x = (float) pp.getX();
                final float y = (float) pp.getY();

                // Maps each coordinate into the decode range. For example, with xmin 0 and xmax
                // 100, an x of 0.25 becomes 25.
                pp = new Point2D.Float(x * xMaxMin + xmin, y * yMaxMin + ymin);

                local.add(pp);
            }

            points.clear();
            points.addAll(local);
        }

        //convert points
        final Point2D[] flatPoints = new Point2D[points.size()];
        for (int p = 0; p < flatPoints.length; p++) {
            flatPoints[p] = points.get(p);
        }

        // Integer division: points past the last full group of 12 are not used.
        final int patchCount = points.size() / 12;

        // Passed to each CoonsPatch. Meshes of more than 10 patches get 10, smaller ones get 16.
        final int sides = patchCount > 10 ? 10 : 16; // higher quality fill on less patches

        int pStart = 0;
        for (int i = 0; i < patchCount; i++) {
            final Point2D[] pts = new Point2D[12];
            // i << 2 is 4i, so patch 2 takes colours 8 to 11.
            final Color[] cols = new Color[]{colors.get(i << 2), colors.get((i << 2) + 1), colors.get((i << 2) + 2), colors.get((i << 2) + 3)};
            System.arraycopy(flatPoints, pStart, pts, 0, 12);

            final CoonsPatch patch = new CoonsPatch(pts, cols, sides);
            patches.add(patch);

            pStart += 12;
        }
    }

    /**
     * Reads and returns an appropriate Point 2D Object
     * @return a point object
     */
    private Point2D readPoint() {
        float x = 0, y = 0;
        // Reads x first and then y, each coordBits wide.
        for (int j = 0; j < 2; j++) {
            switch (j) {
                case 0:
                    x = reader.readFraction(coordBits);
                    break;

                default:
                    y = reader.readFraction(coordBits);
                    break;
            }
        }

        return new Point2D.Float(x, y);
    }

    @Override
    public final void dispose() {
        // The reader is only needed while the constructor parses the stream.
        reader = null;
    }

    @Override
    public final java.awt.image.ColorModel getColorModel() {
        // Matches the TYPE_INT_ARGB rasters built in getRaster.
        return ColorModel.getRGBdefault();
    }

    @Override
    public final Raster getRaster(final int x, final int y, final int w, final int h) {
        // A new ARGB buffer starts all zero; painted marks each pixel a patch has set.
        final WritableRaster raster = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB).getRaster();
        final int[] pix = ((DataBufferInt) raster.getDataBuffer()).getData();
        final boolean[] painted = new boolean[w * h];

        //set background if it exists
        if (background != null) {
            // Pixels that no patch covers keep these background samples.
            ShadingDecoder.fillArgbSamples(w, h, pix, source, background);
        }

        // The far edges, one past the last pixel row and column.
        final float x2 = x + w;
        final float y2 = y + h;

        final float[] topLeft = {x, y};
        final float[] bottomRight = {x2, y2};
        final float[] topRight = {x2, y};
        final float[] bottomLeft = {x, y2};

        //transform all corners of the area
        ArgumentParser.rotate(matrix, topLeft);
        ArgumentParser.rotate(matrix, bottomRight);
        ArgumentParser.rotate(matrix, topRight);
        ArgumentParser.rotate(matrix, bottomLeft);

        // All four corners are mapped; their min and max give the box tested against each
        // patch.
        final float minX = Math.min(Math.min(topLeft[0], bottomRight[0]), Math.min(topRight[0], bottomLeft[0]));
        final float minY = Math.min(Math.min(topLeft[1], bottomRight[1]), Math.min(topRight[1], bottomLeft[1]));

        final float maxX = Math.max(Math.max(topLeft[0], bottomRight[0]), Math.max(topRight[0], bottomLeft[0]));
        final float maxY = Math.max(Math.max(topLeft[1], bottomRight[1]), Math.max(topRight[1], bottomLeft[1]));

        final List<CoonsPatch> activePatches = new ArrayList<>();
        final Rectangle2D.Float bounds = new Rectangle2D.Float(minX, minY, maxX - minX, maxY - minY);

        for (final CoonsPatch patch : patches) {

            // The cheap box comparisons run first, so the outline test only runs for overlapping
            // boxes. The strict comparisons skip patches that merely touch the area at an edge.
            if (patch.minX < maxX && patch.minY < maxY && minX < patch.maxX && minY < patch.maxY && patch.getOutline().intersects(bounds)) {
                activePatches.add(patch);
            }
        }

        // One buffer is reused for every pixel instead of allocating a new array each time.
        final float[] pt = new float[2];

        //paint the patches in reverse order
        for (int j = 0; j < h; j++) {
            for (int ii = 0; ii < w; ii++) {
                // The pixel's top-left corner, not its centre, is mapped into shading space.
                pt[0] = (ii + x);
                pt[1] = (j + y);

                //Rotate Point
                ArgumentParser.rotate(matrix, pt);

                final float px = pt[0];
                final float py = pt[1];

                for (final CoonsPatch patch : activePatches) {

                    // Stops at the first painted pixel, so earlier entries of activePatches take
                    // precedence.
                    if (painted[j * w + ii]) {
                        break;
                    }

                    // A result of 0 leaves the pixel for the next patch in the list.
                    final int col = patch.colorAt(px, py);

                    if (col != 0) {
                        pix[j * w + ii] = col;
                        painted[j * w + ii] = true;
                    }
                }
            }
        }

        return raster;
    }

    private Color readColor(final float[] raw) {
        final float[] newValues;

        // Without functions, the decoded values go to the converter as colour components. With
        // functions, they are first passed through ShadingDecoder.evaluateFunctions.
        if (functions == null) {
            newValues = raw;
            source.setColor(newValues);
        } else {
            newValues = ShadingDecoder.evaluateFunctions(functions, raw);
            source.setColor(newValues);
        }

        // Color(int) forces alpha to 255, so every patch colour is opaque.
        return new Color(source.getColor().getRGB());
    }
}
