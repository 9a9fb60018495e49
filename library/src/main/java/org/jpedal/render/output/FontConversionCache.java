/*
 * Groups six maps, keyed by strings or integers, into one object that can be passed around instead
 * of each map on its own. No code here fills or reads the maps. Each getter returns the field
 * itself, so every caller shares and changes the same instances.
 */
package org.jpedal.render.output;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import org.jpedal.fonts.tt.conversion.GlyphConversion;

final class FontConversionCache {

    private final HashMap<String, FontEntry> glyphsByName = new HashMap<>();
    private final HashMap<String, HashSet<String>> subsetsByFont = new HashMap<>();
    private final HashMap<Integer, HashMap<String, Integer>> indexesByTable = new HashMap<>();
    private final HashMap<String, Integer> countsByName = new HashMap<>();
    private final HashMap<String, Set<Integer>> codesByName = new HashMap<>();
    private final HashMap<String, HashMap<String, GlyphConversion>> conversionsByFont = new HashMap<>();

    /**
     * No copy is made, so entries added through the returned map are seen by every other user of
     * this cache.
     */
    public final HashMap<Integer, HashMap<String, Integer>> getIndexes() {
        return indexesByTable;
    }

    public final HashMap<String, FontEntry> getGlyphs() {
        return glyphsByName;
    }

    public final HashMap<String, HashSet<String>> getSubsets() {
        return subsetsByFont;
    }

    public final HashMap<String, Integer> getCounts() {
        return countsByName;
    }

    public final HashMap<String, Set<Integer>> getCodes() {
        return codesByName;
    }

    public final HashMap<String, HashMap<String, GlyphConversion>> getConversions() {
        return conversionsByFont;
    }
}
