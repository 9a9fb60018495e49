/*
 * Holds the fields of a PNG header, along with the per-scan filter bytes, which scans start an
 * interlace pass, the transparency data and the palette's three channel arrays; the two methods
 * derive sizes from the header.
 */
package com.fenrevia.image.png;

public class Info {

    int width, height, bps, colorType, compression, filter, interlace;
    byte[] filters;
    // the scans that begin an interlace pass: they have no scan above them
    java.util.BitSet passStarts;
    byte[] trnsData;

    byte[] rr, gg, bb;

    /**
     * A palette image (type 3) reports three components, while an unknown type falls back to one.
     */
    public int getNComp() {
        switch (colorType) {
            case 0: // gray
                return 1;
            case 2: // rgb
                return 3;
            case 3: // palette
                return 3;
            case 4: // gray + alpha
                return 2;
            case 6: // rgb + alpha
                return 4;
            default:
                return 1;
        }
    }

    public int getScaneLineLength() {
        // A palette row stores one index per pixel, so it ignores the component count: width 10 at
        // 4 bits gives (40+7)/8 = 5 bytes; RGB at 4 bits gives (120+7)/8 = 15.
        return colorType == 3 ? (width * bps + 7) / 8 : (width * bps * getNComp() + 7) / 8;
    }

    @Override
    public String toString() {
        return "Info{" +
                "width=" + width +
                ", height=" + height +
                ", bps=" + bps +
                ", colorType=" + colorType +
                ", compression=" + compression +
                ", filter=" + filter +
                ", interlace=" + interlace +
                '}';
    }
}
