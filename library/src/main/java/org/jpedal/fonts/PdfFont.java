package org.jpedal.fonts;

import org.jpedal.font.FontDescriptor;
import org.jpedal.fonts.glyph.FontGlyphs;

/**
 * A font of the page as the renderers see it. The decoder fills it from the PDF font dictionary.
 */
public class PdfFont {

    /** font matrix (glyph space to text space), 0.001 em by default */
    public double[] fontMatrix = {0.001, 0, 0, 0.001, 0, 0};

    /** false stops a renderer from drawing this font bold */
    public boolean allowBold = true;

    private String baseFontName = "";
    private String fontID = "";
    private int fontType;
    private boolean vectorFont = true, vertical, fixedPitch, serif;
    private FontGlyphs glyphs = new FontGlyphs(true);
    private float spaceWidth = 0.25f;
    private float defaultWidth = 0.5f;

    public PdfFont() {
    }

    public void setBaseFontName(final String baseFontName) {
        this.baseFontName = baseFontName == null ? "" : baseFontName;
    }

    public String getBaseFontName() {
        return baseFontName;
    }

    public void setFontID(final String fontID) {
        this.fontID = fontID;
    }

    public String getFontID() {
        return fontID;
    }

    /**
     * @param fontType the dictionary key of the font's subtype (Type1, TrueType, Type3, ...)
     */
    public void setFontType(final int fontType) {
        this.fontType = fontType;
    }

    public int getFontType() {
        return fontType;
    }

    public void setFlags(final boolean vectorFont, final boolean vertical, final boolean fixedPitch, final boolean serif, final boolean hasOutlines) {
        this.vectorFont = vectorFont;
        this.vertical = vertical;
        this.fixedPitch = fixedPitch;
        this.serif = serif;
        glyphs = new FontGlyphs(hasOutlines);
    }

    public boolean isVectorFont() {
        return vectorFont;
    }

    public boolean isVertical() {
        return vertical;
    }

    public boolean isFixedPitch() {
        return fixedPitch;
    }

    public boolean isSerif() {
        return serif;
    }

    public FontGlyphs getGlyphData() {
        return glyphs;
    }

    /**
     * @param spaceWidth width of the space in em
     * @param defaultWidth width of a glyph without its own width, in em
     */
    public void setWidths(final float spaceWidth, final float defaultWidth) {
        this.spaceWidth = spaceWidth;
        this.defaultWidth = defaultWidth;
    }

    /**
     * The default glyph width in em; the page writers ask only for that one (glyph -1).
     */
    public float getWidth(final int glyph) {
        return defaultWidth;
    }

    /**
     * The width in em of a space, the unit of the gaps between words.
     */
    public float getBoldLineWidth() {
        return spaceWidth;
    }

    /**
     * Only the fallback fonts the program ships have a descriptor with width tables.
     */
    public FontDescriptor getFontDescriptor() {
        return null;
    }
}
