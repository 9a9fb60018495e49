/*
 * Lists the TIFF resolution units, each carrying its ResolutionUnit number, and maps numbers back
 * to units.
 */
package com.fenrevia.image.tiff.options;

/**
 * Unit of measurement for X and Y resolution.
 */
public enum TiffResolutionUnit{

    /**
     * ResolutionUnit = 1
     */
    NONE(1),

    /**
     * ResolutionUnit = 2
     */
    INCH(2),

    /**
     * ResolutionUnit = 3
     */
    CENTIMETER(3);

    public final int value;


    TiffResolutionUnit(final int val) {
        this.value = val;
    }


    /**
     * Only 2 and 3 map to their own units; any other number, such as 1, 0 or -5, returns NONE.
     */
    public static TiffResolutionUnit getKey(int value) {
        switch(value){
            case 2:
                return INCH;
            case 3:
                return CENTIMETER;
            default:
                return NONE;
        }
    }
}
