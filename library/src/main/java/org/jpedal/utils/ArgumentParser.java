package org.jpedal.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads command-line flags: "--name value" gives name to value, a flag followed by another flag
 * or by nothing gives name to null (a switch). Other values are ignored.
 */
public final class ArgumentParser {

    private ArgumentParser() {
    }

    public static Map<String, String> parse(final String[] args) {
        final Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("--")) {
                final boolean hasValue = i + 1 < args.length && !args[i + 1].startsWith("--");
                map.put(args[i], hasValue ? args[++i] : null);
            }
        }
        return map;
    }

    /**
     * The same for one string of space-separated arguments.
     */
    public static Map<String, String> parse(final String args) {
        return parse(args == null || args.isBlank() ? new String[0] : args.trim().split("\\s+"));
    }
}
