package org.jpedal.render.output.json;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON object built in order; toString() gives its text.
 */
public final class JsonObject {

    private final Map<String, String> members = new LinkedHashMap<>();

    private JsonObject putRaw(final String key, final String json) {
        members.put(key, json);
        return this;
    }

    public JsonObject put(final String key, final String value) {
        return putRaw(key, value == null ? "null" : quote(value));
    }

    public JsonObject put(final String key, final int value) {
        return putRaw(key, String.valueOf(value));
    }

    public JsonObject put(final String key, final int[] values) {
        final StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < values.length; i++) {
            sb.append(i == 0 ? "" : ",").append(values[i]);
        }
        return putRaw(key, sb.append(']').toString());
    }

    public JsonObject put(final String key, final JsonObject value) {
        return putRaw(key, String.valueOf(value));
    }

    public JsonObject put(final String key, final JsonObject[] values) {
        final StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < values.length; i++) {
            sb.append(i == 0 ? "" : ",").append(values[i]);
        }
        return putRaw(key, sb.append(']').toString());
    }

    private static String quote(final String s) {
        final StringBuilder sb = new StringBuilder("\"");
        for (final char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 32) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("{");
        for (final Map.Entry<String, String> e : members.entrySet()) {
            sb.append(sb.length() > 1 ? "," : "").append(quote(e.getKey())).append(':').append(e.getValue());
        }
        return sb.append('}').toString();
    }
}
