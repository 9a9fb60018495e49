/*
 * Holds blend-mode identifiers as 32-bit integer constants, each a four-byte code of the same
 * width as the value PsdDecoder reads with getU32 into LayerRecord.blend, so the two can be
 * compared directly with ==.
 */
package com.fenrevia.image.psd;

/**
 * Only static constants are declared here, so the class has no state and is used through its field
 * names.
 */
public class Blend {
    public static final int NORM = 0x6e6f726d;
    public static final int PASS = 0x70617373;
    public static final int DISS = 0x64697373;
    public static final int DARK = 0x6461726b;
    public static final int MUL = 0x6d756c20;
    public static final int IDIV = 0x69646976;
    public static final int LBRN = 0x6c62726e;
    public static final int DKCL = 0x646b436c;
    public static final int LITE = 0x6c697465;
    public static final int SCRN = 0x7363726e;
    public static final int DIV = 0x64697620;
    public static final int LDDG = 0x6c646467;
    public static final int LGCL = 0x6c67436c;
    public static final int OVER = 0x6f766572;
    public static final int SLIT = 0x734c6974;
    public static final int HLIT = 0x684c6974;
    public static final int VLIT = 0x764c6974;
    public static final int LLIT = 0x6c4c6974;
    public static final int PLIT = 0x704c6974;
    public static final int HMIX = 0x684d6978;

    public static final int DIFF = 0x64696666;
    public static final int SMUD = 0x736d7564;
    public static final int FSUB = 0x66737562;
    public static final int FDIV = 0x66646976;
    public static final int HUE = 0x68756520;
    public static final int SAT = 0x73617420;
    public static final int COLR = 0x636f6c72;
    public static final int LUM = 0x6c756d20;
}
