package org.jpedal.render.output.json;

/**
 * Entry point for building JSON text
 */
public final class Json {

    private Json() {
    }

    /**
     * @return a new empty JSON object
     */
    public static JsonObject object() {
        return new JsonObject();
    }
}
