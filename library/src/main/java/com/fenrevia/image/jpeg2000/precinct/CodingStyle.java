package com.fenrevia.image.jpeg2000.precinct;

/**
 * Coding style parameters, as written in the COD marker
 */
public final class CodingStyle {

    public int layers;
    public int mct;
    public int levels;
    public int cbWidthExp;
    public int cbHeightExp;
    public int reversible;
}
