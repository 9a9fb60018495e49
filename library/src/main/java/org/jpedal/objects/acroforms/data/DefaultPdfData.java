/*
 * Answers field values by name from a hash map; a name not in the map gives null.
 */
package org.jpedal.objects.acroforms.data;

import java.util.HashMap;
import java.util.Map;

/**
 * Form data held in a map.
 */
public class DefaultPdfData implements PdfData {

    private final Map<String, Object> values = new HashMap<>();

    @Override
    public Object getValue(final String fieldName) {
        return values.get(fieldName);
    }
}
