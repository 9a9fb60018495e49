package com.fenrevia.image.jpeg2000.precinct;

/**
 * Precinct step sizes of each resolution of a component: [resolution][0] x, [1] y
 */
final class CodeBlockBounds {
    public int[][] resolutionSteps;
}
