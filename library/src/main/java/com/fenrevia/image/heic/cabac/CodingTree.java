/*
 * Holds the 172 CABAC context models of one slice and the static tables used to set them up. The
 * static initialiser stores one initValue per context for each of the three initTypes, with 154 at
 * every index that no set call covers. It also precomputes the sig_coeff_flag context increments
 * for every block size, component, scan class and coded-sub-block pattern. A coder creates a
 * CodingTree and calls init with the slice's initType and QP before the first bin, then reads and
 * updates the models by index. copy gives a snapshot whose models are separate objects.
 */
package com.fenrevia.image.heic.cabac;

import java.util.Arrays;

/**
 * The CABAC context variables of a slice (H.265 9.3.2.2) in the index layout shared by the decoder and the encoder:
 * 0 sao_merge, 1 sao_type, 2-4 split_cu, 5-7 cu_skip, 8-11 part_mode, 12 prev_intra_luma, 13 intra_chroma,
 * 14-15 cbf_luma, 16-19 cbf_chroma, 20-22 split_transform, 23/24 cu_chroma_qp_offset flag/idx, 25-42 last_x_prefix,
 * 43-60 last_y_prefix, 61-64 coded_sub_block, 65-108 sig_coeff, 109-132 gt1, 133-138 gt2, 139-140 cu_qp_delta_abs,
 * 141-142 transform_skip, 143-146 explicit_rdpcm flag/dir, 149 pred_mode, 153 rqt_root_cbf,
 * 161 cu_transquant_bypass, 162-169 log2_res_scale_abs, 170-171 res_scale_sign (the rest: inter syntax).
 */
public final class CodingTree {

    /**
     * One past the highest index in the layout (171, the last res_scale_sign context), so every
     * index in the layout has a model.
     */
    static final int COUNT = 172;

    /** init values by initType */
    private static final int[][] INIT = new int[3][COUNT];

    /** sigCtxTable[log2Size-2][chroma][scanIdx != 0][csbf] : sig_coeff_flag ctxInc by position x + (y << log2Size) */
    public static final byte[][][][][] sigCtxTable = new byte[4][2][2][4][];

    /**
     * ctxInc for 4x4 blocks, indexed by (y << 2) + x; for example position (1, 2) reads entry 9,
     * which is 6.
     */
    private static final int[] CTX_IDX_MAP = {0, 1, 4, 5, 2, 3, 4, 5, 6, 6, 8, 8, 7, 7, 8, 8};

    static {
        // 154 is the neutral default: m = 9 * 5 - 45 = 0 and n = (10 << 3) - 16 = 64, so init
        // yields pre = 64 at any QP, that is mps 1 and state 0.
        Arrays.fill(INIT[0], 154);
        Arrays.fill(INIT[1], 154);
        Arrays.fill(INIT[2], 154);
        set(0, new int[]{153}, new int[]{153}, new int[]{153});
        set(1, new int[]{200}, new int[]{185}, new int[]{160});
        set(2, new int[]{139, 141, 157}, new int[]{107, 139, 126}, new int[]{107, 139, 126});
        set(5, new int[]{154, 154, 154}, new int[]{197, 185, 201}, new int[]{197, 185, 201});
        set(8, new int[]{184, 154, 154, 154}, new int[]{154, 139, 154, 154}, new int[]{154, 139, 154, 154});
        set(12, new int[]{184, 63}, new int[]{154, 152}, new int[]{183, 152});
        set(14, new int[]{111, 141}, new int[]{153, 111}, new int[]{153, 111});
        set(16, new int[]{94, 138, 182, 154}, new int[]{149, 107, 167, 154}, new int[]{149, 92, 167, 154});
        set(20, new int[]{153, 138, 138}, new int[]{124, 138, 94}, new int[]{224, 167, 122});
        // The last_sig_coeff prefix tables hold 18 values per initType and are stored twice, once
        // for the x prefix at 25 and once for the y prefix at 43.
        final int[] last0 = {110, 110, 124, 125, 140, 153, 125, 127, 140, 109, 111, 143, 127, 111, 79, 108, 123, 63};
        final int[] last1 = {125, 110, 94, 110, 95, 79, 125, 111, 110, 78, 110, 111, 111, 95, 94, 108, 123, 108};
        final int[] last2 = {125, 110, 124, 110, 95, 94, 125, 111, 111, 79, 125, 126, 111, 111, 79, 108, 123, 93};
        set(25, last0, last1, last2);
        set(43, last0, last1, last2);
        set(61, new int[]{91, 171, 134, 141}, new int[]{121, 140, 61, 154}, new int[]{121, 140, 61, 154});
        set(65, new int[]{111, 111, 125, 110, 110, 94, 124, 108, 124, 107, 125, 141, 179, 153, 125, 107, 125, 141, 179,
                153, 125, 107, 125, 141, 179, 153, 125, 140, 139, 182, 182, 152, 136, 152, 136, 153, 136, 139, 111, 136,
                139, 111, 141, 111},
            new int[]{155, 154, 139, 153, 139, 123, 123, 63, 153, 166, 183, 140, 136, 153, 154, 166, 183, 140, 136, 153,
                154, 166, 183, 140, 136, 153, 154, 170, 153, 123, 123, 107, 121, 107, 121, 167, 151, 183, 140, 151, 183,
                140, 140, 140},
            new int[]{170, 154, 139, 153, 139, 123, 123, 63, 124, 166, 183, 140, 136, 153, 154, 166, 183, 140, 136, 153,
                154, 166, 183, 140, 136, 153, 154, 170, 153, 138, 138, 122, 121, 122, 121, 167, 151, 183, 140, 151, 183,
                140, 140, 140});
        set(109, new int[]{140, 92, 137, 138, 140, 152, 138, 139, 153, 74, 149, 92, 139, 107, 122, 152, 140, 179, 166,
                182, 140, 227, 122, 197},
            new int[]{154, 196, 196, 167, 154, 152, 167, 182, 182, 134, 149, 136, 153, 121, 136, 137, 169, 194, 166, 167,
                154, 167, 137, 182},
            new int[]{154, 196, 167, 167, 154, 152, 167, 182, 182, 134, 149, 136, 153, 121, 136, 122, 169, 208, 166, 167,
                154, 152, 167, 182});
        set(133, new int[]{138, 153, 136, 167, 152, 152}, new int[]{107, 167, 91, 122, 107, 167},
                new int[]{107, 167, 91, 107, 107, 167});
        set(141, new int[]{139, 139, 139, 139, 139, 139}, new int[]{139, 139, 139, 139, 139, 139},
                new int[]{139, 139, 139, 139, 139, 139});
        set(149, new int[]{154}, new int[]{149}, new int[]{134});
        set(153, new int[]{154}, new int[]{79}, new int[]{79});

        // Runs once at class load and fills 4 sizes x 2 components x 2 scan classes x 4 csbf
        // patterns = 64 tables, for blocks from 4x4 up to 32x32.
        for (int log2 = 2; log2 <= 5; log2++) {
            for (int chroma = 0; chroma < 2; chroma++) {
                for (int scan = 0; scan < 2; scan++) {
                    for (int csbf = 0; csbf < 4; csbf++) {
                        sigCtxTable[log2 - 2][chroma][scan][csbf] = buildSigCtx(log2, chroma, scan, csbf);
                    }
                }
            }
        }
    }

    /**
     * Copies one run of init values per initType to the same start index; a run that passes COUNT
     * makes System.arraycopy throw while the class loads.
     */
    private static void set(final int start, final int[] type0, final int[] type1, final int[] type2) {
        System.arraycopy(type0, 0, INIT[0], start, type0.length);
        System.arraycopy(type1, 0, INIT[1], start, type1.length);
        System.arraycopy(type2, 0, INIT[2], start, type2.length);
    }

    /** H.265 9.3.4.2.5 for every position of a block */
    private static byte[] buildSigCtx(final int log2, final int chroma, final int scan, final int csbf) {
        // Position (0, 0) always gets 0. 4x4 blocks take CTX_IDX_MAP. Larger blocks pick a pattern
        // inside the 4x4 sub-block from csbf, then add offsets by component, sub-block and size.
        // Example: luma 16x16, csbf 0, position (5, 1): xP + yP = 2 gives 1, sub-block (1, 0) adds
        // 3, size adds 21, so 25.
        final int size = 1 << log2;
        final byte[] table = new byte[size * size];
        for (int yC = 0; yC < size; yC++) {
            for (int xC = 0; xC < size; xC++) {
                int sigCtx;
                if (log2 == 2) {
                    sigCtx = CTX_IDX_MAP[(yC << 2) + xC];
                } else if (xC + yC == 0) {
                    sigCtx = 0;
                } else {
                    final int xP = xC & 3, yP = yC & 3;
                    switch (csbf) {
                        case 0:
                            // csbf 0 favours the sub-block's top-left corner, 1 depends only on
                            // the row, 2 only on the column, and 3 gives 2 everywhere.
                            sigCtx = xP + yP == 0 ? 2 : xP + yP < 3 ? 1 : 0;
                            break;
                        case 1:
                            sigCtx = yP == 0 ? 2 : yP == 1 ? 1 : 0;
                            break;
                        case 2:
                            sigCtx = xP == 0 ? 2 : xP == 1 ? 1 : 0;
                            break;
                        default:
                            sigCtx = 2;
                    }
                    if (chroma == 0) {
                        // Luma positions outside the first 4x4 sub-block add 3; 8x8 luma then adds
                        // 9 or 15 by scan class, and larger luma blocks add 21.
                        if ((xC >> 2) + (yC >> 2) > 0) {
                            sigCtx += 3;
                        }
                        sigCtx += log2 == 3 ? (scan == 0 ? 9 : 15) : 21;
                    } else {
                        // Chroma never takes the sub-block offset or the scan class: 8x8 adds 9
                        // and larger blocks add 12. For example, chroma 8x8, csbf 0, position (2,
                        // 0) gives 1 + 9 = 10, which is stored as 37.
                        sigCtx += log2 == 3 ? 9 : 12;
                    }
                }
                // Chroma entries are shifted by 27 so that they come after the 27 luma increments,
                // and the table is indexed by x + (y << log2).
                table[xC + (yC << log2)] = (byte) (chroma == 0 ? sigCtx : 27 + sigCtx);
            }
        }
        return table;
    }

    /**
     * One model per context index, created once in the constructor and then overwritten in place
     * by init and by coding.
     */
    public final ContextModel[] models = new ContextModel[COUNT];

    public CodingTree() {
        for (int i = 0; i < COUNT; i++) {
            models[i] = new ContextModel();
        }
    }

    /**
     * Initialises every context for the slice's initType (0 for I slices) and SliceQpY
     */
    public void init(final int initType, final int sliceQp) {
        // QP is clamped to 0..51 before the linear model is applied.
        final int qp = Math.max(0, Math.min(51, sliceQp));
        for (int i = 0; i < COUNT; i++) {
            final int value = INIT[initType][i];
            // The high nibble gives the slope m and the low nibble the offset n. For example, 139
            // (0x8B) gives m = 8 * 5 - 45 = -5 and n = 11 * 8 - 16 = 72.
            final int m = (value >> 4) * 5 - 45;
            final int n = ((value & 15) << 3) - 16;
            // pre is clipped to 1..126. Continuing the example at QP 26: (-130 >> 4) = -9
            // (arithmetic shift floors), and -9 + 72 = 63.
            final int pre = Math.max(1, Math.min(126, ((m * qp) >> 4) + n));
            final ContextModel model = models[i];
            // pre up to 63 means mps 0 with state 63 - pre, and higher values mean mps 1 with
            // state pre - 64, so state stays in 0..62; the example's 63 gives mps 0, state 0.
            model.mps = pre <= 63 ? 0 : 1;
            model.state = model.mps == 1 ? pre - 64 : 63 - pre;
        }
    }

    public CodingTree copy() {
        // Fresh models receive only state and mps, so changing the copy leaves this tree
        // untouched.
        final CodingTree tree = new CodingTree();
        for (int i = 0; i < COUNT; i++) {
            tree.models[i].state = models[i].state;
            tree.models[i].mps = models[i].mps;
        }
        return tree;
    }
}
