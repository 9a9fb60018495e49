/*
 * Plain holder of default block size, depth, flag and mode counts.
 */
package com.fenrevia.image.heic.encoder;

final class BlockParams {

    int minSize = 8;

    int maxSize = 32;

    int depthA = 4;

    int maxDepth = 32;

    int flagCount = 3;

    int modeCount = 3;
}
