/*
 * Assigns a short, stable identifier to each distinct combination of font and colour settings, and
 * reuses that identifier whenever the same combination is requested again. StyleKey holds the
 * combination and defines equality over it; getOrCreateId looks a key up and, on a miss, builds an
 * identifier from a running counter. getMappings exposes every key and identifier in the order
 * they were created.
 */
package org.jpedal.render.output;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class TextStyleRegistry {
    
    /**
     * Insertion-ordered, so getMappings lists styles in the order their identifiers were handed
     * out.
     */
    private final HashMap<StyleKey, String> keyToId = new LinkedHashMap<>();
    private int nextId = 1;
    private final boolean compactIds;

    public TextStyleRegistry(boolean compactIds) {
        this.compactIds = compactIds;
    }

    
    public final Map<StyleKey, String> getMappings() {
        return Collections.unmodifiableMap(keyToId);
    }
    
    public final class StyleKey {
        private final String fontName;
        private final String fontFamily;
        private final int fontSize;
        private final String strokeColor;
        private final String fillColor;
        private final String fontStyle;
        private final String transform;
        
        public StyleKey(String fontName, String fontFamily, int fontSize, String strokeColor, String fillColor, String fontStyle, String transform) {
            this.fontName = fontName;
            this.fontFamily = fontFamily;
            this.fontSize = fontSize;
            this.strokeColor = strokeColor;
            this.fillColor = fillColor;
            this.fontStyle = fontStyle;
            this.transform = transform;
        }
        
        public final String getFontName() { return fontName; }
        public final String getFontFamily() { return fontFamily; }
        public final int getFontSize() { return fontSize; }
        public final String getStrokeColor() { return strokeColor; }
        public final String getFillColor() { return fillColor; }
        public final String getFontStyle() { return fontStyle; }
        public final String getTransform() { return transform; }
        
        @Override
        public final boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            final StyleKey styleKey = (StyleKey) o;
            // fontName and fontFamily are compared with equals and hashed directly, so both must
            // be non-null; the other text fields may be null.
            return fontSize == styleKey.fontSize &&
                   Objects.equals(fontStyle, styleKey.fontStyle) &&
                   Objects.equals(transform, styleKey.transform) &&
                   fontName.equals(styleKey.fontName) &&
                   fontFamily.equals(styleKey.fontFamily) &&
                   Objects.equals(strokeColor, styleKey.strokeColor) &&
                   Objects.equals(fillColor, styleKey.fillColor);
        }
        
        @Override
        public final int hashCode() {
            int result = fontName.hashCode();
            result = 31 * result + fontFamily.hashCode();
            result = 31 * result + fontSize;
            result = 31 * result + (strokeColor != null ? strokeColor.hashCode() : 0);
            result = 31 * result + (fillColor != null ? fillColor.hashCode() : 0);
            result = 31 * result + (fontStyle != null ? fontStyle.hashCode() : 0);
            result = 31 * result + (transform != null ? transform.hashCode() : 0);
            return result;
        }
    }
    
    /**
     * fontType only shapes the suffix of a new identifier and is not part of the key, so a later
     * call with the same style but another fontType gets back the first identifier.
     */
    public final String getOrCreateId(String fontName, String fontFamily, int fontSize, 
                               String strokeColor, String fillColor, String fontStyle, 
                               String transform, int fontType) {
        
        StyleKey key = new StyleKey(fontName, fontFamily, fontSize, strokeColor, fillColor, fontStyle, transform);
        String existingId = keyToId.get(key);
        
        if (existingId != null) {
            return existingId;
        }
        
        String id = compactIds ? "" : "_" + fontType;
        // The counter is written in base 36: with nextId 37 and fontType 2 this yields s11_2, or
        // s11 when compactIds is set; nextId then advances, and only on a miss, so identifiers
        // never repeat.
        id = "s" + Integer.toString(nextId, 36) + id;
        keyToId.put(key, id);
        nextId++;
        return id;
    }
}
