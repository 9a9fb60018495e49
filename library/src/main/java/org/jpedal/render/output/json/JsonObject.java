/*
 * Builds JSON text from named members that are kept in the order they were first added. put and
 * add store values in a LinkedHashMap. toString walks the members, writing each name through quote
 * and each value through value, which recurses into arrays, collections and nested objects.
 * Strings and any other object are written as their toString, quoted and escaped.
 */
package org.jpedal.render.output.json;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON object whose members keep the order they were added in; toString gives its JSON text
 */
public class JsonObject {

    private final Map<String, Object> members = new LinkedHashMap<>();

    /**
     * Sets a member: a String, Number, Boolean, JsonObject, array or Collection (null gives JSON null)
     */
    public JsonObject put(final String name, final Object value) {
        // Putting a name that is already present replaces its value but keeps its first position,
        // because LinkedHashMap keeps insertion order when a key is put again.
        members.put(name, value);
        return this;
    }

    public JsonObject add(final String name, final String value) {
        return put(name, value);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("{");
        for (final Map.Entry<String, Object> member : members.entrySet()) {
            // The builder holds only "{" until the first member is written, so a length above 1
            // means a comma is needed. An empty object gives {}.
            if (sb.length() > 1) {
                sb.append(',');
            }
            quote(sb, member.getKey());
            sb.append(':');
            value(sb, member.getValue());
        }
        return sb.append('}').toString();
    }

    private static void value(final StringBuilder sb, final Object value) {
        if (value == null) {
            sb.append("null");
        } else if (value instanceof Number || value instanceof Boolean || value instanceof JsonObject) {
            sb.append(value);
        } else if (value instanceof Collection) {
            // The collection becomes an Object array and goes through the array branch, e.g.
            // List.of(1, "a") gives [1,"a"].
            value(sb, ((Collection<?>) value).toArray());
        } else if (value.getClass().isArray()) {
            sb.append('[');
            for (int i = 0, n = Array.getLength(value); i < n; i++) {
                if (i > 0) {
                    sb.append(',');
                }
                // Array.get boxes primitive elements, so int[] or double[] items reach the Number
                // branch.
                value(sb, Array.get(value, i));
            }
            sb.append(']');
        } else {
            quote(sb, value.toString());
        }
    }

    private static void quote(final StringBuilder sb, final String text) {
        sb.append('"').append(escape(text)).append('"');
    }

    /**
     * @return the text with the characters JSON strings can't hold as they are escaped, without quotes
     */
    public static String escape(final String text) {
        final StringBuilder sb = new StringBuilder(text.length());
        for (final char c : text.toCharArray()) {
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }
}
