package com.fenrevia.image.jpeg2000.precinct;

/**
 * The coefficients of one sub-band after the wavelet transform (type 0 LL, 1 LH, 2 HL, 3 HH)
 */
public final class QuantBlock {

    public float[] coefficients;
    public int exponent;
    public int mantissa;
    public int subbandType;
}
