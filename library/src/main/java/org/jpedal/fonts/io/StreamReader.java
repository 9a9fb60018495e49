/*
 * Turns an input stream into text. readString decodes every byte as UTF-8, and readAll passes
 * straight to it. Both give an empty string when the stream is null or a read fails, and a failure
 * is logged.
 */
package org.jpedal.fonts.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.jpedal.utils.LogWriter;

/**
 * Reads a text resource into a String; a missing resource (null stream) gives "".
 */
public final class StreamReader {

    private StreamReader() {
    }

    public static String readString(final InputStream stream) {
        if (stream == null) {
            return "";
        }
        // The try-with-resources closes the caller's stream whether the read succeeds or fails.
        try (InputStream in = stream) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (final IOException e) {
            LogWriter.writeLog("Unable to read stream " + e);
            return "";
        }
    }

    public static String readAll(final InputStream stream) {
        return readString(stream);
    }
}
