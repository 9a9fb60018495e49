package com.fenrevia.image.heic.encoder;

/**
 * Holds the quad split searcher and a threshold
 */
final class SearchParams {
    QuadSplitSearch searcher;
    /**
     * Threshold defaults to 27.
     */
    int threshold = 27;
}
