package com.fenrevia.image.utility;

import java.awt.image.BufferedImage;

/**
 * Accessor classes can be used to read, set or update pixel values in a bufferedimage
 */
public final class Access {

    /**
     * Static factory holder only; it is never instantiated.
     */
    private Access() {}

    /**
     * Use to get an instance of an accessor to use to read, set or update pixel values
     */
    public static PixGet getPixGet(final BufferedImage b) {
        // Each BufferedImage type constant maps to its own accessor class. TYPE_CUSTOM and any
        // type not listed here fall through to PixGet0.
        switch (b.getType()) {
            case BufferedImage.TYPE_INT_RGB:
                return new PixGet1(b);
            case BufferedImage.TYPE_INT_ARGB:
                return new PixGet2(b);
            case BufferedImage.TYPE_INT_ARGB_PRE:
                return new PixGet3(b);
            case BufferedImage.TYPE_INT_BGR:
                return new PixGet4(b);
            case BufferedImage.TYPE_3BYTE_BGR:
                return new PixGet5(b);
            case BufferedImage.TYPE_4BYTE_ABGR:
                return new PixGet6(b);
            case BufferedImage.TYPE_4BYTE_ABGR_PRE:
                return new PixGet7(b);
            case BufferedImage.TYPE_USHORT_565_RGB:
                return new PixGet8(b);
            case BufferedImage.TYPE_USHORT_555_RGB:
                return new PixGet9(b);
            case BufferedImage.TYPE_BYTE_GRAY:
                return new PixGet10(b);
            case BufferedImage.TYPE_USHORT_GRAY:
                return new PixGet11(b);
            case BufferedImage.TYPE_BYTE_BINARY:
                return new PixGet12(b);
            case BufferedImage.TYPE_BYTE_INDEXED:
                return new PixGet13(b);
            default:
                return new PixGet0(b);
        }
    }
}
