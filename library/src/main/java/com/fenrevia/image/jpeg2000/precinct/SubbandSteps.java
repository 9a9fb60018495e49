package com.fenrevia.image.jpeg2000.precinct;

/**
 * This class is used to hold information about the subband steps.
 */
public final class SubbandSteps {

    /**
     * Fields start as null or zero until a caller assigns them.
     */
    public int[] steps;
    public int width;
    public int height;

    public int[][] indices;
}
