package org.jpedal.render.output;

import java.util.Locale;

/**
 * The font of a text run as CSS sees it: the font's name, a generic family, weight and style.
 */
public final class TextStyle {

    private final String fontName;
    private final String family;
    private final String genericFamily;
    private final String weight;
    private final String style;

    public TextStyle(final String fontName, final String family, final String genericFamily, final String weight, final String style) {
        this.fontName = fontName;
        this.family = family;
        this.genericFamily = genericFamily;
        this.weight = weight;
        this.style = style;
    }

    /**
     * CSS font-weight read from a font's name: bold for Bold, Black or Heavy, else normal.
     */
    public static String weightOf(final String fontName) {
        final String lower = fontName.toLowerCase(Locale.ROOT);
        return lower.contains("bold") || lower.contains("black") || lower.contains("heavy") ? "bold" : "normal";
    }

    /**
     * CSS font-style read from a font's name: italic for Italic or Oblique, else normal.
     */
    public static String styleOf(final String fontName) {
        final String lower = fontName.toLowerCase(Locale.ROOT);
        return lower.contains("italic") || lower.contains("oblique") ? "italic" : "normal";
    }

    public boolean matches(final TextStyle other) {
        return other != null && fontName.equals(other.fontName) && weight.equals(other.weight) && style.equals(other.style);
    }

    public String getStyle() {
        return style;
    }

    public String getWeight() {
        return weight;
    }

    /**
     * The font's name without a subset prefix (Helvetica-Bold)
     */
    public String getFontName() {
        return fontName;
    }

    /**
     * CSS font-family list: the font by name, then its generic family.
     */
    public String getFontFamily() {
        return '"' + family + "\"," + genericFamily;
    }

    public String getFamily(final TextBlock block, final FontManager fontManager) {
        return getFontFamily();
    }

    /**
     * The key the font manager knows this font by.
     */
    public String resolveFontKey(final TextBlock block, final FontManager fontManager) {
        return fontName;
    }
}
