/*
 * Keeps the information-dictionary fields in a fixed order, with values indexed like NAMES; both
 * getters return array copies.
 */
package org.jpedal.objects;

/**
 * The fields of the document information dictionary.
 */
public class DocumentInfo {

    private static final String[] NAMES = {"Title", "Author", "Subject", "Keywords", "Creator", "Producer", "CreationDate", "ModDate"};

    private final String[] values = new String[NAMES.length];

    public static String[] getFieldNames() {
        return NAMES.clone();
    }

    public String[] getFieldValues() {
        return values.clone();
    }

    /**
     * An unknown name changes nothing. A null value is stored as an empty string, but fields never
     * set stay null.
     */
    public void setFieldValue(final String name, final String value) {
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(name)) {
                values[i] = value == null ? "" : value;
            }
        }
    }
}
