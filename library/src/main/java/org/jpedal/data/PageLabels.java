package org.jpedal.data;

import java.util.HashMap;

/**
 * Page labels of the document by page number (from 1).
 */
public class PageLabels extends HashMap<Integer, String> {

    public String get(final int page) {
        return super.get(page);
    }
}
