/*
 * Holds the int codes for frame, blending, channel, transform and colour-encoding groups. Codes
 * are distinct within each group, but the same number recurs across groups, so a code means
 * something only beside its group.
 */
package com.fenrevia.image.jpegxl.data;

//constants for groups of Comps
final class Keys {
    //FrameComps:  Frame types
    static final int REGULAR_FRAME = 0;
    static final int LF_FRAME = 1;
    static final int REFERENCE_ONLY = 2;
    static final int SKIP_PROGRESSIVE = 3;

    //FrameComps:  Encoding
    static final int VARDCT = 0;
    static final int MODULAR = 1;

    //FrameComps:  Flags
    static final int NOISE = (1 << 0);
    /**
     * Each flag is a single bit, so several can be ORed into one int and tested with a mask; bits
     * 2, 3 and 6 have no constant here.
     */
    static final int PATCHES = (1 << 1);
    static final int SPLINES = (1 << 4);
    static final int USE_LF_FRAME = (1 << 5);
    static final int SKIP_ADAPTIVE_LF_SMOOTHING = (1 << 7);

    //BlendingInfoComps:  Blending modes
    static final int BLEND_REPLACE = 0;
    static final int BLEND_ADD = 1;
    static final int BLEND_BLEND = 2;
    static final int BLEND_MULADD = 3;
    static final int BLEND_MULT = 4;

    //ExtraChannelInfoComps:  Channel types
    static final int ALPHA = 0;
    static final int SPOT_COLOR = 2;
    static final int COLOR_FILTER_ARRAY = 5;

    //ModularComps:  Transformation types
    static final int RCT = 0;
    static final int PALETTE = 1;
    static final int SQUEEZE = 2;

    //CustomTransformDataComps:  Primaries
    static final int PRI_SRGB = 1;
    static final int PRI_CUSTOM = 2;
    static final int PRI_BT2100 = 9;
    static final int PRI_P3 = 11;

    /**
     * At -1, D50 lies outside the range of the other white-point codes and can never equal one of
     * them.
     */
    static final int WP_D50 = -1;
    //CustomTransformDataComps:  White points
    static final int WP_D65 = 1;
    static final int WP_CUSTOM = 2;
    static final int WP_E = 10;
    static final int WP_DCI = 11;

    //ColourEncodingComps:  Color spaces
    static final int CE_RGB = 0;
    static final int CE_GRAY = 1;
    static final int CE_XYB = 2;

    //ColourEncodingComps:  Rendering intents
    static final int RI_RELATIVE = 1;

    //CustomxyComps:  Transfer Functions
    static final int TF_BT709 = 1 | (1 << 24);
    /**
     * Each transfer-function code sets bit 24 on a small number, e.g. linear is 8 | 16777216 =
     * 16777224, so none equals a bare code from another group.
     */
    static final int TF_LINEAR = 8 | (1 << 24);
    static final int TF_SRGB = 13 | (1 << 24);
    static final int TF_PQ = 16 | (1 << 24);
    static final int TF_DCI = 17 | (1 << 24);
    static final int TF_HLG = 18 | (1 << 24);

    /**
     * Private, so this constant holder is never instantiated.
     */
    private Keys() {
    }
}
