/*
 * Turns a Java2D Shape into path output for subclasses. writeShape walks the shape's segments and
 * calls the move, line, cubic and close hooks. It then calls emit with the graphics state if the
 * subclass reports the path fillable, or emitEmpty otherwise. Subclasses collect results in
 * segments. They use toScaledInts to map PDF coordinates to output space (crop-box offset, y flip,
 * page rotation, scale) as fixed-point ints, and toPathString and formatNumber to print them as
 * compact decimals. Page type 0x546A skips the crop-box offset, the y flip and the rotation.
 */
package org.jpedal.render.output;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.jpedal.graphics.GraphicsState;

abstract class PathWriter {

    final List<String> segments;
    private final int rotation;
    private final double originX, originY, width, height;
    final float scale;
    final int mode;
    final int pageType;
    /**
     * Fixed-point factor of 10 to the power exp. Coordinates are stored multiplied by it and
     * divided back out when formatted.
     */
    private final int unitScale;

    PathWriter(final int pageType, final float scale, final Rectangle2D cropBox, final int rotation, final int mode, final int exp) {
        this.pageType = pageType;
        this.scale = scale;
        // Page type 0x546A always uses rotation 0, whatever rotation is passed in.
        this.rotation = pageType == 0x546A ? 0 : rotation;
        this.mode = mode;
        this.unitScale = computeUnitScale(exp);

        originX = cropBox.getX();
        originY = cropBox.getY();

        width = cropBox.getWidth();
        height = cropBox.getHeight();

        segments = new ArrayList<>();
    }

    /**
     * exp 0 gives 1, exp 2 gives 100 and exp 3 gives 1000. Exp 1 or any negative exp gives 10,
     * because the loop never runs.
     */
    private static int computeUnitScale(final int exp) {
        if (exp == 0) {
            return 1;
        } else {
            int unitScale = 10;
            for (int i = exp; i > 1; i--) {
                unitScale *= 10;
            }
            return unitScale;
        }
    }

    public void writeShape(final Shape s, final GraphicsState currentGraphicsState) {
        final PathIterator path = s.getPathIterator(null);

        double[] coords;
        int segment;
        while (!path.isDone()) {
            // A fresh array for each segment means a hook that keeps the array is not overwritten
            // by the next segment.
            coords = new double[6];
            segment = path.currentSegment(coords);
            switch (segment) {
                case PathIterator.SEG_MOVETO:
                    moveTo(coords);
                    break;
                case PathIterator.SEG_LINETO:
                    lineTo(coords);
                    break;
                case PathIterator.SEG_CUBICTO:
                    curveTo(coords);
                    break;
                case PathIterator.SEG_CLOSE:
                    closePath();
                    break;
            }
            path.next();
        }

        if (!isFillable()) {
            emitEmpty();
        } else {
            emit(currentGraphicsState);
        }
    }

    protected abstract void emitEmpty();

    protected abstract boolean isFillable();

    protected abstract void moveTo(final double[] coords);

    protected abstract void lineTo(final double[] coords);

    protected abstract void closePath();

    protected abstract void curveTo(final double[] coords);

    protected abstract void emit(GraphicsState gs);

    static String capName(final BasicStroke bs) {
        switch (bs.getEndCap()) {
            case BasicStroke.CAP_ROUND:
                return "round";
            case BasicStroke.CAP_SQUARE:
                return "square";
            default:
                return "butt";
        }
    }

    static String joinName(final BasicStroke bs) {
        switch (bs.getLineJoin()) {
            case BasicStroke.JOIN_ROUND:
                return "round";
            case BasicStroke.JOIN_BEVEL:
                return "bevel";
            default:
                return "miter";
        }
    }

    /**
     * expected is how many coordinate values to keep: 2 for a move or line, 6 for a cubic. Steps
     * run in order: crop-box offset and y flip, rotation, scale, then fixed-point rounding. For
     * example, origin (0,0), height 800, rotation 0, scale 1.5 and unitScale 10 turn point
     * (100,200) into (100,600), then (150,900), then ints 1500 and 9000.
     */
    final int[] toScaledInts(double[] coords, final int expected) {
        double[] out1;
        final double[] scaledPath;
        double snapX, snapY;
        long snap;

        // When fewer than six values are expected, coords itself is replaced by the shortened
        // copy, so the loops below see only that many values.
        out1 = (expected < 6) ? coords = Arrays.copyOf(coords, expected) : coords;

        // For page type 0x546A, out1 stays the input array unshifted and unflipped.
        if (pageType != 0x546A) {
            snapX = originX;
            snapY = originY;
            out1 = new double[coords.length];
            for (int i = 0; i < coords.length; i += 2) {
                out1[i] = coords[i] - snapX;
                out1[i + 1] = (height - (coords[i + 1] - snapY));
            }
        }

        // Rotation 90 maps (x,y) to (height−y, x), 180 maps it to (width−x, height−y), and 270
        // maps it to (y, width−x).
        switch (rotation) {
            case 90:
                scaledPath = new double[out1.length];
                for (int i = 0; i < out1.length; i += 2) {
                    scaledPath[i] = (height - out1[i + 1]);
                    scaledPath[i + 1] = out1[i];
                }
                break;
            case 180:
                scaledPath = new double[out1.length];
                for (int i = 0; i < out1.length; i += 2) {
                    scaledPath[i] = (width - out1[i]);
                    scaledPath[i + 1] = (height - out1[i + 1]);
                }
                break;
            case 270:
                scaledPath = new double[out1.length];
                for (int i = 0; i < out1.length; i += 2) {
                    scaledPath[i] = out1[i + 1];
                    scaledPath[i + 1] = (width - out1[i]);
                }
                break;
            default:
                scaledPath = new double[out1.length];
                for (int i = 0; i < out1.length; i += 2) {
                    scaledPath[i] = out1[i];
                    scaledPath[i + 1] = out1[i + 1];
                }
                break;
        }

        for (int i = 0; i < scaledPath.length; i++) {
            scaledPath[i] *= scale;
        }

        final int[] result = new int[scaledPath.length];
        for (int i = 0; i < result.length; i++) {
            // Adds 0.5 then truncates, which rounds positive values to nearest. Results are
            // clamped to half the int range in both directions.
            snap = (long) (scaledPath[i] * unitScale + 0.5);
            if (snap > (Integer.MAX_VALUE >> 1)) {
                result[i] = (Integer.MAX_VALUE >> 1);
            } else if (snap < (Integer.MIN_VALUE >> 1)) {
                result[i] = (Integer.MIN_VALUE >> 1);
            } else {
                result[i] = (int) snap;
            }
        }
        return result;
    }

    /**
     * Joins the formatted values with commas, so [1500, 9000] with unitScale 10 becomes "150,900".
     */
    final String toPathString(final int[] in) {
        return Arrays.stream(in).boxed().map(this::formatNumber).collect(Collectors.joining(","));
    }

    /**
     * Whole values print without ".0", and values between −1 and 1 drop the leading zero. With
     * unitScale 10, num 5 gives ".5" and num −5 turns "-0.5" into "-.5".
     */
    String formatNumber(final int num) {
        final double d = (double) num / unitScale;

        String str;
        if (d == (int) d)
            str = String.valueOf((int) d);
        else
            str = String.valueOf(d);

        if (num < 0 && num > -unitScale) {
            return "-" + str.substring(2);
        } else if (num > 0 && num < unitScale) {
            return str.substring(1);
        } else {
            return str;
        }
    }

    public boolean isNotFillable() {
        return !isFillable();
    }
}
