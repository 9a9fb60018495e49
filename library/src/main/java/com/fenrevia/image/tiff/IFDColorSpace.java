package com.fenrevia.image.tiff;

import java.util.HashMap;

public enum IFDColorSpace {

    WhiteIsZero(0),                 // B&W
    RGB(2),                  // RGB
    RGB_Palette(3),          // RGB with Palette
    CMYK(5),                 // CMYK
    YCbCr(6),                // YCbCr,
    /* These do not correspond to/have no value */
    JDELI_UNSUPPORTED(-1);    //jdeli unsupported format/compression

    final int value; //Photometric Interpretation Values

    IFDColorSpace(final int val) {
        this.value = val;
    }

    private static final HashMap<Integer, IFDColorSpace> lookup = new HashMap<>(); //Relates 'PhotometricInterpretation' values to IFDColorSpace

    static {
        /*Provides inverse lookup values based on Photometric literal*/
        for (final IFDColorSpace value : IFDColorSpace.values()) {
            lookup.put(value.value, value);
        }
    }

    /**
     * Returns the enum relating to 'value'.
     * *For inverse lookup*
     *
     * @param val the property value
     * @return Enum type, if one exists for `val`, or JDELI_UNSUPPORTED, if it doesn't
     */
    public static IFDColorSpace getIFD(final int val) {
        final IFDColorSpace key = lookup.get(val);
        if (key == null) {
            return JDELI_UNSUPPORTED;
        } else {
            return key;
        }
    }
}
