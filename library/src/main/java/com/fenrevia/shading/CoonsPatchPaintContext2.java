/*
 * Renders a Coons patch mesh shading as a Java2D PaintContext. The constructor reads the bit
 * widths, the Decode array and an optional matrix from the shading parameters. It decodes the
 * packed stream into a flat list of 12 control points and 4 colors per patch, maps the points
 * through Decode, builds CoonsPatch objects and reverses their order. updateTransform sets the
 * device-to-shading mapping that getRaster applies to every pixel; until it is called, that
 * mapping is the identity. getRaster fills a tile with the background, keeps the patches whose
 * bounds meet the tile and takes each pixel's color from the first of them that returns a nonzero
 * color.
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

import org.jpedal.function.ColorTransform;
import org.jpedal.color.ColorConverter;
import org.jpedal.pdf.objects.PdfObject;
import com.fenrevia.image.heic.cabac.ArgumentParser;

final class CoonsPatchPaintContext2 implements PaintContext {

    /**
     * Shared converter: toColor sets a color on it and reads the result back, and getRaster hands
     * it to the background fill.
     */
    private final ColorConverter colorSpace;
    /**
     * Null or the Decode array; with at least four entries, the first four give the x and y ranges
     * and the rest give a min/max pair per color component.
     */
    final private float[] decode;
    /**
     * Bit widths for color components, coordinates and edge flags, read from params by integer key
     * in the constructor.
     */
    final private int colorBits;
    final private int coordBits;
    final private int flagBits;
    private int nbColor;
    /**
     * Used only while the constructor reads the stream; dispose sets it to null.
     */
    private ShadingDecoder reader;
    private final float[] backgroundRGB;
    /**
     * Holds 12 entries per patch in stream order; buildPatches replaces them with their
     * Decode-mapped values and then slices them 12 at a time.
     */
    private final ArrayList<Point2D> points;
    /**
     * Holds 4 entries per patch in stream order, so patch i owns entries 4i to 4i+3.
     */
    private final ArrayList<Color> colors;
    private final ArrayList<CoonsPatch> patches;
    /**
     * Maps device coordinates to shading space; starts as the identity and is replaced by
     * updateTransform.
     */
    private float[][] transform = ArgumentParser.identity();
    /**
     * Inverse of the CTM combined with the shading matrix, fixed at construction and reused by
     * every updateTransform call.
     */
    private final float[][] inverseTransform;
    private final ColorTransform[] shadingFunctions;

    CoonsPatchPaintContext2(final ColorConverter colorSpace, final float[] background, final PdfObject params, final float[][] CTM, final ColorTransform[] shadingFunctions) {
        this.colorSpace = colorSpace;
        this.backgroundRGB = background;
        this.colorBits = params.getInt(-1344207655);
        this.flagBits = params.getInt(1500422077);
        this.coordBits = params.getInt(-335950113);
        this.decode = params.getFloatArray(859785322);
        // True when any of the three widths is below 8 bits; the flag is passed to the decoder.
        final boolean ensureByteAlignment = this.flagBits < 8 || this.colorBits < 8 || this.coordBits < 8;
        this.reader = new ShadingDecoder(params.getDecodedStream(), ensureByteAlignment);
        nbColor = colorSpace.getComponentCount();

        // the Decode array holds 4 coordinate values plus a min/max pair per color component
        if (decode != null && decode.length >= 4) {
            // For example, a Decode array of length 10 gives (10 - 4) / 2 = 3 components, which
            // overrides the converter's component count.
            nbColor = (decode.length - 4) / 2;
        }

        float[][] m2;
        // A null CTM is treated as the identity.
        if (CTM != null) {
            m2 = CTM;
        } else {
            m2 = ArgumentParser.identity();
        }

        // combine the CTM with the shading's own matrix, then invert it
        float[][] m1 = ArgumentParser.identity();
        float[] mArray;

        // The six matrix entries become a 3x3 affine matrix with the translation in the bottom
        // row.
        if ((mArray = params.getFloatArray(1145198201)) != null) {
            m1 = new float[][]{
                {mArray[0], mArray[1], 0f},
                {mArray[2], mArray[3], 0f},
                {mArray[4], mArray[5], 1f}
            };
        }

        // The operand order matters because matrix products do not commute; the product is
        // inverted in the next step.
        m2 = ArgumentParser.multiply(m2, m1);

        inverseTransform = ArgumentParser.invert(m2);
        this.shadingFunctions = shadingFunctions;

        points = new ArrayList<>();
        colors = new ArrayList<>();
        patches = new ArrayList<>();

        // Reading must come before building, since buildPatches consumes the points and colors
        // lists. Reversing afterwards makes getRaster test the last patch of the stream first, so
        // later patches win where patches overlap.
        readPatches();
        buildPatches();
        Collections.reverse(patches);
    }

    /**
     * Reads one patch per pass until the bit position reaches the end of the stream.
     */
    private void readPatches() {
        while (this.reader.getBitPosition() < this.reader.getBitLength()) {
            // flag 0 starts a new patch, flags 1-3 reuse an edge of the previous patch
            final int edgeFlag = this.reader.readBits(flagBits);
            // Flags 1 to 3 copy data from the previous patch, so without at least one full patch
            // (12 points, 4 colors) reading stops instead of indexing below zero.
            if (edgeFlag != 0 && (this.points.size() < 12 || this.colors.size() < 4)) {
                break;
            }
            Point2D[] newPoints;
            Color[] newColors;
            float[] col;
            // Any flag value other than 0 to 3 adds nothing, and the loop reads the next flag.
            switch (edgeFlag) {
                case 0:
                    // One buffer serves all four colors because toColor returns a new Color for
                    // each.
                    col = new float[nbColor];
                    for (int i = 0; i < 12; i++) {
                        this.points.add(this.readPoint());
                    }
                    for (int i = 0; i < 4; i++) {
                        // The last four points of each patch record are read only to advance the
                        // stream and are not kept.
                        this.readPoint(); //ignore
                    }
                    for (int i = 0; i < 4; i++) {
                        //get next  colors
                        for (int c = 0; c < nbColor; c++) {
                            col[c] = this.reader.readFraction(colorBits);
                        }
                        this.colors.add(toColor(col));
                    }
                    break;
                case 1:
                    newPoints = new Point2D[4];
                    newColors = new Color[2];
                    col = new float[nbColor];
                    // The previous patch holds points size-12 to size-1, so offsets -9 to -6 are
                    // its points 3 to 6, which become points 0 to 3 of the new patch.
                    newPoints[0] = this.points.get(this.points.size() - 9);
                    newPoints[1] = this.points.get(this.points.size() - 8);
                    newPoints[2] = this.points.get(this.points.size() - 7);
                    newPoints[3] = this.points.get(this.points.size() - 6);
                    // All four points are gathered before addAll, so every offset counts back from
                    // the end of the previous patch.
                    this.points.addAll(Arrays.asList(newPoints).subList(0, 4));
                    // Eight points read from the stream complete the twelve.
                    for (int i = 0; i < 8; i++) {
                        this.points.add(this.readPoint());
                    }
                    for (int i = 0; i < 4; i++) {
                        this.readPoint(); //ignore
                    }
                    // Colors -3 and -2 are the previous patch's colors 1 and 2.
                    newColors[0] = this.colors.get(this.colors.size() - 3);
                    newColors[1] = this.colors.get(this.colors.size() - 2);
                    this.colors.addAll(Arrays.asList(newColors));
                    for (int c = 0; c < 2; c++) {
                        //get next color
                        for (int ci = 0; ci < nbColor; ci++) {
                            col[ci] = this.reader.readFraction(colorBits);
                        }
                        this.colors.add(toColor(col));
                    }
                    break;
                case 2:
                    newPoints = new Point2D[4];
                    newColors = new Color[2];
                    col = new float[nbColor];
                    // Offsets -6 to -3 take the previous patch's points 6 to 9.
                    newPoints[0] = this.points.get(this.points.size() - 6);
                    newPoints[1] = this.points.get(this.points.size() - 5);
                    newPoints[2] = this.points.get(this.points.size() - 4);
                    newPoints[3] = this.points.get(this.points.size() - 3);
                    this.points.addAll(Arrays.asList(newPoints).subList(0, 4));
                    for (int i = 0; i < 8; i++) {
                        this.points.add(this.readPoint());
                    }
                    for (int i = 0; i < 4; i++) {
                        this.readPoint(); //ignore
                    }
                    // Colors -2 and -1 are the previous patch's colors 2 and 3.
                    newColors[0] = this.colors.get(this.colors.size() - 2);
                    newColors[1] = this.colors.get(this.colors.size() - 1);
                    this.colors.addAll(Arrays.asList(newColors));
                    for (int c = 0; c < 2; c++) {
                        //get next color
                        for (int ci = 0; ci < nbColor; ci++) {
                            col[ci] = this.reader.readFraction(colorBits);
                        }
                        this.colors.add(toColor(col));
                    }
                    break;
                case 3:
                    newPoints = new Point2D[4];
                    newColors = new Color[2];
                    col = new float[nbColor];
                    // Offsets -3 to -1 take the previous patch's points 9 to 11, and -12 wraps
                    // back to its point 0.
                    newPoints[0] = this.points.get(this.points.size() - 3);
                    newPoints[1] = this.points.get(this.points.size() - 2);
                    newPoints[2] = this.points.get(this.points.size() - 1);
                    newPoints[3] = this.points.get(this.points.size() - 12);
                    this.points.addAll(Arrays.asList(newPoints).subList(0, 4));
                    for (int i = 0; i < 8; i++) {
                        this.points.add(this.readPoint());
                    }
                    for (int i = 0; i < 4; i++) {
                        this.readPoint(); //ignore
                    }
                    // Colors -1 and -4 are the previous patch's colors 3 and 0.
                    newColors[0] = this.colors.get(this.colors.size() - 1);
                    newColors[1] = this.colors.get(this.colors.size() - 4);
                    this.colors.addAll(Arrays.asList(newColors));
                    for (int c = 0; c < 2; c++) {
                        //get next color
                        for (int ci = 0; ci < nbColor; ci++) {
                            col[ci] = this.reader.readFraction(colorBits);
                        }
                        this.colors.add(toColor(col));
                    }
                    break;
            }
        }
    }

    /**
     * When pageTransform is given, its inverse is concatenated with transform first; the result is
     * inverted and combined with inverseTransform, so that getRaster can map device pixels back
     * into shading space. A null pageTransform uses transform alone.
     */
    final void updateTransform(final float[][] transform, final float[][] pageTransform) {
        float[][] m1 = transform;
        if (pageTransform != null) {
            float[][] m2 = pageTransform;
            m2 = ArgumentParser.invert(m2);
            m1 = ArgumentParser.concatenate(m2, m1);
        }
        final float[][] inverseGraphicsTransform = ArgumentParser.invert(m1);
        this.transform = ArgumentParser.concatenate(inverseGraphicsTransform, this.inverseTransform);
    }

    private void buildPatches() {
        // Maps each raw point linearly into the Decode ranges, e.g. with xmin 0 and xmax 612 a raw
        // x of 0.5 becomes 306.
        if (decode != null && decode.length >= 4) {
            final float xmin = decode[0];
            final float xmax = decode[1];
            final float ymin = decode[2];
            final float ymax = decode[3];
            final float dx = xmax - xmin;
            final float dy = ymax - ymin;
            final ArrayList<Point2D> decodedPts = new ArrayList<>();
            for (final Point2D p : this.points) {
                final float x = (float) p.getX();
                final float y = (float) p.getY();
                decodedPts.add(new Point2D.Float(dx * x + xmin, dy * y + ymin));
            }
            this.points.clear();
            this.points.addAll(decodedPts);
        }

        final Point2D[] pts = new Point2D[this.points.size()];
        for (int i = 0; i < pts.length; i++) {
            pts[i] = this.points.get(i);
        }
        int ptr = 0;
        // Integer division by 12 drops any incomplete trailing group of points.
        final int nbPatch = points.size() / 12;
        // More than 10 patches lowers the subsample count from 16 to 10.
        final int maxSubsamples = nbPatch > 10 ? 10 : 16;
        for (int i = 0; i < nbPatch; i++) {
            final Point2D[] pointBuff = new Point2D[12];
            final Color[] colorBuff = new Color[4];
            // Patch i takes colors 4i to 4i+3 (patch 2 uses colors 8 to 11) and points 12i to
            // 12i+11 through ptr.
            colorBuff[0] = colors.get(i << 2);
            colorBuff[1] = colors.get((i << 2) + 1);
            colorBuff[2] = colors.get((i << 2) + 2);
            colorBuff[3] = colors.get((i << 2) + 3);
            System.arraycopy(pts, ptr, pointBuff, 0, 12);
            final CoonsPatch p = new CoonsPatch(pointBuff, colorBuff, maxSubsamples);
            patches.add(p);
            ptr += 12;
        }
    }

    /**
     * read the next point and update the pointer in reader
     */
    private Point2D readPoint() {
        // x is read before y, both with coordBits, which follows the order of the values in the
        // stream.
        float x = 0;
        float y = 0;
        for (int i = 0; i < 2; i++) {
            switch (i) {
                case 0:
                    x = this.reader.readFraction(coordBits);
                    break;
                case 1:
                    y = this.reader.readFraction(coordBits);
                    break;
            }
        }
        return new Point2D.Float(x, y);
    }

    @Override
    public final void dispose() {
        // Only the decoder is dropped; the patches built in the constructor remain, so getRaster
        // still works after this call.
        this.reader = null;
    }

    @Override
    public final ColorModel getColorModel() {
        return ColorModel.getRGBdefault();
    }

    @Override
    public final Raster getRaster(final int x, final int y, final int w, final int h) {

        // Each call allocates a new w by h ARGB tile; pixels is its backing array in row-major
        // order, so pixel (j2, i2) sits at i2 * w + j2.
        final WritableRaster raster = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB).getRaster();
        final int[] pixels = ((DataBufferInt) raster.getDataBuffer()).getData();

        //use background color to fill the holes
        if (this.backgroundRGB != null) {
            // Without a background, the pixels keep the zero (transparent) value of a new image.
            ShadingDecoder.fillArgbSamples(w, h, pixels, colorSpace, backgroundRGB);
        }

        //detection of the zone to calculate and visible patches for optimization
        final float[] pt2 = {x + w, y + h};
        final float[] pt1 = {x, y};
        final float[] pt3 = {x + w, y};
        final float[] pt4 = {x, y + h};

        // All four tile corners are mapped, because under rotation or skew any corner can become
        // the extreme, and the bounding box of the mapped corners is taken below.
        ArgumentParser.transform(transform, pt1);
        ArgumentParser.transform(transform, pt2);
        ArgumentParser.transform(transform, pt3);
        ArgumentParser.transform(transform, pt4);

        final float minx = Math.min(Math.min(pt1[0], pt2[0]), Math.min(pt3[0], pt4[0]));
        final float miny = Math.min(Math.min(pt1[1], pt2[1]), Math.min(pt3[1], pt4[1]));
        final float maxx = Math.max(Math.max(pt1[0], pt2[0]), Math.max(pt3[0], pt4[0]));
        final float maxy = Math.max(Math.max(pt1[1], pt2[1]), Math.max(pt3[1], pt4[1]));

        final List<CoonsPatch> activePatches = new ArrayList<>();
        final Rectangle2D rect2 = new Rectangle2D.Float(minx, miny, maxx - minx, maxy - miny);
        for (final CoonsPatch p : this.patches) {
            //preCheck
            if (!(p.minX < maxx && p.minY < maxy && minx < p.maxX && miny < p.maxY)) { // skip if the bounds of the patch miss the zone
                continue;
            }
            if (p.getOutline().intersects(rect2)) { // if intersect rectangle
                activePatches.add(p);
            }
        }

        final float[] xytemp = new float[2];

        //iteration and calculation of each pixel
        for (int i2 = 0; i2 < h; i2++) {
            for (int j2 = 0; j2 < w; j2++) {
                xytemp[0] = x + j2;
                xytemp[1] = y + i2;
                // Each pixel is mapped into shading space with the same transform used for the
                // corners.
                ArgumentParser.transform(transform, xytemp);
                final float xpixel = xytemp[0];
                final float ypixel = xytemp[1];

                //get the color
                for (CoonsPatch activePatche : activePatches) {
                    int c;
                    // A return of 0 counts as no color: the pixel moves on to the next patch and
                    // otherwise keeps its background; the first nonzero color wins.
                    if ((c = activePatche.colorAt(xpixel, ypixel)) != 0) {
                        pixels[i2 * w + j2] = c;
                        break;
                    }
                }
            }
        }
        return raster;
    }

    /**
     * With no shading functions the components go straight to the converter; otherwise the
     * functions first turn them into color-space components. The result is read back from the
     * shared converter, so each call overwrites its current color.
     */
    private Color toColor(final float[] c) {
        float[] rgb;
        if (this.shadingFunctions == null) {
            rgb = c;
            colorSpace.setColor(rgb);
        } else {
            rgb = ShadingDecoder.evaluateFunctions(shadingFunctions, c);
            colorSpace.setColor(rgb);
        }

        //generate the color
        return new Color(colorSpace.getColor().getRGB());
    }
}
