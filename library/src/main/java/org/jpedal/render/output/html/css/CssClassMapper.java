/*
 * Keeps three registries keyed by value; each hands out the next number the first time a value is
 * seen and the same result afterwards. LinkedHashMap keeps entries in order of first use, which is
 * also number order, so the getters can be walked to write the stylesheet. Keys compare by their
 * exact strings, so numbers must be formatted the same way to share a class.
 */
package org.jpedal.render.output.html.css;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.jpedal.render.output.TextStyle;

/**
 * Gives the CSS classes of the HTML text layer: one class per distinct text style, and one per
 * horizontal scale or matrix of rotated or skewed text. Names are numbered in base 36 and end
 * with the page number unless compact, so pages of one document can share a stylesheet.
 */
public final class CssClassMapper {

    /**
     * Style of a text class.
     */
    public static final class StyleKey {
        /**
         * fontSize, fontFamily, fontWeight and fontStyle must be non-null for equals to work; the
         * two stroke values may be null and compare through Objects.equals.
         */
        private final String fontSize, fontFamily, fontWeight, fontStyle, strokeColor, strokeWidth;
        private final int color;

        StyleKey(final String fontSize, final String fontFamily, final int color, final String fontWeight, final String fontStyle,
                 final String strokeColor, final String strokeWidth) {
            this.fontSize = fontSize;
            this.fontFamily = fontFamily;
            this.color = color;
            this.fontWeight = fontWeight;
            this.fontStyle = fontStyle;
            this.strokeColor = strokeColor;
            this.strokeWidth = strokeWidth;
        }

        public String getFontSize() {
            return fontSize;
        }

        public String getFontFamily() {
            return fontFamily;
        }

        public int getColor() {
            return color;
        }

        public String getFontWeight() {
            return fontWeight;
        }

        public String getFontStyle() {
            return fontStyle;
        }

        public String getStrokeColor() {
            return strokeColor;
        }

        public String getStrokeWidth() {
            return strokeWidth;
        }

        @Override
        public boolean equals(final Object o) {
            if (!(o instanceof StyleKey)) {
                return false;
            }
            final StyleKey k = (StyleKey) o;
            return color == k.color && fontSize.equals(k.fontSize) && fontFamily.equals(k.fontFamily) && fontWeight.equals(k.fontWeight)
                    && fontStyle.equals(k.fontStyle) && Objects.equals(strokeColor, k.strokeColor) && Objects.equals(strokeWidth, k.strokeWidth);
        }

        @Override
        public int hashCode() {
            return Objects.hash(fontSize, fontFamily, color, fontWeight, fontStyle, strokeColor, strokeWidth);
        }
    }

    /**
     * The four matrix values of a text transform.
     */
    public static final class MatrixKey {
        private final String[] values;

        MatrixKey(final String... values) {
            this.values = values;
        }

        /**
         * Returns a copy so a caller cannot change the array that equality and the hash are built
         * from.
         */
        public String[] getValues() {
            return values.clone();
        }

        @Override
        public boolean equals(final Object o) {
            return o instanceof MatrixKey && Arrays.equals(values, ((MatrixKey) o).values);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(values);
        }
    }

    private final boolean compact;
    private final Map<StyleKey, String> styleIds = new LinkedHashMap<>();
    private final Map<String, Integer> scaleIds = new LinkedHashMap<>();
    private final Map<MatrixKey, Integer> matrixIds = new LinkedHashMap<>();

    public CssClassMapper(final boolean compact) {
        this.compact = compact;
    }

    /**
     * @param fontName the font's name (Helvetica-BoldOblique); weight and style are read from it
     * @param fontFamily the CSS font-family list
     */
    public String getOrCreateStyleId(final String fontSize, final String fontKey, final int fillColor, final String fontName, final String fontFamily,
                                     final String strokeColor, final String strokeWidth, final int page) {
        // Weight and style come from the font name through TextStyle, so Helvetica-BoldOblique
        // gives bold and italic.
        final StyleKey key = new StyleKey(fontSize, fontFamily, fillColor, TextStyle.weightOf(fontName), TextStyle.styleOf(fontName),
                strokeColor, strokeWidth);
        // size() is read before the new entry is added, so the first style is s1 and the 36th s10;
        // without compact, page 4 gives s1_4. A key seen again keeps its first name, page suffix
        // included, even when it is asked for from another page.
        return styleIds.computeIfAbsent(key, k -> 's' + Integer.toString(styleIds.size() + 1, 36) + (compact ? "" : "_" + page));
    }

    public int getOrCreateScaleId(final String scale) {
        // Numbers start at 1 and follow first use: the scales "1.2", "0.9", "1.2" get 1, 2 and 1.
        return scaleIds.computeIfAbsent(scale, k -> scaleIds.size() + 1);
    }

    public int getOrCreateMatrixId(final String m00, final String m01, final String m10, final String m11) {
        // The same four strings in the same order find the existing matrix number; the same values
        // in a different order make a new matrix.
        return matrixIds.computeIfAbsent(new MatrixKey(m00, m01, m10, m11), k -> matrixIds.size() + 1);
    }

    /**
     * Returns the live map, not a copy, so later calls keep adding to what the caller holds.
     */
    public Map<StyleKey, String> getStyleIds() {
        return styleIds;
    }

    public Map<String, Integer> getScaleIds() {
        return scaleIds;
    }

    public Map<MatrixKey, Integer> getMatrixIds() {
        return matrixIds;
    }
}
