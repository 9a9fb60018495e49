package org.jpedal.utils.geometry.bounds;

import java.awt.Rectangle;

/**
 * Tracks the area a renderer has painted; a null bound means the whole page may be touched.
 */
public final class BoundsTracker {

    private final int maxSize;
    private Rectangle bounds;
    private boolean unbounded;

    public BoundsTracker(final int maxSize) {
        this.maxSize = maxSize;
    }

    public void addBounds(final int[] rect) {
        if (rect == null || rect[2] > maxSize || rect[3] > maxSize) {
            unbounded = true;
        } else {
            final Rectangle r = new Rectangle(rect[0], rect[1], rect[2], rect[3]);
            bounds = bounds == null ? r : bounds.union(r);
        }
    }

    public Rectangle getBounds() {
        return unbounded ? null : bounds;
    }
}
