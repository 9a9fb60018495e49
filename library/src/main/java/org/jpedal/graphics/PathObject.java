package org.jpedal.graphics;

import java.awt.Shape;

/**
 * A path of the page content in PDF user space, ready to be filled, stroked or clipped.
 */
public class PathObject {

    private final Shape shape;

    public PathObject(final Shape shape) {
        this.shape = shape;
    }

    public Shape getShape() {
        return shape;
    }

    public Shape getPath() {
        return shape;
    }
}
