package org.jpedal.utils;

/**
 * JavaScript names from field names.
 */
public final class JsNames {

    private JsNames() {
    }

    /**
     * Characters that may not stand in an identifier become '_'; a leading digit gets a '_' before it.
     */
    public static String toIdentifier(final String name) {
        final StringBuilder sb = new StringBuilder(name.length() + 1);
        for (int i = 0; i < name.length(); i++) {
            final char c = name.charAt(i);
            sb.append(i == 0 ? (Character.isJavaIdentifierStart(c) ? c : Character.isDigit(c) ? "_" + c : "_")
                    : Character.isJavaIdentifierPart(c) ? c : '_');
        }
        return sb.toString();
    }
}
