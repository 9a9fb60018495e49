package com.fenrevia.image.jpeg2000.precinct;

import java.util.ArrayList;
import java.util.List;

/**
 * One sub-band: its type (0 LL, 1 LH, 2 HL, 3 HH), bounds, quantised coefficients and code blocks
 */
public final class CodeBlockGroup {

    public final byte type;
    public int x0;
    public int y0;
    public int x1;
    public int y1;
    public float[] coefficients;
    public int exponent;
    public int mantissa;
    public final List<CodeBlock> codeBlocks = new ArrayList<>();

    public CodeBlockGroup(final byte type) {
        this.type = type;
    }
}
