/*
 * Holds rendering values as package fields; spanY and strokeMode start at -1, others 0.
 */
package org.jpedal.render;

/**
 * Holder for rendering-specific values
 */
final class RenderState {

    int startX, startY, spanX;

    int spanY=-1, fillMode, strokeMode =-1;
    int clipLeft, clipTop, clipRight, clipBottom;

    int dashPhase;
    int lineCap;
    int lineJoin;

    int miterLimit;

}
