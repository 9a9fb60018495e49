/*
 * Holds one rendered text run with its font, size, style, metrics, stroke, level and language.
 * start, end, stroke and shifted can change after construction; the rest is fixed. The
 * classification methods look only at the first character: a leading space, a combining mark,
 * strong right-to-left direction, or directional neutrality. getTop chooses between the primary
 * and fallback metrics and applies a stroke-based upward shift when the run is shifted.
 */
package org.jpedal.render.output;

import java.awt.Stroke;

/**
 * Basic record to hold each piece of text which has been rendered
 */
public final class TextRun {

    private final String text;
    private final String fontName;
    private final int fontSize;
    private final TextStyle style;
    private final int index;
    private int start;
    private int end;
    private final GlyphMetrics metrics, fallbackMetrics;
    private Stroke stroke;
    private final float strokeWidth;
    private final int level;
    /**
     * False until setShifted is called. It decides whether getTop subtracts the stroke shift.
     */
    private boolean shifted;
    private final boolean startsWithSpace;
    private final String lang;

    public TextRun(final String text, final String fontName, final int fontSize, final int index, final int start, final int end,
                   final TextStyle style, final GlyphMetrics metrics, final GlyphMetrics fallbackMetrics, final float strokeWidth,
                   final Stroke stroke, final int level, final String lang) {
        this.text = text;
        this.fontName = fontName;
        this.fontSize = fontSize;
        this.index = index;
        this.start = start;
        this.end = end;

        this.style = style;
        this.metrics = metrics;
        this.fallbackMetrics = fallbackMetrics;
        this.strokeWidth = strokeWidth;
        this.stroke = stroke;
        this.level = level;
        this.lang = lang;

        // text must be non-empty, since charAt(0) throws on an empty string. A no-break space
        // counts as a leading space too.
        this.startsWithSpace = text.charAt(0) == ' ' || text.charAt(0) == '\u00a0';
    }

    public int getStart() {
        return start;
    }

    public void setStart(final int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(final int end) {
        this.end = end;
    }

    public TextStyle getStyle() {
        return style;
    }

    public String getText() {
        return text;
    }

    public String getFontName() {
        return fontName;
    }

    public GlyphMetrics getMetrics() {
        return metrics;
    }

    public GlyphMetrics getFallbackMetrics() {
        return fallbackMetrics;
    }

    public int getIndex() {
        return index;
    }

    public Stroke getStroke() {
        return stroke;
    }

    public void setStroke(final Stroke stroke) {
        this.stroke = stroke;
    }

    public int getFontSize() {
        return fontSize;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public String getLang() {
        return lang;
    }

    public void setShifted(final boolean shifted) {
        this.shifted = shifted;
    }

    public boolean isShifted() {
        return shifted;
    }
    
    /**
     * Fallback metrics are used only when requested and present. The shift factor always comes
     * from the primary metrics. For example, top 10, strokeWidth 2 and shift factor 0.5 on a
     * shifted run give 9.
     */
    public float getTop(final boolean useFallback) {
        float top;
    	if (useFallback && fallbackMetrics != null)
    		top = fallbackMetrics.getTop();
    	else
    		top = metrics.getTop();
        if (shifted)
            top -= strokeWidth * metrics.getShiftFactor();
        return top;
    }

    public boolean isStartingWithSpace() {
        return startsWithSpace;
    }

    /**
     * This is an arbitrary definition for something being a combining character regarding layout.
     */
    public boolean isCombining() {
        // A zero-width glyph counts as combining whatever its character type; otherwise only
        // spacing and non-spacing marks do.
        if (metrics.getWidth() == 0.0f) return true;
        switch (Character.getType(text.charAt(0))) {
            case Character.COMBINING_SPACING_MARK:
            case Character.NON_SPACING_MARK:
                return true;
            default:
                return false;
        }
    }

    public boolean isStrongRtl() {
        // Only the Unicode R and AL directionality classes count. Weak types such as Arabic digits
        // do not.
        switch (Character.getDirectionality(text.charAt(0))) {
            case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
            case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
                return true;
        }
        return false;
    }

    public boolean isNeutral() {
        final char c = text.charAt(0);
        // Mirrored characters such as brackets are excluded first, even though their
        // directionality is neutral.
        if (Character.isMirrored(c)) return false;
        switch (Character.getDirectionality(c)) {
            case Character.DIRECTIONALITY_WHITESPACE:
            case Character.DIRECTIONALITY_OTHER_NEUTRALS:
            case Character.DIRECTIONALITY_COMMON_NUMBER_SEPARATOR:
            case Character.DIRECTIONALITY_PARAGRAPH_SEPARATOR:
            case Character.DIRECTIONALITY_SEGMENT_SEPARATOR:
                return true;
        }
        return false;
    }

    final int getLevel() {
        return level;
    }

}
