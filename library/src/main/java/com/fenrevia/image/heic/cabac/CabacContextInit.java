/*
 * Builds, once at class load, packed coordinate tables for three scan orders (diagonal, row by
 * row, column by column) at sizes 2x2 to 32x32, and a per-position lookup of which 4x4 group, and
 * which slot in it, a coefficient occupies. Each packed entry holds x in the high 16 bits and y in
 * the low 16 bits. Each instance owns four families of square tables (16, 64, 256 and 1024
 * entries) that initContexts fills from the fixed lists and parseContexts later overwrites from
 * the bitstream. Both routes go through fillContextTable, which turns a list in diagonal order
 * into raster order and spreads 8x8 lists over the larger blocks.
 */
package com.fenrevia.image.heic.cabac;

/**
 * Context initialization and scan-order generation per the HEVC spec.
 */
public final class CabacContextInit {

    /**
     * Sixteen values, all 16, in diagonal scan order; used for every 4x4 table and as the 4x4
     * default in parseContexts.
     */
    private static int[] initTable0 = {
        16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16
    };

    /**
     * Sixty-four values in 8x8 diagonal order; feeds sets 0 to 2 (set 0 of the 1024 tables) and is
     * the default when sizeSet is below 3.
     */
    private static int[] initTableA = {
        16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 17, 16, 17, 16, 17, 18,
        17, 18, 18, 17, 18, 21, 19, 20, 21, 20, 19, 21, 24, 22, 22, 24,
        24, 22, 22, 24, 25, 25, 27, 30, 27, 25, 25, 29, 31, 35, 35, 31,
        29, 36, 41, 44, 41, 36, 47, 54, 54, 47, 65, 70, 65, 88, 88, 115
    };

    /**
     * Same layout as initTableA; feeds sets 3 to 5 (set 1 of the 1024 tables) and is the default
     * when sizeSet is 3.
     */
    private static int[] initTableB = {
        16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 17, 17, 17, 17, 17, 18,
        18, 18, 18, 18, 18, 20, 20, 20, 20, 20, 20, 20, 24, 24, 24, 24,
        24, 24, 24, 24, 25, 25, 25, 25, 25, 25, 25, 28, 28, 28, 28, 28,
        28, 33, 33, 33, 33, 33, 41, 41, 41, 41, 54, 54, 54, 71, 71, 91
    };

    private static final int[][] diagonalScanX = new int[6][];
    private static final int[][] diagonalScanY = new int[6][];
    private static final int[][] diagonalScanOrder = new int[6][];
    /**
     * Indexed by scan index 0 to 2 and by sizeLog - 2; each entry is (group << 16) | slot within
     * the group.
     */
    private static final int[][][] scanLookup = new int[3][4][];

    static {
        // Slot 0 is allocated but never filled, so its 16 entries stay 0; the 4x4 lookup relies on
        // this when it asks getScan(0, ...) for its single group at (0,0).
        diagonalScanX[0] = new int[16];
        diagonalScanY[0] = new int[16];
        diagonalScanOrder[0] = new int[16];
        for (int sizeLog = 1; sizeLog <= 5; sizeLog++) {
            int size = 1 << sizeLog;
            diagonalScanX[sizeLog] = new int[size * size];
            diagonalScanY[sizeLog] = new int[size * size];
            diagonalScanOrder[sizeLog] = new int[size * size];
            int[] sx = diagonalScanX[sizeLog];
            int sxo = 0;
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // y outer, x inner, so this walks row by row: (0,0), (1,0), (0,1), (1,1) for
                    // size 2.
                    sx[sxo++] = (x << 16) | y;
                }
            }
            int[] sy = diagonalScanY[sizeLog];
            int syo = 0;
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // y is packed in the high half, so read as (x << 16) | y this walks column by
                    // column: (0,0), (0,1), (1,0), (1,1) for size 2.
                    sy[syo++] = (y << 16) | x;
                }
            }
            int[] so = diagonalScanOrder[sizeLog];
            int soo = 0;
            // Walks anti-diagonals x + y = d, each from (0, d) up-right to (d, 0); points outside
            // the square are skipped but still advance the walk.
            int x0 = 0;
            int y0 = 0;
            while (true) {
                if (y0 >= 0) {
                    if (x0 < size && y0 < size) {
                        so[soo++] = (x0 << 16) | y0;
                    }
                    y0--;
                    x0++;
                } else {
                    // Leaving a diagonal leaves x0 at d + 1, so the next starts at (0, d + 1); the
                    // loop ends only here, once all size * size points are placed.
                    y0 = x0;
                    x0 = 0;
                    if (soo >= size * size) {
                        break;
                    }
                }
            }
        }
        // map every block position to (group index << 16) | index within its 4x4 group
        for (int sizeLog = 2; sizeLog <= 5; sizeLog++) {
            int size = 1 << sizeLog;
            for (int comp = 0; comp < 3; comp++) {
                if (scanLookup[comp][sizeLog - 2] == null) {
                    scanLookup[comp][sizeLog - 2] = new int[size * size];
                }
                int[] lookup = scanLookup[comp][sizeLog - 2];
                for (int i = 0; i < size; i++) {
                    for (int j = 0; j < size; j++) {
                        int oX = j, oY = i;
                        int si = i * size + j;
                        // The search starts past slot 15 of the last group and walks backward, so
                        // cg is decremented before each probe.
                        int cg = 16;
                        int iBase = 1 << (sizeLog - 2);
                        int lastGroup = iBase * iBase - 1;
                        // comp is passed as the scan index, so lookups 0, 1 and 2 follow diagonal,
                        // row and column orders; group positions come from the scan at sizeLog -
                        // 2, positions inside a group from the 4x4 scan.
                        int[] scan4x4 = getScan(sizeLog - 2, comp);
                        int[] scan2x2 = getScan(2, comp);
                        while (true) {
                            if (cg == 0) {
                                cg = 16;
                                lastGroup--;
                            }
                            cg--;
                            int bx = scan4x4[lastGroup] >> 16;
                            int by = scan4x4[lastGroup] & 65535;
                            // Example, 8x8 diagonal, target (5,1): group (1,0) is index 2 of the
                            // 2x2 scan and offset (1,1) is index 4 of the 4x4 scan, so the stored
                            // value is (2 << 16) | 4.
                            if (((bx << 2) + (scan2x2[cg] >> 16)) == oX && ((by << 2) + (scan2x2[cg] & 65535)) == oY) {
                                break;
                            }
                        }
                        lookup[si] = (lastGroup << 16) | cg;
                    }
                }
            }
        }
    }

    /**
     * Return the scan order for a given block size.
     *
     * @param sizeLog    log2 of block size (2=4x4, 3=8x8, 4=16x16, 5=32x32)
     * @param scanIdx    scan index (0=diagonal, 1=horizontal, 2=vertical)
     * @return packed int array: (x&lt;&lt;16)|y per entry
     */
    public static int[] getScan(int sizeLog, int scanIdx) {
        // Returns the shared static array itself, so callers must not write to it; any other
        // scanIdx gets a new empty array.
        switch (scanIdx) {
            case 0: return diagonalScanOrder[sizeLog];
            case 1: return diagonalScanX[sizeLog];
            case 2: return diagonalScanY[sizeLog];
            default: return new int[0];
        }
    }

    /**
     * Expects sizeLog 2 to 5 and cIdx 0 to 2, the same scan selection as getScan; the position
     * index is yD * size + xD.
     */
    static int lookupScan(int xD, int yD, int cIdx, int sizeLog) {
        return scanLookup[cIdx][sizeLog - 2][yD * (1 << sizeLog) + xD];
    }

    // Context tables sized by block dimension (NxN).
    int[][] contexts16;
    /**
     * Each family holds six raster-order NxN sets and stays null until initContexts runs;
     * SequenceParams.parseHeader tests contexts16 to decide whether to call it.
     */
    int[][] contexts64;
    int[][] contexts256;
    int[][] contexts1024;

    /**
     * Initialize context tables from the fixed tables.
     */
    final void initContexts() {
        // Allocates new arrays on every call, dropping earlier contents; in the 1024 family only
        // sets 0 and 1 are filled, so sets 2 to 5 stay zero.
        contexts16 = new int[6][16];
        contexts64 = new int[6][64];
        contexts256 = new int[6][256];
        contexts1024 = new int[6][1024];

        for (int set = 0; set < 6; set++) {
            fillContextTable(contexts16[set], initTable0, 0);
        }

        for (int set = 0; set < 3; set++) {
            fillContextTable(contexts64[set], initTableA, 1);
            fillContextTable(contexts64[set + 3], initTableB, 1);
        }

        for (int set = 0; set < 3; set++) {
            fillContextTable(contexts256[set], initTableA, 2);
            fillContextTable(contexts256[set + 3], initTableB, 2);
        }

        fillContextTable(contexts1024[0], initTableA, 3);
        fillContextTable(contexts1024[1], initTableB, 3);
    }

    /**
     * Writes a diagonal-ordered list into a raster table: type 0 is 4x4, type 1 is 8x8, and types
     * 2 and 3 spread each of 64 values over a 2x2 or 4x4 block of a 16- or 32-wide table; any
     * other type writes nothing.
     */
    private static void fillContextTable(int[] table, int[] init, int type) {
        switch (type) {
            case 0: {
                int[] scan = getScan(2, 0);
                for (int i = 0; i < 16; i++) {
                    table[(scan[i] >> 16) + (scan[i] & 65535) * 4] = init[i];
                }
            }
            break;
            case 1: {
                int[] scan = getScan(3, 0);
                for (int i = 0; i < 64; i++) {
                    table[(scan[i] >> 16) + (scan[i] & 65535) * 8] = init[i];
                }
            }
            break;
            case 2: {
                int[] scan = getScan(3, 0);
                for (int i = 0; i < 64; i++) {
                    for (int k = 0; k < 2; k++) {
                        for (int m = 0; m < 2; m++) {
                            // e.g. i = 1 is (0,1) in the 8x8 scan, so it fills indices 32, 33, 48
                            // and 49.
                            table[(scan[i] >> 16) * 2 + m + ((scan[i] & 65535) * 2 + k) * 16] = init[i];
                        }
                    }
                }
            }
            break;
            case 3: {
                int[] scan = getScan(3, 0);
                for (int i = 0; i < 64; i++) {
                    for (int k = 0; k < 4; k++) {
                        for (int m = 0; m < 4; m++) {
                            // e.g. i = 1 fills rows 4 to 7, columns 0 to 3: indices 128 to 131,
                            // 160 to 163 and so on.
                            table[(scan[i] >> 16) * 4 + m + ((scan[i] & 65535) * 4 + k) * 32] = init[i];
                        }
                    }
                }
            }
            break;
        }
    }

    /**
     * Parse scaling list data and expand it into the picture decoder's tables.
     */
    static void parseContexts(BitReader reader, PictureDecoder pictureDecoder) {
        // DC per sizeId and matrixId, kept so that a copied matrix also takes its source's DC.
        int[][] dcs = new int[4][6];
        for (int sizeId = 0; sizeId < 4; sizeId++) {
            int[][] scalingListRefs = new int[6][1024];
            // For sizeId 3 the step is 3, so only matrixId 0 and 3 are read.
            for (int matrixId = 0; matrixId < 6; matrixId += (sizeId == 3 ? 3 : 1)) {
                int sizeSet = (sizeId == 3 && matrixId != 0) ? 3 : matrixId;
                int size = (sizeId == 0) ? 16 : 64;
                int[] defaultScalingList = (sizeId == 0) ? initTable0 :
                        ((sizeSet < 3) ? initTableA : initTableB);
                byte spred = reader.readBit();
                int[] scaleListSmall = scalingListRefs[matrixId];
                int srcId = -1;
                int dc = 16;
                int coef, b;
                if (spred == 0) {
                    srcId = reader.readUnsignedExpGolomb();
                    dcs[sizeId][matrixId] = 16;
                    if (srcId == 0) {
                        if (sizeId == 0) {
                            System.arraycopy(initTable0, 0, scaleListSmall, 0, 16);
                        } else {
                            if (sizeSet < 3) {
                                System.arraycopy(initTableA, 0, scaleListSmall, 0, 64);
                            } else {
                                System.arraycopy(initTableB, 0, scaleListSmall, 0, 64);
                            }
                            System.arraycopy(defaultScalingList, 0, scaleListSmall, 0, size);
                        }
                    } else {
                        // The delta may reach matrixId / step; e.g. sizeId 3, matrixId 3, delta 1
                        // gives srcId 3 - 1 * 3 = 0. Larger values throw.
                        if (srcId < 0 || srcId > matrixId / (sizeId == 3 ? 3 : 1)) {
                            throw new IllegalStateException("Invalid scaling list reference: " + srcId);
                        }
                        srcId = matrixId - srcId * (sizeId == 3 ? 3 : 1);
                        System.arraycopy(scalingListRefs[srcId], 0, scaleListSmall, 0, size);
                        dc = dcs[sizeId][srcId];
                        dcs[sizeId][matrixId] = dcs[sizeId][srcId];
                    }
                } else {
                    int off = (sizeId == 0) ? 16 : 64;
                    // Each value is the previous one plus a signed delta, starting from 8, or from
                    // the DC for sizeId 2 and 3.
                    b = 8;
                    if (sizeId > 1) {
                        dc = b + reader.readSignedExpGolomb();
                        b = dc;
                        dcs[sizeId][matrixId] = dc;
                    }
                    for (coef = 0; coef < off; coef++) {
                        b += reader.readSignedExpGolomb();
                        // Wraps sums down to -256 into 0..255; e.g. 8 + (-10) = -2 becomes 254.
                        b = (b + 256) % 256;
                        scaleListSmall[coef] = b;
                    }
                }
                switch (sizeId) {
                    case 0: // 4x4 - use diagonal pattern
                        fillContextTable(pictureDecoder.bits.contexts16[matrixId], scaleListSmall, 0);
                        break;
                    case 1: // 8x8 - use diagonal pattern
                        fillContextTable(pictureDecoder.bits.contexts64[matrixId], scaleListSmall, 1);
                        break;
                    case 2: // 16x16 - use diagonal pattern, DC in 0,0
                        fillContextTable(pictureDecoder.bits.contexts256[matrixId], scaleListSmall, 2);
                        // Replaces the spread (0,0) entry with the DC; dc stays 16 when the
                        // default list was chosen.
                        pictureDecoder.bits.contexts256[matrixId][0] = dc;
                        break;
                    case 3: // 32x32 - use diagonal pattern, DC in 0,0
                        fillContextTable(pictureDecoder.bits.contexts1024[matrixId], scaleListSmall, 3);
                        pictureDecoder.bits.contexts1024[matrixId][0] = dc;
                        break;
                }
            }
        }
    }

}
