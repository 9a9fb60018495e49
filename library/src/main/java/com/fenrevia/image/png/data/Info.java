/*
 * Holds image header values together with palette, transparency and color space fields, and
 * derives per-pixel component counts and rounded-up bytes per row from colorType, width and bps.
 */
package com.fenrevia.image.png.data;

import java.awt.color.ColorSpace;

public class Info {
    public byte[] filters;
    public byte compressionMethod;
    public int width;
    public int bps;
    public int colorType;
    public int compression;
    public int filter;
    public int interlace;

    public int height;


    public byte[] rr, gg, bb;

    public byte[] trnsData;
    public ColorSpace cs;


    public int getNComp() {
        switch (this.colorType) {
            case 2:
            case 3:
                return 3;
            case 4:
                return 2;
            case 6:
                return 4;
            // Any colorType not listed, including 0, yields one component.
            default:
                return 1;
        }
    }

    public int getScaneLineLength() {
        if (this.colorType == 3) {
            // Type 3 uses bps per pixel alone; adding 7 rounds up to whole bytes, so width 10 at
            // bps 4 gives 47/8 = 5 bytes.
            return (this.width * this.bps + 7) / 8;
        } else {
            // Width 10, bps 8, colorType 2: (240+7)/8 = 30 bytes.
            return (this.width * this.bps * this.getNComp() + 7) / 8;
        }
    }


    @Override
    public String toString() {
        return "Info{" +
                "width=" + this.width +
                ", height=" + this.height +
                ", bps=" + this.bps +
                ", colorType=" + this.colorType +
                ", compression=" + this.compression +
                ", filter=" + this.filter +
                ", interlace=" + this.interlace +
                '}';
    }

}
