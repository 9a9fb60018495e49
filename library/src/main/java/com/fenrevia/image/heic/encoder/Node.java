/*
 * Holds shared size, channel, offset and flag fields; subclasses implement copy().
 */
package com.fenrevia.image.heic.encoder;

abstract class Node {
    int width;
    int height;
    int channels = 3;
    float offsetX = 0;
    float offsetY = 0;
    int flags;

    abstract Node copy();
}
