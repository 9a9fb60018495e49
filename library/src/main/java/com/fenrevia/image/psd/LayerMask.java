/*
 * Holds the fields of one layer's mask data as PsdDecoder.readLayerMask reads them. Which fields
 * are filled depends on what was read: the optional density and feather values only when flags bit
 * 16 is set, padding only when the mask data length is 20, and the real* fields only when it is
 * not.
 */
package com.fenrevia.image.psd;

public class LayerMask {

    public int[] bbox;
    public int defaultColor;
    public int flags;
    /**
     * Bit 1 selects userMaskDensity, bit 2 userMaskFeather, bit 4 vectorMaskDensity and bit 8
     * vectorMaskFeather, each read only when its bit is set.
     */
    public int maskParams;
    public int userMaskDensity;
    public double userMaskFeather;
    public int vectorMaskDensity;
    public double vectorMaskFeather;
    public int padding;

    //only if Layer mask Data Len is not 20
    public int realFlags;
    /**
     * Together with realFlags and realBBox, left at its default when the mask data length is
     * exactly 20.
     */
    public int realUserMaskBackground;

    public int[] realBBox;

    public LayerMask() { }

    @Override
    public String toString() {
        return "LayerMask{" +
                " defaultColor=" + defaultColor +
                ", flags=" + flags +
                ", maskParams=" + maskParams +
                ", userMaskDensity=" + userMaskDensity +
                ", userMaskFeather=" + userMaskFeather +
                ", vectorMaskDensity=" + vectorMaskDensity +
                ", vectorMaskFeather=" + vectorMaskFeather +
                ", padding=" + padding +
                ", realFlags=" + realFlags +
                ", realUserMaskBackground=" + realUserMaskBackground +
                '}';
    }
}
