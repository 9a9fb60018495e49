package com.fenrevia.image.jpeg2000.precinct;

/**
 * A tag tree over a 2D array of integer values, as used in JPEG 2000 packet headers.
 * <p>
 * Each level halves the resolution of the level below it until a single value is reached
 * at the root level.
 */
public final class TagTree {

    private final TagTreeLevel[] levels;
    private int level;
    private int value;

    /**
     * Constructs a tag tree for a w x h grid.
     *
     * @param w width of original array
     * @param h height of original array
     */
    public TagTree(int w, int h) {

        int n = Math.max(w, h);
        int lvl = 0;

        // counts how often the larger side can be halved before reaching 1
        for (int i = 1; n > i; i <<= 1, ++lvl) {
        }
        // Adds the root level. For 5x3 the loop counts 3, so the tree gets 4 levels: 5x3, 3x2,
        // 2x1, 1x1. A 1x1 grid gets a single level.
        ++lvl;

        this.levels = new TagTreeLevel[lvl];

        for (int i = 0; i < lvl; ++i) {
            this.levels[i] = new TagTreeLevel(w, h);
            // Halving rounds up so an odd last row or column keeps a parent; 5 becomes 3.
            w = (w + 1) >> 1;
            h = (h + 1) >> 1;
        }
    }

    /**
     * Walks up from the leaf at (x,y) until a node with a known value is found, then copies
     * that value (or 0 if there is none) into the highest unknown node and makes it current.
     *
     * @param x horizontal position of leaf
     * @param y vertical position of leaf
     */
    public void setValue(final int x, final int y) {
        int lvl = 0;
        int value = 0;
        int x0 = x;
        int y0 = y;

        for (int length = levels.length; length > lvl; ++lvl) {
            final TagTreeLevel levelValues = levels[lvl];
            final int index = x0 + y0 * levelValues.width;

            final int stored = levelValues.values[index];
            // -1 marks a node with no value yet; the walk stops at the first known ancestor.
            if (stored != -1) {
                value = stored;
                break;
            }
            // Records the path on each level passed, so advance() can walk back down the same
            // nodes.
            levels[lvl].currentIndex = index;
            x0 >>= 1;
            y0 >>= 1;
        }
        // Steps back to the highest unknown node. The leaf at (x,y) must still be -1, otherwise
        // lvl is -1 here.
        --lvl;
        final TagTreeLevel levelValues = levels[lvl];
        levelValues.values[levelValues.currentIndex] = value;
        this.level = lvl;
        // The result is cleared; only advance() at the leaf level sets it again.
        this.value = 0;
    }

    /**
     * Increments value at current index.
     */
    public void increment() {
        ++levels[this.level].values[levels[this.level].currentIndex];
    }

    /**
     * Moves one level towards the leaves, carrying the current node's value along.
     * At the leaf level the value is kept as the result instead.
     *
     * @return {@code true} if the current level moved
     */
    public boolean advance() {
        int value = levels[this.level].values[levels[this.level].currentIndex];
        final int nextLevel = this.level - 1;

        // At the leaf level there is nowhere lower to go, so the node value becomes the result.
        if (nextLevel < 0) {
            this.value = value;
            return false;
        } else {
            this.level = nextLevel;
            levels[this.level].values[levels[this.level].currentIndex] = value;
            return true;
        }
    }

    /**
     * Returns current value.
     *
     * @return current node value
     */
    public int getValue() {
        return this.value;
    }

}
