package com.fenrevia.image.jpeg2000.precinct;

/**
 * One code block: its bounds inside the sub-band, precinct and coded data
 */
public final class CodeBlock {

    public int x0;
    public int y0;
    public int x1;
    public int y1;
    public int precinctIndex;
    public int numLeadingZeroBitPlanes;
    public final Encoded encoded = new Encoded();

    /**
     * Output of the bit-plane coder: number of coding passes and their bytes
     */
    public static final class Encoded {
        public int passes;
        public byte[] data;
    }
}
