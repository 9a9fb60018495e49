/*
 * Copies font parameters out of a FontOperatorBase in read and serves them back through accessors
 * keyed by the same numeric identifiers. Before read runs, enabled is true and the font name is
 * empty.
 */
package org.jpedal.font;

import java.util.Iterator;

final public class FontParams {
    private Iterator<Integer> glyphIds;
    private String fontName = "";
    private boolean enabled = true, embedded, substitute, vertical, unicode, extended;

    /**
     * Key 1 yields both the glyph iterator and the embedded flag. Extended is only refreshed when
     * f is true, and otherwise keeps its earlier value.
     */
    public void read(FontOperatorBase o, boolean f) {
        glyphIds = (Iterator<Integer>) o.getValue(1);
        fontName = (String) o.getValue(4);
        embedded = o.getBooleanValue(1);
        enabled = o.getBooleanValue(2);
        substitute = o.getBooleanValue(64);
        unicode = o.getBooleanValue(4);
        vertical = o.getBooleanValue(32);
        if (f) {
            extended = o.getBooleanValue(-1);
        }
    }

    /**
     * Only keys 1, 2, 4, 32 and 64 are accepted, and any other key, such as 8, throws.
     */
    public boolean getFlag(int name) {
        switch (name) {
            case 32:
                return vertical;
            case 64:
                return substitute;
            case 4:
                return unicode;
            case 2:
                return enabled;
            case 1:
                return embedded;
            default:
                throw new RuntimeException("Unknown parameter " + name);
        }
    }

    /**
     * An unknown key returns null here, not an exception. After clearGlyphIds, key 1 also returns
     * null until the next read.
     */
    public Iterator<Integer> getGlyphIds(final int name) {
        if (name == 1) {
            return glyphIds;
        } else {
            return null;
        }
    }

    public String getFontName(final int name) {
        if (name == 4) {
            return fontName;
        } else {
            throw new RuntimeException("Unknown parameter");
        }
    }

    public boolean isExtended() {
        return extended;
    }

    public void clearGlyphIds() {
        glyphIds = null;
    }
}
