/*
 * Holds ten already-formatted style strings as an immutable value that serves as the key in
 * SvgClassRegistry. equals and hashCode cover all ten fields with null-safe checks. As a result,
 * paths whose graphics states format to the same strings share one CSS class.
 */
package org.jpedal.render.output;

import java.util.Objects;

final class SvgStyle {

    final private String fill;
    final private String fillOpacity;
    final private String stroke;
    final private String strokeWidth;

    final private String lineCap;
    final private String lineJoin;
    final private String miterLimit;
    final private String blendMode;
    final private String strokeOpacity;
    final private String dashArray;

    /**
     * The parameter order differs from the field order: dashArray follows stroke, and
     * strokeOpacity comes before strokeWidth. Callers must follow this signature, as buildStyle
     * does.
     */
    SvgStyle(final String fill, final String fillOpacity,
             final String stroke,
             final String dashArray,
             final String lineCap,
             final String lineJoin,
             final String miterLimit,
             final String strokeOpacity,
             final String strokeWidth,
             final String blendMode) {
        this.fill = fill;
        this.fillOpacity = fillOpacity;
        this.stroke = stroke;
        this.dashArray = dashArray;
        this.lineCap = lineCap;
        this.lineJoin = lineJoin;
        this.miterLimit = miterLimit;
        this.strokeOpacity = strokeOpacity;
        this.strokeWidth = strokeWidth;
        this.blendMode = blendMode;
    }

    public final String getFill() {
        return fill;
    }

    public final String getFillOpacity() {
        return fillOpacity;
    }

    public final String getStroke() {
        return stroke;
    }

    final String getDashArray() {
        return dashArray;
    }

    final String getLineCap() {
        return lineCap;
    }

    final String getLineJoin() {
        return lineJoin;
    }

    final String getMiterLimit() {
        return miterLimit;
    }

    final String getStrokeOpacity() {
        return strokeOpacity;
    }

    final String getStrokeWidth() {
        return strokeWidth;
    }

    final String getBlendMode() {
        return blendMode;
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final SvgStyle that = (SvgStyle) o;

        // Each field is compared with Objects.equals, so two nulls count as equal. A fill-only
        // style therefore equals another fill-only style with the same fill.
        if (!Objects.equals(fill, that.fill)) return false;
        if (!Objects.equals(fillOpacity, that.fillOpacity)) return false;
        if (!Objects.equals(stroke, that.stroke)) return false;
        if (!Objects.equals(strokeWidth, that.strokeWidth)) return false;
        if (!Objects.equals(lineCap, that.lineCap)) return false;
        if (!Objects.equals(lineJoin, that.lineJoin)) return false;
        if (!Objects.equals(miterLimit, that.miterLimit)) return false;
        if (!Objects.equals(dashArray, that.dashArray)) return false;
        if (!Objects.equals(strokeOpacity, that.strokeOpacity)) return false;
        return Objects.equals(blendMode, that.blendMode);
    }

    @Override
    public final int hashCode() {
        // Combines the same ten fields as equals, in another order, which keeps the two
        // consistent. A null field adds 0.
        int result = fill != null ? fill.hashCode() : 0;
        result = 31 * result + (fillOpacity != null ? fillOpacity.hashCode() : 0);
        result = 31 * result + (dashArray != null ? dashArray.hashCode() : 0);
        result = 31 * result + (strokeWidth != null ? strokeWidth.hashCode() : 0);
        result = 31 * result + (miterLimit != null ? miterLimit.hashCode() : 0);
        result = 31 * result + (lineCap != null ? lineCap.hashCode() : 0);
        result = 31 * result + (lineJoin != null ? lineJoin.hashCode() : 0);
        result = 31 * result + (stroke != null ? stroke.hashCode() : 0);
        result = 31 * result + (strokeOpacity != null ? strokeOpacity.hashCode() : 0);
        result = 31 * result + (blendMode != null ? blendMode.hashCode() : 0);
        return result;
    }
}
