package org.jpedal.utils;

import java.nio.charset.StandardCharsets;

/**
 * PDF text strings.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Text of a PDF string: UTF-16 with a byte order mark, else PDFDocEncoding (read as Latin-1).
     */
    public static String getTextString(final byte[] bytes, final boolean unused) {
        if (bytes == null) {
            return "";
        }
        if (bytes.length >= 2 && (bytes[0] & 255) == 0xFE && (bytes[1] & 255) == 0xFF) {
            return new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16BE);
        }
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    public static byte[] toBytes(final String value) {
        return value.getBytes(StandardCharsets.ISO_8859_1);
    }
}
