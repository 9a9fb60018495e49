package com.fenrevia.image.jpeg2000.precinct;

/**
 * Image and tile size parameters, as written in the SIZ marker
 */
public final class CodingParameters {

    public int numComponents;
    public int width;
    public int height;
    public int tileWidth;
    public int tileHeight;

    /**
     * Per component: [0] precision minus one, [1] horizontal and [2] vertical sub-sampling
     */
    public int[][] componentInfo;
}
