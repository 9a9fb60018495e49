package com.fenrevia.image.jpeg2000.precinct;

/**
 * This class is used to hold information about the precinct partition size parameters
 */
public final class PrecinctInfo {

    public int precinctWidth;
    public int precinctHeight;

    public int numPrecinctsWide;
    public int numPrecinctsHigh;
    /**
     * The packet iterators read numPrecincts as the precinct count of a subband. It is stored
     * apart from numPrecinctsWide and numPrecinctsHigh.
     */
    public int numPrecincts;

    public int precinctWidthInSubband;
    public int precinctHeightInSubband;

    /**
     * @return the String representation of the class
     */
    @Override
    public String toString() {
        // Lists every field, so two instances print alike only if all values match.
        return "PrecinctInfo{" +
                "precinctWidth=" + precinctWidth +
                ", precinctHeight=" + precinctHeight +
                ", numPrecinctsWide=" + numPrecinctsWide +
                ", numPrecinctsHigh=" + numPrecinctsHigh +
                ", numPrecincts=" + numPrecincts +
                ", precinctWidthInSubband=" + precinctWidthInSubband +
                ", precinctHeightInSubband=" + precinctHeightInSubband +
                '}';
    }
}
