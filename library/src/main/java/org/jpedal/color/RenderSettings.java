/*
 * Keeps one unmodifiable map of Java2D rendering hints, built by Map.of, that a Graphics2D can
 * take whole through setRenderingHints.
 */
package org.jpedal.color;

import java.awt.RenderingHints;
import java.util.Map;

/**
 * Rendering hints for page images.
 */
public final class RenderSettings {

    public static final Map<RenderingHints.Key, Object> HINTS = Map.of(
            RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON,
            RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY,
            RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR,
            RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

    /**
     * No instances: the class only holds the constant.
     */
    private RenderSettings() {
    }
}
