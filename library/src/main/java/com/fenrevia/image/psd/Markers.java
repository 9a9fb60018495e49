/*
 * Holds four-byte signature codes; readHeader requires the file's first 32-bit value to equal
 * EightBPS.
 */
package com.fenrevia.image.psd;

public class Markers {
    public static final int EightBPS = 0x38425053;
    public static final int EightBIM = 0x3842494d;
}
