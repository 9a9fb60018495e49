package com.fenrevia.image.jpeg2000.precinct;

import java.util.Arrays;

/**
 * One level of a TagTree: its node values (-1 until known) and the node on the current path
 */
final class TagTreeLevel {

    final int width;
    final int[] values;
    int currentIndex;

    TagTreeLevel(final int w, final int h) {
        width = w;
        values = new int[w * h];
        Arrays.fill(values, -1);
    }
}
