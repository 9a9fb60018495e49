/*
 * Turns one Java2D shape into the text of an SVG path element while keeping that text short. The
 * constructor captures fill opacity, winding rule and blend mode, then starts the inherited
 * writeShape. The overridden moveTo, lineTo, curveTo and closePath append commands to the
 * inherited segments list, each time picking whichever of the absolute or relative form is
 * shorter. lastX and lastY hold the current point in scaled integer units. emit records the style
 * key, matches lets a caller decide whether a further shape may be merged into this instance, and
 * toSvgElement joins the segments into attribute text.
 */
package org.jpedal.render.output;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import org.jpedal.color.PdfColor;
import org.jpedal.graphics.GraphicsState;

/**
 * Render SVG path into region object so we can reuse
 */
public final class PathRenderer extends PathWriter {

    /**
     * Holds the graphics state's blend mode, not a colour. matches compares it, and getFillColor
     * maps it to a name.
     */
    private final int fillColor;

    /**
     * Compared in matches, so shapes with different rules are never merged. The even-odd rule adds
     * a fill-rule attribute in toSvgElement.
     */
    private final int windingRule;

    /**
     * Current point after the last command, used as the origin of every relative command.
     * emitEmpty and closePath reset it.
     */
    private int lastX;
    private int lastY;
    /**
     * Point of the latest moveTo, restored by closePath because Z returns the pen there.
     */
    private int startX;
    private int startY;
    /**
     * Set once a line or curve has been written. isFillable reports it.
     */
    private boolean dirty;
    /**
     * Signed length of the previous h or v segment, so that the next segment in the same direction
     * can be folded into it.
     */
    private int lastDelta;
    private String name;
    private boolean hasName;

    private final float fillOpacity;
    /**
     * Null until emit runs. While it is null, matches skips the style comparison.
     */
    private SvgStyle styleKey;

    /**
     * One of the SegmentType values, or 0 after a close or reset. It drives merging of axis
     * segments, collapsing of repeated moves, and removal of a trailing move.
     */
    private int lastSegmentType;

    static final class SegmentType {
        public static final int vertical = 1;
        public static final int horizontal = 2;
        public static final int move = 3;
        public static final int line = 4;
        public static final int curve = 5;
    }

    private final SvgClassRegistry classes;

    /**
     * fillOpacity must be assigned before writeShape because lineTo reads it during the walk.
     */
    public PathRenderer(final int pageType, final float scale, final Shape shape, final GraphicsState gs, final Rectangle2D pageSize, final int maxWidth, final int maxHeight, final SvgClassRegistry classes, int rotation) {
        super(pageType, scale, pageSize, maxWidth, maxHeight, rotation);

        fillOpacity = gs.getFillOpacity();

        windingRule = shape.getPathIterator(null).getWindingRule();

        fillColor = gs.getBlendMode();

        this.classes = classes;

        writeShape(shape, gs);
    }

    public final void setName(final String name, final boolean hasName) {
        this.name = name;
        this.hasName = hasName;

    }

    /**
     * Gives null when the name was set with hasName false, even if a name string is stored.
     */
    public final String getName() {
        if (hasName) {
            return name;
        } else {
            return null;
        }

    }

    /**
     * The number 1111314299 is compared against the blend mode and yields null. Any other value is
     * turned into a name by SvgValues.
     */
    public final String getFillColor() {

        if (fillColor == 1111314299) {
            return null;
        } else {
            return SvgValues.blendModeName(fillColor);
        }
    }

    /**
     * When this path is named, or ignoreName is true, both names must be non-null and equal.
     * Shapes must also agree on winding rule and blend mode. Fill types 2 and 3 are refused. The
     * style is compared only once emit has set styleKey.
     */
    public final boolean matches(final Shape shape, final GraphicsState gs, final String name, final boolean ignoreName) {

        //if named, names must match
        if (hasName || ignoreName) {
            if (name == null || this.name == null) {
                return false;
            } else if (!name.equals(this.name)) {
                return false;
            }
        }

        //check winding rule and fillColor match
        if (windingRule != shape.getPathIterator(null).getWindingRule() ||
                fillColor != gs.getBlendMode()) {
            return false;
        }

        //filled shapes are not merged
        final int type = gs.getFillType();
        if (type == 2 || type == 3) {
            return false;
        }

        //check style for match
        if (styleKey != null && !styleKey.equals(buildStyle(gs, scale))) {
            return false;
        }

        return true;
    }

    /**
     * Clears the segments and current point but leaves startX, startY, dirty and lastDelta as they
     * were.
     */
    @Override
    protected final void emitEmpty() {
        segments.clear();
        lastX = 0;
        lastY = 0;
        lastSegmentType = 0;
    }

    /**
     * Each x,y pair is taken relative to the same current point, as SVG relative commands expect.
     * For example, with current point (10,20), {15,20,30,25} becomes {5,0,20,5}.
     */
    private int[] toRelative(final int[] path) {
        final int[] relative = new int[path.length];
        for (int i = 0; i < path.length; i += 2) {
            relative[i] = path[i] - lastX;
            relative[i + 1] = path[i + 1] - lastY;
        }
        return relative;
    }

    @Override
    protected final void lineTo(final double[] values) {

        final int[] path = toScaledInts(values, 2);
        final int[] relative = toRelative(path);

        // Because && binds tighter than ||, a line is written when the target differs from the
        // current point, or when it follows a move and the fill is fully opaque. Only the second
        // case writes a zero-length segment.
        if (lastSegmentType == SegmentType.move && fillOpacity >= 1f ||
                lastX != path[0] || lastY != path[1]) {

            // always try using simple axis aligned segments.
            if (relative[0] == 0) { // vertical segment.
                int y = path[1];
                int dy = relative[1];
                // A zero delta counts as positive here. With v5 already written and a further dy
                // of 3, the v5 is removed and dy becomes 8.
                if (lastSegmentType == SegmentType.vertical &&
                        (lastDelta < 0) == (dy < 0)) { // same direction
                    segments.remove(segments.size() - 1);
                    dy += lastDelta; // merge with previous segment
                }

                // After a merge the absolute form is still right, because y is the final endpoint.
                // For y 1234 and dy -6, "-6" is shorter, so "v-6" is written.
                final String v0 = formatNumber(y);
                final String delta = formatNumber(dy);
                if (delta.length() < v0.length()) {
                    segments.add("v" + delta);  // delta is shorter
                } else {
                    segments.add("V" + v0);  // absolute vertical command
                }
                lastSegmentType = SegmentType.vertical;
                lastDelta = dy;
            } else if (relative[1] == 0) { // horizontal segment.
                // Mirrors the vertical case, with x and the h or H commands.
                final int x = path[0];
                int dx = relative[0];
                if (lastSegmentType == SegmentType.horizontal &&
                        (lastDelta < 0) == (dx < 0)) { // same direction
                    segments.remove(segments.size() - 1);
                    dx += lastDelta; // merge with previous segment
                }
                final String h0 = formatNumber(x);
                final String delta = formatNumber(dx);
                if (delta.length() < h0.length()) {
                    segments.add("h" + delta); // delta is shorter
                } else {
                    segments.add("H" + h0);// absolute horizontal command
                }
                lastSegmentType = SegmentType.horizontal;
                lastDelta = dx;
            } else {
                // For a general line, the shorter text of the absolute and relative coordinates is
                // chosen. Ties go to the absolute L form.
                final String absPath = toPathString(path);
                final String relPath = toPathString(relative);

                if (relPath.length() < absPath.length()) {
                    segments.add("l" + relPath); // relative is shorter
                } else {
                    segments.add("L" + absPath); // Explicit command
                }
                lastSegmentType = SegmentType.line;
            }

            lastX = path[0];
            lastY = path[1];

            dirty = true;
        }
    }

    @Override
    protected final void curveTo(final double[] values) {

        final int[] path = toScaledInts(values, 6);
        final int[] relative = toRelative(path);

        // zero length is pointless
        if (relative[0] == 0 && relative[1] == 0 && relative[2] == 0 && relative[3] == 0) {
            if (relative[4] != 0 || relative[5] != 0) {
                lineTo(new double[]{values[4], values[5]});
            }
            return;
        }

        //if the cubic is exactly a quadratic use quadratic optionally
        final int qx = 3 * path[0] - lastX;
        final int qy = 3 * path[1] - lastY;
        // The evenness test keeps Q on integer coordinates after halving.
        if (qx == 3 * path[2] - path[4] && qy == 3 * path[3] - path[5] && qx % 2 == 0 && qy % 2 == 0) {
            final int[] quad = {qx / 2, qy / 2, path[4], path[5]};
            final int[] relQuad = toRelative(quad);

            final String absPath = toPathString(quad);
            final String relPath = toPathString(relQuad);

            if (relPath.length() < absPath.length()) {
                segments.add("q" + relPath);
            } else {
                segments.add("Q" + absPath);
            }
        } else {
            final String absPath = toPathString(path);
            final String relPath = toPathString(relative);

            if (relPath.length() < absPath.length()) {
                segments.add("c" + relPath);
            } else {
                segments.add("C" + absPath);
            }
        }
        // The curve's endpoint becomes the current point.
        lastX = path[4];
        lastY = path[5];

        dirty = true;

        lastSegmentType = SegmentType.curve;
    }

    @Override
    protected final void moveTo(final double[] values) {

        final int[] path = toScaledInts(values, 2);
        final int[] relative = toRelative(path);
        final String absPath = toPathString(path);
        final String relPath = toPathString(relative);

        boolean repeatedMove = false;
        // Consecutive moves collapse into the last one. It is then written as an absolute M,
        // because lastX and lastY belong to the dropped move, which no longer appears in the
        // output.
        if (lastSegmentType == SegmentType.move) {
            segments.remove(segments.size() - 1);
            repeatedMove = true;
        }

        if (!repeatedMove && relPath.length() < absPath.length()) {
            segments.add("m" + relPath);
        } else {
            segments.add("M" + absPath);
        }

        // Saved so that closePath can bring the current point back after writing Z.
        startX = lastX = path[0];
        startY = lastY = path[1];

        lastSegmentType = SegmentType.move;
    }

    @Override
    protected final void closePath() {

        // A close straight after a move draws nothing, so no Z is written. Resetting the type
        // stops a following h or v from merging across the Z.
        if (lastSegmentType != SegmentType.move) {
            segments.add("Z");
            lastX = startX;
            lastY = startY;
            lastSegmentType = 0;
        }
    }

    @Override
    protected final void emit(final GraphicsState gs) {
        // No style key is built for page types 110 and 21610, which are the same types that
        // toSvgElement writes without a class attribute.
        if (pageType != 110 && pageType != 21610) {
            styleKey = buildStyle(gs, scale);
        }
    }

    /**
     * Fill types 2 and 3 get a fill colour and alpha. Others get "none". Types 1 and 3 get every
     * stroke field. For other types the stroke fields stay null, and buildCss then writes no
     * stroke rules.
     */
    private static SvgStyle buildStyle(final GraphicsState gs, final float scale) {

        String fill = null, fillOpacity = null;
        String stroke = null, dash = null, linecap = null, linejoin = null, strokeWidth = null, strokeOpacity = null, miter = null;
        String blend = null;

        final int type = gs.getFillType();

        if (type == 2 || type == 3) {
            fill = computeUnitScale(gs.nonstrokeColorSpace.getColor().getRGB());
            fillOpacity = formatFloat(gs.getAlpha(2));
        } else {
            fill = "none";
        }

        //stroke
        if ((type == 1 || type == 3)) {

            final BasicStroke shape = (BasicStroke) gs.getStroke();
            dash = toDashArray(shape.getDashArray(), scale);

            strokeWidth = formatStrokeWidth(gs, scale);

            miter = formatFloat(shape.getMiterLimit());
            linecap = capName(shape);
            linejoin = joinName(shape);

            stroke = computeUnitScale(gs.strokeColorSpace.getColor().getRGB());
            strokeOpacity = formatFloat(gs.getAlpha(1));
        }

        //blend
        final int blendMode = gs.getBlendMode();
        if (blendMode != 1111314299) {
            blend = SvgValues.blendModeName(blendMode);
        }

        return new SvgStyle(fill, fillOpacity,
                stroke, dash,
                linecap, linejoin, miter,
                strokeOpacity, strokeWidth, blend);
    }

    private static String toDashArray(final float[] dashArray, final float scale) {
        if (dashArray == null) {
            return null;
        } else {
            final StringBuilder values = new StringBuilder();
            for (final float a : dashArray) {
                // Adding 0.99 before truncating rounds positive fractions up while whole values
                // stay. At scale 1, 2.5 becomes 3 and 2.0 stays 2.
                final int scaledInt = (int) (a * scale + 0.99);
                values.append(scaledInt).append(',');
            }
            // Drops the trailing comma left by the loop.
            return values.substring(0, values.length() - 1);
        }
    }

    private static String formatStrokeWidth(final GraphicsState gs, final float scale) {
        float w = gs.getLineWidth();
        // Very thin lines are raised to 0.1 before scaling, so width 0 at scale 2 gives 0.2.
        if (w < 0.1f) {
            w = 0.1f;
        }
        w = w * scale;
        return SvgValues.formatLength(w);
    }

    private static String formatFloat(final float value) {
        // Strips ".0" so that 1.0 becomes "1" and 10.0 becomes "10". buildCss compares against
        // those exact strings to omit defaults.
        String valAsString = String.valueOf(value);
        if (valAsString.endsWith(".0")) {
            valAsString = valAsString.substring(0, valAsString.length() - 2);
        }
        return valAsString;
    }

    @Override
    public final boolean isFillable() {
        return dirty;
    }

    private static String computeUnitScale(final int intValue) {
        // Masks off the alpha byte and writes six uppercase hex digits, so 0xFF3366CC becomes
        // "#3366CC".
        return String.format("#%06X", (0xFFFFFF & intValue));
    }

    public final String toSvgElement() {

        // A trailing move draws nothing, so it is removed. This changes the segment list, which
        // stays shortened afterwards.
        if (lastSegmentType == SegmentType.move) {
            segments.remove(segments.size() - 1);
            lastSegmentType = 0;
        }

        final int segCount = segments.size();

        // Initial capacity assumes about 15 characters per segment.
        final StringBuilder svg = new StringBuilder(segCount * 15);

        if (windingRule == PathIterator.WIND_EVEN_ODD) {
            svg.append("fill-rule=\"evenodd\" ");
        }
        svg.append("d=\"");

        for (final String segment : segments) {
            svg.append(segment);
        }
        svg.append('"');

        if (pageType == 110) {

            svg.append("/>");

        } else if (pageType != 21610) {

            // The registry gives back an existing class name for an equal style, or creates one on
            // first use. The inherited mode is what it receives.
            svg.append(" class=\"").append(classes.classFor(styleKey, mode)).append("\"/>");

        }
        return svg.toString();
    }

    /**
     * Builds inline presentation attributes straight from the graphics state, without a registry.
     * Miter limit is written only when it is not 10, and each opacity only when it is not 1.
     */
    public static String styleAttributes(final GraphicsState gs, final float scale) {

        final StringBuilder inline = new StringBuilder();

        final int fillType = gs.getFillType();
        if (fillType == 2 || fillType == 3) {
            final PdfColor fillColor = gs.nonstrokeColorSpace.getColor();
            inline.append("fill=\"").append(computeUnitScale(fillColor.getRGB())).append("\" ");
            final float fa = gs.getAlpha(2);
            if (fa != 1f) {
                inline.append("fill-opacity=\"").append(SvgValues.formatDecimal(fa)).append("\" ");
            }
        } else {
            inline.append("fill=\"none\" ");
        }

        //stroke
        if (fillType == 1 || fillType == 3) {

            final BasicStroke strokeShape = (BasicStroke) gs.getStroke();

            // Uses the stroke object's own width, not gs.getLineWidth, and applies no minimum.
            final double w = strokeShape.getLineWidth() * scale;
            if (w < 0.1) {
                final PdfColor strokeColor = gs.strokeColorSpace.getColor();
                // Below 0.1, a stroke whose RGB equals -16777216 gets width "1". Any other colour
                // keeps the small scaled value.
                if (strokeColor.getRGB() == -16777216) {
                    inline.append("stroke-width=\"1").append("\" ");
                } else {
                    inline.append("stroke-width=\"").append(w).append("\" ");
                }
            } else {
                inline.append("stroke-width=\"").append(w).append("\" ");
            }

            final float ms = strokeShape.getMiterLimit();
            if (ms != 10) {
                inline.append("stroke-miterlimit=\"").append((double) ms).append("\" ");
            }

            final PdfColor strokeColor = gs.strokeColorSpace.getColor();
            final String hexCol = computeUnitScale(strokeColor.getRGB());
            inline.append("stroke=\"").append(hexCol).append("\" ");

            final float sa = gs.getAlpha(1);
            if (sa != 1f) {
                inline.append("stroke-opacity=\"").append(sa).append("\" ");
            }
        }
        return inline.toString();
    }
}
