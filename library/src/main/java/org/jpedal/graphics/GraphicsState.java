package org.jpedal.graphics;

import java.awt.BasicStroke;
import java.awt.Stroke;
import java.awt.geom.Area;

import org.jpedal.color.ColorConverter;
import org.jpedal.color.RgbColor;

/**
 * The PDF graphics state as the renderers see it: CTM (row vectors, [2] the translation), clip in
 * user space, colours, alpha, blend mode, line style and the fill type of the current operation
 * (1 stroke, 2 fill, 3 both).
 */
public class GraphicsState {

    /** the key of /Normal, the default blend mode */
    private static final int NORMAL = 1111314299;
    /** the key of /DeviceGray */
    private static final int DEVICE_GRAY = 1568372915;

    public float[][] CTM = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};

    /** extra transform of the current form or pattern, null when none */
    public float[][] transformMatrix;

    public float x, y;

    public ColorConverter nonstrokeColorSpace = new ColorConverter(DEVICE_GRAY, new RgbColor(0, 0, 0));
    public ColorConverter strokeColorSpace = new ColorConverter(DEVICE_GRAY, new RgbColor(0, 0, 0));

    private Area clip;
    private float strokeAlpha = 1, fillAlpha = 1;
    private int blendMode = NORMAL;
    private int fillType = 2;
    private int textRenderType, lastTextRenderType;
    private Stroke stroke = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f);

    public Area getClippingShape() {
        return clip;
    }

    public void setClip(final Area clip) {
        this.clip = clip;
    }

    /**
     * @param type 1 stroke, 2 fill
     */
    public float getAlpha(final int type) {
        return type == 1 ? strokeAlpha : fillAlpha;
    }

    public void setAlpha(final int type, final float alpha) {
        if (type == 1) {
            strokeAlpha = alpha;
        } else {
            fillAlpha = alpha;
        }
    }

    public float getFillOpacity() {
        return fillAlpha;
    }

    /**
     * The alpha a renderer starts from when nothing else is set.
     */
    public float getAlphaMarker() {
        return fillAlpha;
    }

    public int getBlendMode() {
        return blendMode;
    }

    public void setBMValue(final int blendMode) {
        this.blendMode = blendMode;
    }

    public int getFillType() {
        return fillType;
    }

    public int getRenderType() {
        return fillType;
    }

    public void setFillType(final int fillType) {
        this.fillType = fillType;
    }

    public int getTextRenderType() {
        return textRenderType;
    }

    public void setTextRenderType(final int textRenderType) {
        this.textRenderType = textRenderType;
    }

    public void setLastTextRenderType(final int type) {
        lastTextRenderType = type;
    }

    public Stroke getStroke() {
        return stroke;
    }

    public void setStroke(final Stroke stroke) {
        this.stroke = stroke;
    }

    public float getLineWidth() {
        return stroke instanceof BasicStroke ? ((BasicStroke) stroke).getLineWidth() : 1;
    }

    public void setLineWidth(final float width) {
        final BasicStroke s = (BasicStroke) stroke;
        stroke = new BasicStroke(width, s.getEndCap(), s.getLineJoin(), s.getMiterLimit(), s.getDashArray(), s.getDashPhase());
    }
}
