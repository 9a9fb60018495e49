package com.fenrevia.image.heic.cabac;

/**
 * Intra prediction angles (H.265 table 8-4 and 8-5) and the two entry-point kinds of a slice
 */
public final class AngleTable {

    static final int WAVEFRONT = 1;
    static final int TILES = 2;

    /** intraPredAngle by intra mode 0..34 (planar and DC have none) */
    public static final int[] intraPredAngle = {0, 0, 32, 26, 21, 17, 13, 9, 5, 2, 0, -2, -5, -9, -13, -17, -21, -26,
            -32, -26, -21, -17, -13, -9, -5, -2, 0, 2, 5, 9, 13, 17, 21, 26, 32};

    /** invAngle of modes 11..25, indexed by mode - 11 */
    public static final int[] invAngle = {-4096, -1638, -910, -630, -482, -390, -315, -256, -315, -390, -482, -630,
            -910, -1638, -4096};

    private AngleTable() {
    }
}
