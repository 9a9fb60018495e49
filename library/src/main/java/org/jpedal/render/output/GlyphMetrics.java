package org.jpedal.render.output;

import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

/**
 * Placement of one glyph for text merging: its text matrix in user space (rows 0 and 1 the
 * scaled x and y directions, row 2 the origin) and its advance in em. width() and height() are
 * the lengths of the x and y directions (the font size along each), ascent() the advance in em,
 * so ascent() * width() is the advance in user space. offset() is the gap from the end of the
 * previous glyph to the start of this one, along the baseline, set by gapTo.
 */
public final class GlyphMetrics {

    private final float[][] matrix;
    private final float advance;
    private final float width, height;
    private final boolean rotated;
    private float offset;

    public GlyphMetrics(final float[][] textMatrix, final float advance) {
        this.matrix = new float[][]{textMatrix[0].clone(), textMatrix[1].clone(), textMatrix[2].clone()};
        this.advance = advance;
        this.width = (float) Math.hypot(matrix[0][0], matrix[0][1]);
        this.height = (float) Math.hypot(matrix[1][0], matrix[1][1]);
        this.rotated = matrix[0][1] != 0 || matrix[1][0] != 0;
    }

    public float[][] matrix() {
        return matrix;
    }

    public float width() {
        return width;
    }

    public float height() {
        return height;
    }

    public float ascent() {
        return advance;
    }

    public boolean isRotated() {
        return rotated;
    }

    public float offset() {
        return offset;
    }

    /**
     * Advance in user space.
     */
    public float getWidth() {
        return advance * width;
    }

    /**
     * The spacing before this glyph (the offset), as the text block averages it.
     */
    public float getTop() {
        return offset;
    }

    /**
     * User-space length of one em along the baseline, to turn an em width into a gap.
     */
    public float getShiftFactor() {
        return width;
    }

    /**
     * Sets and returns the gap from the end of previous to the start of this glyph, measured
     * along the baseline direction of previous.
     */
    public float gapTo(final GlyphMetrics previous) {
        final float dx = matrix[2][0] - previous.matrix[2][0];
        final float dy = matrix[2][1] - previous.matrix[2][1];
        final float along;
        if (previous.width == 0) {
            along = dx;
        } else {
            along = (dx * previous.matrix[0][0] + dy * previous.matrix[0][1]) / previous.width;
        }
        offset = along - previous.getWidth();
        return offset;
    }

    /**
     * Glyphs of different size can share a block when their direction is the same.
     */
    public boolean isCompatibleWith(final GlyphMetrics other) {
        return rotated == other.rotated && sameDirection(other) && Math.abs(height - other.height) <= 0.5f * Math.max(height, other.height);
    }

    private boolean sameDirection(final GlyphMetrics other) {
        final float cross = matrix[0][0] * other.matrix[0][1] - matrix[0][1] * other.matrix[0][0];
        final float dot = matrix[0][0] * other.matrix[0][0] + matrix[0][1] * other.matrix[0][1];
        return dot >= 0 && Math.abs(cross) <= 0.001f * width * other.width;
    }

    /**
     * [x0, y0, x1, y1] in user space of the box from the origin along the advance and up one em.
     */
    public float[] bounds() {
        final float x0 = matrix[2][0], y0 = matrix[2][1];
        final float x1 = x0 + advance * matrix[0][0] + matrix[1][0];
        final float y1 = y0 + advance * matrix[0][1] + matrix[1][1];
        return new float[]{Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1)};
    }

    /**
     * x, y, w, h in user space
     */
    public float[] getBounds() {
        final float[] b = bounds();
        return new float[]{b[0], b[1], b[2] - b[0], b[3] - b[1]};
    }

    /**
     * true when the glyph origin is off the page or outside the clip
     */
    public boolean isOutside(final Rectangle2D pageBounds, final Area clip) {
        final double x = matrix[2][0], y = matrix[2][1];
        if (x < pageBounds.getMinX() - 1 || x > pageBounds.getMaxX() + 1 || y < pageBounds.getMinY() - 1 || y > pageBounds.getMaxY() + 1) {
            return true;
        }
        if (clip == null) {
            return false;
        }
        final float[] b = getBounds();
        return !clip.intersects(b[0], b[1], Math.max(b[2], 0.01), Math.max(b[3], 0.01));
    }
}
