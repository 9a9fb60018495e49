package org.jpedal.render.output;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jpedal.fonts.PdfFont;
import org.jpedal.fonts.glyph.StreamReader;
import org.jpedal.objects.resources.ConversionResources;
import org.jpedal.render.output.io.CustomIO;

/**
 * Stand-in for the font manager (web-font conversion is not part of this build). Fonts of one
 * page: the text of each glyph and the CSS font of each PDF font. No web fonts are written: text
 * is shown in the named font if the viewer has it, else in a generic family (serif, sans-serif,
 * monospace) chosen from the font's name.
 */
public final class FontManager {

    private final Set<String> rasterized = new LinkedHashSet<>();

    public FontManager(final int page, final ConversionOptions.Font[] includedFonts, final boolean preserveExtractionValues,
                       final String fontsToRasterize, final ConversionResources resources) {
        if (fontsToRasterize != null) {
            for (final String name : fontsToRasterize.split(",")) {
                rasterized.add(name.trim());
            }
        }
    }

    /**
     * Embedded font data handed on by the decoder; kept out of the output by this build.
     */
    public void addFontData(final PdfFont font, final byte[] data, final String fontID) {
    }

    public void writeFonts(final String outputDir, final CustomIO io) {
    }

    public boolean isRasterized(final PdfFont font) {
        return rasterized.contains(font.getBaseFontName());
    }

    /**
     * @param cid the unicode text of the glyph as the decoder gives it
     */
    public String getText(final String cid, final PdfFont font, final StreamReader glyph, final boolean realText, final float hScale) {
        if (cid == null) {
            return "";
        }
        final StringBuilder sb = new StringBuilder(cid.length());
        for (int i = 0; i < cid.length(); i++) {
            final char c = cid.charAt(i);
            if (c >= 32 && c != 0xFFFD || c == '\t') {
                sb.append(c == '\t' ? ' ' : c);
            }
        }
        return sb.toString();
    }

    public static TextStyle getFontStyle(final PdfFont font) {
        final String name = font.getBaseFontName();
        final String lower = name.toLowerCase();
        final String generic;
        if (lower.contains("courier") || lower.contains("mono") || font.isFixedPitch()) {
            generic = "monospace";
        } else if (lower.contains("times") || lower.contains("serif") && !lower.contains("sans") || font.isSerif()) {
            generic = "serif";
        } else {
            generic = "sans-serif";
        }
        final String weight = TextStyle.weightOf(name);
        final String style = TextStyle.styleOf(name);
        final String fontName = (name.contains("+") ? name.substring(name.indexOf('+') + 1) : name).replace("\"", "");
        final int end = fontName.indexOf('-') > 0 ? fontName.indexOf('-') : fontName.indexOf(',') > 0 ? fontName.indexOf(',') : fontName.length();
        return new TextStyle(fontName, fontName.substring(0, end), generic, weight, style);
    }

    /**
     * No web fonts are written, so the fonts a page uses are not recorded.
     */
    public void markUsed(final String font) {
    }

    public void addTextRun(final int type, final String text, final int maxLength) {
    }

    /**
     * @font-face rules of the fonts written; none in this build
     */
    public List<String> getFontFaces(final boolean forSvg) {
        return new ArrayList<>();
    }
}
