package org.jpedal.fonts;

/**
 * Substitutes for fonts a document does not embed. The decoder takes its substitutes from the
 * PDF library, so there is nothing to register.
 */
public final class FontMapping {

    private FontMapping() {
    }

    public static void mapDefaultFonts() {
    }
}
