/*
 * Describes a bundled font as a family paired with a style. The two enums carry all the data, and
 * the descriptor only combines them into a display name, a short lookup key, and the family's file
 * name, fallback flag and size.
 */
package org.jpedal.font;

public final class FontDescriptor {

    public enum FontFamily {
        /**
         * Each constant supplies a fallback flag, a file name, a per-family size and a key code,
         * and only Unifont is marked as fallback.
         */
        LiberationSerif(false, "liberation-serif", 2048, "lf"),
        LiberationSans(false, "liberation-sans", 2048, "ls"),
        NotoSansCondensed(false, "notosans-condensed", 1000, "n"),
        Texgyrecursor(false, "texgyre_cursor", 1000, "t"),
        Unifont(true, "unifont", 1024, "u");

        private final boolean fallback;
        private final String fileName;
        private final int size;
        private final String code;

        FontFamily(boolean fallback, String fileName, int size, String code) {
            this.fallback = fallback;
            this.fileName = fileName;
            this.size = size;
            this.code = code;
        }
    }

    public enum FontStyle {
        Regular("r"), Bold("b"), Italic("i"), BoldItalic("bi");
        private final String code;

        FontStyle(String code) {
            this.code = code;
        }
    }


    private final FontFamily family;
    private final FontStyle style;

    FontDescriptor(FontFamily family, FontStyle style) {
        this.family = family;
        this.style = style;
    }

    public String getDisplayName() {
        return family.toString() + '-' + style;
    }

    /**
     * Joins the family code and then the style code, so LiberationSans with Bold gives "lsb" and
     * Unifont with BoldItalic gives "ubi".
     */
    public String getLookupKey() {
        return family.code + style.code;
    }

    public String getFileName() {
        return family.fileName;
    }

    public boolean isFallback() {
        return family.fallback;
    }

    public int getSize() {
        return family.size;
    }
}
