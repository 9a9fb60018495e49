/*
 * Keeps int arrays in an ArrayList in the order they were added, storing the references
 * themselves, so callers share the arrays. The constructor size is only the initial capacity.
 */
package org.jpedal.utils.store.arrays;

import java.util.ArrayList;
import java.util.List;

/**
 * Growing list of int arrays (rectangles as x, y, w, h).
 */
public final class IntArrayStore {

    private final List<int[]> items;

    public IntArrayStore(final int size) {
        items = new ArrayList<>(size);
    }

    public void add(final int[] value) {
        items.add(value);
    }

    public int[] get(final int index) {
        return items.get(index);
    }

    public int[][] get() {
        return items.toArray(new int[0][]);
    }

    public int size() {
        return items.size();
    }
}
