package com.fenrevia.image.tiff;

import java.util.HashMap;

public enum IFDCompression {

    Uncompressed(1),         // No compression, but pack data into bytes as tightly as possible
    CCITT_ID(2),             // ITU-T 1D Compression
    Group_3_Fax(3),          // CCITT T.4 (TIFF 6 name) no 2d encoding
    Group_4_Fax(4),          // CCITT T.6 (TIFF 6 name) no 1d encoding
    LZW(5),                  // LZW Compression
    JPEG(6),                 // (New Jpeg format)
    JPEG_TechNote(7),        // (Jpeg technical Note 2) (Old Jpeg format)
    ADOBEDEFLATE(8),         // Adobe deflate compression
    PackBits(32773),         // Macintosh RLE;
    Deflate(32946),          // 'Deflate'
    Thunderscan(32809),      // 4-bit TIFF image compression
    /* These do not correspond to/have no value */
    JDELI_UNSUPPORTED(-1);    //jdeli unsupported format/compression

    final int value; //Compression Values

    IFDCompression(final int val) {
        this.value = val;
    }

    private static final HashMap<Integer, IFDCompression> lookup = new HashMap<>(); //Relates compression values to IFDCompression

    static {
        /*Provides inverse lookup values based on Compression literal*/
        for (final IFDCompression value : IFDCompression.values()) {
            lookup.put(value.value, value);
        }
    }

    /**
     * Returns the enum relating to 'value'.
     * * For inverse lookup*
     *
     * @param val the property value
     * @return Enum type, if one exists for `val`, or JDELI_UNSUPPORTED, if it doesn't
     */
    public static IFDCompression getIFD(int val) {
        final IFDCompression key = lookup.get(val);
        if (key == null) {
            return JDELI_UNSUPPORTED;
        } else {
            return key;
        }
    }
}
