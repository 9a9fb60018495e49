package org.jpedal.render.output;

import java.util.HashMap;

/**
 * Ids given to fonts across the pages of one conversion (used to name glyph definitions).
 */
public final class SharedResources {

    private final HashMap<String, Integer> fontIds = new HashMap<>();

    public HashMap getFontIds() {
        return fontIds;
    }
}
