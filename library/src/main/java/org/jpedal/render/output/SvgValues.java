package org.jpedal.render.output;

import java.awt.geom.Rectangle2D;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.jpedal.pdf.objects.PdfObject;
import org.jpedal.render.output.json.JsonObject;

/**
 * Number and colour formatting for SVG and CSS, blend mode names, image bounds and the CSS of the
 * SVG text styles.
 */
public final class SvgValues {

    private static final Map<Integer, String> BLEND_MODES = new HashMap<>();

    static {
        final String[] names = {"Multiply", "Screen", "Overlay", "Darken", "Lighten", "ColorDodge", "ColorBurn", "HardLight",
                "SoftLight", "Difference", "Exclusion", "Hue", "Saturation", "Color", "Luminosity"};
        for (final String name : names) {
            BLEND_MODES.put(PdfObject.getKey(name), name.replaceAll("([a-z])([A-Z])", "$1-$2").toLowerCase());
        }
    }

    private SvgValues() {
    }

    /**
     * @param places decimals kept; trailing zeros and a trailing point are dropped, so 1.50 gives "1.5"
     */
    private static String format(final double value, final int places) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return "0";
        }
        final String s = BigDecimal.valueOf(value).setScale(places, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
        return "-0".equals(s) ? "0" : s;
    }

    public static String formatNumber(final double value) {
        return format(value, 3);
    }

    public static String formatNumber(final float value) {
        return format(value, 3);
    }

    public static String formatCoordinate(final float value) {
        return format(value, 2);
    }

    public static String formatWidth(final float value) {
        return format(value, 2);
    }

    public static String formatFloat(final float value) {
        return format(value, 4);
    }

    public static String formatLength(final float value) {
        return format(value, 2);
    }

    public static String formatDecimal(final float value) {
        return format(value, 3);
    }

    /**
     * An id in base 36, as used in file names.
     */
    public static String formatId(final int id) {
        return Integer.toString(id, 36);
    }

    /**
     * letter-spacing attribute for SVG text, empty when zero
     */
    public static String formatSpacing(final float charSpacing, final float scale) {
        final String s = formatNumber(charSpacing * scale);
        return "0".equals(s) ? "" : " letter-spacing=\"" + s + '"';
    }

    /**
     * @return r, g, b, a of an ARGB value
     */
    public static int[] argbComponents(final int argb) {
        return new int[]{(argb >> 16) & 255, (argb >> 8) & 255, argb & 255, (argb >>> 24)};
    }

    public static String toHexColor(final int rgb) {
        return String.format("#%06x", rgb & 0xFFFFFF);
    }

    /**
     * CSS name of a blend mode key (Multiply gives multiply, ColorDodge gives color-dodge); normal otherwise
     */
    public static String blendModeName(final int blendMode) {
        return BLEND_MODES.getOrDefault(blendMode, "normal");
    }

    public static boolean isBetween(final int value, final int min, final int max) {
        return value >= min && value <= max;
    }

    /**
     * Bounds (x, y, w, h) in user space of the unit square an image is drawn in, under the CTM.
     */
    public static float[] getImageBounds(final float[][] ctm) {
        final float[][] corners = {{0, 0}, {1, 0}, {0, 1}, {1, 1}};
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (final float[] c : corners) {
            final float x = c[0] * ctm[0][0] + c[1] * ctm[1][0] + ctm[2][0];
            final float y = c[0] * ctm[0][1] + c[1] * ctm[1][1] + ctm[2][1];
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
        }
        return new float[]{minX, minY, maxX - minX, maxY - minY};
    }

    /**
     * CSS rules of the SVG text classes.
     */
    public static StringBuilder buildCss(final TextStyleRegistry registry) {
        final StringBuilder css = new StringBuilder();
        for (final Map.Entry<TextStyleRegistry.StyleKey, String> entry : registry.getMappings().entrySet()) {
            final TextStyleRegistry.StyleKey key = entry.getKey();
            css.append("\n.").append(entry.getValue()).append('{');
            css.append("font-family:").append(key.getFontName()).append(';');
            css.append("font-size:").append(key.getFontSize() / 100f).append("px;");
            css.append("fill:").append(key.getFillColor()).append(';');
            if (key.getFontStyle() != null && !"normal".equals(key.getFontStyle())) {
                css.append("font-style:").append(key.getFontStyle()).append(';');
            }
            if (key.getFontFamily() != null && !"normal".equals(key.getFontFamily())) {
                css.append("font-weight:").append(key.getFontFamily()).append(';');
            }
            if (key.getStrokeColor() != null && key.getTransform() != null) {
                css.append("stroke:").append(key.getStrokeColor()).append(";stroke-width:").append(key.getTransform()).append(';');
            }
            css.append('}');
        }
        return css;
    }

    /**
     * The zoom of a destination for annotations.json: its type and its positions in output pixels
     * of the target page (x from the left, y from the top); the zoom factor of XYZ stays as it is,
     * and a value the destination leaves out (NaN) is null.
     *
     * @param value float[] of the destination: type index (0 XYZ, 1 Fit, 2 FitH, 3 FitV, 4 FitR, 5 FitB, 6 FitBH, 7 FitBV) then its numbers
     */
    public static JsonObject createZoom(final Object value, final float scale, final Rectangle2D bounds, final int rotation) {
        final float[] v = (float[]) value;
        final String[] types = {"XYZ", "Fit", "FitH", "FitV", "FitR", "FitB", "FitBH", "FitBV"};
        // which numbers are x (X), y (Y) or left as they are (-)
        final String[] kinds = {"XY-", "", "Y", "X", "XYXY", "", "Y", "X"};
        final int type = (int) v[0];
        final Object[] values = new Object[Math.min(v.length - 1, kinds[type].length())];
        for (int i = 0; i < values.length; i++) {
            final float n = v[i + 1];
            if (Float.isNaN(n)) {
                continue;
            }
            switch (kinds[type].charAt(i)) {
                case 'X':
                    values[i] = (int) ((n - bounds.getX()) * scale);
                    break;
                case 'Y':
                    values[i] = (int) ((bounds.getHeight() - (n - bounds.getY())) * scale);
                    break;
                default:
                    values[i] = n;
                    break;
            }
        }
        return new JsonObject().put("type", types[type]).put("values", values);
    }
}
