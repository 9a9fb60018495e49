/*
 * Builds the intra prediction of one square block of a component plane and writes it straight into
 * pd.planes. predict decides which neighbouring CTBs may be used: they must have the same
 * getUnitLevel value and tile as the current CTB and lie inside the picture. It copies the left,
 * corner and top reference samples in groups of four, fills the gaps, may smooth them, and then
 * predicts planar (mode 0), DC (mode 1) or angular (other modes). All work arrays are fields
 * reused by every call, so an instance serves one prediction at a time. The static methods choose
 * a filter value from the mode and derive three candidate modes from the left and top neighbours.
 */
package com.fenrevia.image.heic.cabac;

import java.util.Arrays;

public final class IntraPredictor {

    // reference samples: index 130 is the top-left corner, higher indices the top row, lower indices the left column
    private final int[] samples = new int[260];
    /**
     * Parallel to samples: true where a real neighbour sample was copied, which steers the gap
     * filling.
     */
    private final boolean[] availableFlags = new boolean[260];
    /**
     * The projected reference line for angular modes, with the same origin at 130; negative
     * offsets hold the extension taken from the other side.
     */
    private final int[] tempSamples = new int[65 * 4];
    /**
     * Smoothing output is kept apart so that every filter tap reads unfiltered inputs; only the
     * used range is copied back.
     */
    private final int[] filteredSamples = new int[260];
    private int size;
    private int component;
    private int x;
    private int y;
    private int stepX;
    private int stepY;
    private boolean leftAvailable;
    private boolean topAvailable;
    private boolean topRightAvailable;
    private boolean topLeftAvailable;
    private int leftCount;
    private int topCount;
    private int filledCount;
    /**
     * The first sample copied in scan order (up the left column, then the corner, then along the
     * top row). It seeds the bottom-most position when that position itself is missing.
     */
    private int corner;

    public void predict(PictureDecoder pd, SequenceParams sps, TileInfo tiles, int x0, int y0, int mode, int size, int component) {
        // Both arrays keep values from the previous call; clearing the flags makes every position
        // not copied this time go through gap filling.
        Arrays.fill(samples, 0);
        Arrays.fill(availableFlags, false);
        this.size = size;
        this.x = x0;
        this.y = y0;
        this.component = component;
        leftAvailable = topAvailable = topRightAvailable = topLeftAvailable = true;

        // These steps convert component coordinates to luma coordinates: 1 for luma, and the
        // subsampling factors for chroma.
        stepX = this.component == 0 ? 1 : sps.subWidth;
        stepY = this.component == 0 ? 1 : sps.subHeight;

        final int localX = this.x * stepX;
        final int localY = this.y * stepY;
        final int logCtb = sps.log2CtbSize;
        final int widthCtbs = sps.widthCtbs;

        if (localX == 0) {
            leftAvailable = false;
            topLeftAvailable = false;
        }
        if (localY == 0) {
            topAvailable = false;
            topLeftAvailable = false;
            topRightAvailable = false;
        }
        // The top-right is dropped when the block reaches the right picture edge.
        if (localX + this.size * stepX >= sps.picWidth) {
            topRightAvailable = false;
        }

        // CTB coordinates of the block and its neighbours, in luma samples. leftCtbX or topCtbY
        // can be -1 at a picture edge, but those values are only used while the matching flag is
        // still true.
        final int ctbX = localX >> logCtb;
        final int ctbY = localY >> logCtb;
        final int leftCtbX = (localX - 1) >> logCtb;
        final int rightCtbX = (localX + this.size * stepX) >> logCtb;
        final int topCtbY = (localY - 1) >> logCtb;

        final int curLevel = pd.getUnitLevel(ctbX, ctbY);
        final int leftLevel = leftAvailable ? pd.getUnitLevel(leftCtbX, ctbY) : -1;
        final int topLevel = topAvailable ? pd.getUnitLevel(ctbX, topCtbY) : -1;
        final int topRightLevel = topRightAvailable ? pd.getUnitLevel(rightCtbX, topCtbY) : -1;
        final int topLeftLevel = topLeftAvailable ? pd.getUnitLevel(leftCtbX, topCtbY) : -1;
        final int curTile = tiles.vertTileIdx[ctbX + widthCtbs * ctbY];
        final int leftTile = leftAvailable ? tiles.vertTileIdx[leftCtbX + widthCtbs * ctbY] : -1;
        final int topTile = topAvailable ? tiles.vertTileIdx[ctbX + widthCtbs * topCtbY] : -1;
        final int topLeftTile = topLeftAvailable ? tiles.vertTileIdx[leftCtbX + widthCtbs * topCtbY] : -1;
        final int topRightTile = topRightAvailable ? tiles.vertTileIdx[rightCtbX + widthCtbs * topCtbY] : -1;

        // A neighbour CTB stays usable only if both its level and its tile index equal those of
        // the current CTB; neighbours already ruled out hold -1 and stay unusable.
        if (leftLevel != curLevel || leftTile != curTile) {
            leftAvailable = false;
        }
        if (topLevel != curLevel || topTile != curTile) {
            topAvailable = false;
        }
        if (topLeftLevel != curLevel || topLeftTile != curTile) {
            topLeftAvailable = false;
        }
        if (topRightLevel != curLevel || topRightTile != curTile) {
            topRightAvailable = false;
        }

        // The rows from the block's top to the picture bottom, in component samples, rounded up
        // and capped at 2N (the left and below-left sides). Example: luma, picHeight 72, y 56, N
        // 16 gives 16, so no rows below the picture are read.
        leftCount = sps.picHeight - this.y * stepY;
        leftCount = (leftCount + stepY - 1) / stepY;
        if (leftCount > 2 * this.size) {
            leftCount = 2 * this.size;
        }
        topCount = sps.picWidth - this.x * stepX;
        topCount = (topCount + stepX - 1) / stepX;
        if (topCount > 2 * this.size) {
            topCount = 2 * this.size;
        }
        filledCount = 0;

        final int[] plane = pd.planes[this.component];
        final int stride = pd.getOutWidth(this.component);

        int px = this.x * stepX;
        int py = this.y * stepY;
        final int minTb = sps.log2MinTb;
        // Tile offset at the block's own position; neighbour groups with a larger offset are
        // rejected.
        final int curSampleTile = tiles.sampleTileOffsets[(px >> minTb) + sps.puGridWidth * (py >> minTb)];

        // Walks up the left column in groups of four, starting from the lowest row, and accepts or
        // rejects each group as a whole.
        for (int k = leftCount - 1; k >= 0; k -= 4) {
            if (leftAvailable) {
                int gx = (this.x - 1) * stepX;
                int gy = (this.y + k) * stepY;
                int neighTile = tiles.sampleTileOffsets[(gx >> minTb) + sps.puGridWidth * (gy >> minTb)];
                boolean ok = neighTile <= curSampleTile;
                // When tiles.cabacInit is nonzero, groups whose getCellType at their luma position
                // is nonzero are rejected as well.
                if (tiles.cabacInit != 0 && pd.getCellType((this.x - 1) * stepX, (this.y + k) * stepY) != 0) {
                    ok = false;
                }
                if (ok) {
                    if (filledCount == 0) {
                        corner = plane[this.x - 1 + (this.y + k) * stride];
                    }
                    for (int i = 0; i < 4; ++i) {
                        availableFlags[130 - k + i - 1] = ok;
                        samples[130 - k + i - 1] = plane[this.x - 1 + (this.y + k - i) * stride];
                    }
                    filledCount += 4;
                }
            }
        }

        if (topLeftAvailable) {
            int gx = (this.x - 1) * stepX;
            int gy = (this.y - 1) * stepY;
            int neighTile = tiles.sampleTileOffsets[(gx >> minTb) + sps.puGridWidth * (gy >> minTb)];
            boolean ok = neighTile <= curSampleTile;
            if (tiles.cabacInit != 0 && pd.getCellType((this.x - 1) * stepX, (this.y - 1) * stepY) != 0) {
                ok = false;
            }
            if (ok) {
                if (filledCount == 0) {
                    corner = plane[this.x - 1 + (this.y - 1) * stride];
                }
                samples[130] = plane[this.x - 1 + (this.y - 1) * stride];
                availableFlags[130] = ok;
                filledCount++;
            }
        }

        // Walks the top row left to right. Groups with k < N depend on topAvailable and later
        // groups on topRightAvailable.
        for (int k = 0; k < topCount; k += 4) {
            boolean topOk = k < this.size ? topAvailable : topRightAvailable;
            if (topOk) {
                int gx = (this.x + k) * stepX;
                int gy = (this.y - 1) * stepY;
                int neighTile = tiles.sampleTileOffsets[(gx >> minTb) + sps.puGridWidth * (gy >> minTb)];
                boolean ok = neighTile <= curSampleTile;
                if (tiles.cabacInit != 0 && pd.getCellType((this.x + k) * stepX, (this.y - 1) * stepY) != 0) {
                    ok = false;
                }
                if (ok) {
                    if (filledCount == 0) {
                        corner = plane[this.x + k + (this.y - 1) * stride];
                    }
                    for (int i = 0; i < 4; ++i) {
                        samples[k + 130 + i + 1] = plane[this.x + k + i + (this.y - 1) * stride];
                        availableFlags[k + 130 + i + 1] = true;
                    }
                    filledCount += 4;
                }
            }
        }

        int ctbSize = pd.getCtbSize(this.component);
        // Gap filling is needed unless all 4N + 1 positions were copied, 33 for N = 8.
        if (filledCount != 4 * this.size + 1) {
            if (filledCount == 0) {
                // With no neighbour at all, every position takes 1 << (ctbSize - 1).
                Arrays.fill(samples, 130 - 2 * this.size, 130 + 2 * this.size + 1, 1 << (ctbSize - 1));
            } else {
                // A missing bottom-most position takes corner. Each later missing entry then
                // copies the entry below it in index order, so values spread up the left column,
                // through the corner and along the top row.
                if (!availableFlags[130 - 2 * this.size]) {
                    samples[130 - 2 * this.size] = corner;
                }
                for (int k = -2 * this.size + 1; k <= 2 * this.size; ++k) {
                    if (!availableFlags[k + 130]) {
                        samples[k + 130] = samples[k + 130 - 1];
                    }
                }
            }
        }

        // Smoothing applies only when the SPS enables it, and only to luma or to 4:4:4 chroma.
        if (sps.intraSmoothingDisabled == 0 && (component == 0 || sps.chromaIdc == 3)) {
            final int[] s = samples;
            boolean filter = false;
            // Filtering needs a mode other than DC whose distance to mode 10 or 26 is above the
            // size's threshold. For example, N 16 with mode 12 has distance 2 > 1, so it filters;
            // mode 11 does not. 4x4 blocks never filter.
            switch (size) {
                case 32:
                    filter = mode != 1 && Math.min(Math.abs(mode - 26), Math.abs(mode - 10)) > 0;
                    break;
                case 16:
                    filter = mode != 1 && Math.min(Math.abs(mode - 26), Math.abs(mode - 10)) > 1;
                    break;
                case 8:
                    filter = mode != 1 && Math.min(Math.abs(mode - 26), Math.abs(mode - 10)) > 7;
                    break;
                case 4:
                    filter = false;
                    break;
                default:
                    break;
            }
            if (filter) {
                boolean strong = sps.strongIntraSmoothing != 0 && component == 0 && size == 32;
                if (strong) {
                    // The strong filter applies only to 32x32 luma and only if both sides are
                    // nearly linear: ends at 194 and 66, midpoints at 162 and 98, with a threshold
                    // of 8 at 8-bit depth.
                    strong = Math.abs(s[130] + s[194] - 2 * s[162]) < 1 << (sps.bitDepthLuma - 5)
                            && Math.abs(s[130] + s[66] - 2 * s[98]) < 1 << (sps.bitDepthLuma - 5);
                }

                Arrays.fill(filteredSamples, 0);
                if (strong) {
                    filteredSamples[130 - 2 * size] = s[130 - 2 * size];
                    filteredSamples[130 + 2 * size] = s[130 + 2 * size];
                    filteredSamples[130] = s[130];
                    // Linear ramps from the corner to each far end over 64 steps, rounded by +32
                    // >> 6; the two ends keep their values.
                    for (int k = 1; k <= 63; ++k) {
                        filteredSamples[130 - k] = s[130] + (k * (s[66] - s[130]) + 32 >> 6);
                        filteredSamples[k + 130] = s[130] + (k * (s[194] - s[130]) + 32 >> 6);
                    }
                } else {
                    filteredSamples[130 - 2 * size] = s[130 - 2 * size];
                    filteredSamples[130 + 2 * size] = s[130 + 2 * size];
                    for (int k = -(2 * size - 1); k <= 2 * size - 1; ++k) {
                        // [1 2 1] / 4 smoothing with the two ends kept: neighbours 10 and 40
                        // around 20 give (40 + 40 + 10 + 2) >> 2 = 23.
                        filteredSamples[k + 130] = s[k + 130 + 1] + 2 * s[k + 130] + s[k + 130 - 1] + 2 >> 2;
                    }
                }
                System.arraycopy(filteredSamples, 130 - 2 * size, s, 130 - 2 * size, 4 * size + 1);
            }
        }

        final int outStride = pd.getOutWidth(component);
        // Writes start at (x0, y0) in the component plane, whose stride is getOutWidth(component).
        final int outBase = pd.getOutWidth(component) * y0 + x0;
        switch (mode) {
            case 0: {
                final int[] s = samples;
                final int n = size;
                final int o = outBase;
                final int str = outStride;
                final int[] p = plane;
                int shift = BitReader.log2Floor(n);
                for (int yi = 0; yi < n; ++yi) {
                    for (int xi = 0; xi < n; ++xi) {
                        // Planar mode averages a horizontal blend (left sample toward the
                        // top-right) and a vertical blend (top sample toward the bottom-left).
                        // With every reference at 100 each output is (2N * 100 + N) >> (log2 N +
                        // 1) = 100.
                        p[o + xi + yi * str] = (((n - 1 - xi) * s[129 - yi] + (xi + 1) * s[n + 131] + (n - 1 - yi) * s[xi + 131] + (yi + 1) * s[129 - n]) + n) >> (shift + 1);
                    }
                }
                break;
            }
            case 1: {
                final int[] s = samples;
                final int comp = component;
                final int n = size;
                final int o = outBase;
                final int str = outStride;
                final int[] p = plane;
                int shift = BitReader.log2Floor(n);
                int sum = 0;
                for (int k = 0; k < n; ++k) {
                    // DC mode sums N top and N left samples, then rounds by N and shifts by log2 N
                    // + 1: N 4 with top 100 and left 60 gives (640 + 4) >> 3 = 80.
                    sum += s[k + 130 + 1] + s[130 - k - 1];
                }
                sum += n;
                sum >>= shift + 1;
                // Chroma and 32x32 blocks stay flat. Smaller luma blocks soften the first row and
                // first column toward their neighbours, and the corner sample also takes both
                // neighbours into account.
                if (comp != 0 || n >= 32) {
                    for (int yi = 0; yi < n; ++yi) {
                        for (int xi = 0; xi < n; ++xi) {
                            p[o + xi + yi * str] = sum;
                        }
                    }
                } else {
                    p[o] = (s[129] + 2 * sum + s[131] + 2) >> 2;
                    for (int xi = 1; xi < n; ++xi) {
                        p[o + xi] = (s[xi + 130 + 1] + 3 * sum + 2) >> 2;
                    }
                    for (int yi = 1; yi < n; ++yi) {
                        p[o + yi * str] = (s[130 - yi - 1] + 3 * sum + 2) >> 2;
                    }
                    for (int yi = 1; yi < n; ++yi) {
                        for (int xi = 1; xi < n; ++xi) {
                            p[o + xi + yi * str] = sum;
                        }
                    }
                }
                break;
            }
            default: {
                final int bits = component == 0 ? sps.bitDepthLuma : sps.bitDepthChroma;
                // noFilter turns off the edge adjustment after pure vertical or horizontal
                // prediction, when the SPS has implicitRdpcm and isNoFilter holds at the block.
                boolean noFilter = sps.implicitRdpcm != 0 && pd.isNoFilter(x0, y0);
                final int[] s = samples;
                final int comp = component;
                final int n = size;
                final int modeFinal = mode;
                final boolean noFilterFinal = noFilter;
                final int bitDepth = bits;
                final int o = outBase;
                final int str = outStride;
                final int[] p = plane;

                Arrays.fill(tempSamples, 0);
                int angle = AngleTable.intraPredAngle[modeFinal];
                int end = n << 1;
                // Modes 18 and above project from the top row. Lower modes use the same steps with
                // the left column as the reference and x and y swapped.
                if (modeFinal >= 18) {
                    for (int k = 0; k <= n; ++k) {
                        tempSamples[k + 130] = s[k + 130];
                    }
                    // Negative angles extend the reference to negative indices with left-column
                    // samples, which are located through invAngle with 8 fractional bits (+128
                    // rounds). This happens only when the projection reaches below -1.
                    if (angle < 0) {
                        int invAngle = AngleTable.invAngle[modeFinal - 11];
                        if ((n * angle >> 5) < -1) {
                            for (int k = n * angle >> 5; k < 0; ++k) {
                                tempSamples[k + 130] = s[130 - (k * invAngle + 128 >> 8)];
                            }
                        }
                    } else {
                        // Non-negative angles continue along the top-right samples N+1..2N.
                        for (int k = n + 1; k <= end; ++k) {
                            tempSamples[k + 130] = s[k + 130];
                        }
                    }
                    for (int yi = 0; yi < n; ++yi) {
                        for (int xi = 0; xi < n; ++xi) {
                            // Each row is offset by the whole part of (yi + 1) * angle / 32 and
                            // blends two samples by the remaining 1/32 fraction. Example: angle 13
                            // with yi 1 gives 26, so index 0 and weight 26: (6 * a + 26 * b + 16)
                            // >> 5.
                            int index = (yi + 1) * angle >> 5;
                            int coeff = (yi + 1) * angle & 0x1F;
                            if (coeff != 0) {
                                p[o + xi + yi * str] = (((32 - coeff) * tempSamples[xi + 130 + index + 1] + coeff * tempSamples[xi + 130 + index + 2] + 16) >> 5);
                            } else {
                                p[o + xi + yi * str] = tempSamples[xi + 130 + index + 1];
                            }
                        }
                    }
                    // Pure vertical luma below 32x32 moves the first column by half the change
                    // down the left side relative to the corner, clamped to the bit depth.
                    if (modeFinal == 26 && comp == 0 && n < 32 && !noFilterFinal) {
                        for (int yi = 0; yi < n; ++yi) {
                            p[o + yi * str] = BitReader.clampToBits(s[131] + (s[129 - yi] - s[130] >> 1), bitDepth);
                        }
                    }
                } else {
                    // The left column is read downward into tempSamples as though it were a top
                    // row.
                    for (int k = 0; k <= n; ++k) {
                        tempSamples[k + 130] = s[130 - k];
                    }
                    if (angle < 0) {
                        int invAngle = AngleTable.invAngle[modeFinal - 11];
                        if ((n * angle >> 5) < -1) {
                            for (int k = n * angle >> 5; k < 0; ++k) {
                                tempSamples[k + 130] = s[130 + (k * invAngle + 128 >> 8)];
                            }
                        }
                    } else {
                        for (int k = n + 1; k <= end; ++k) {
                            tempSamples[k + 130] = s[130 - k];
                        }
                    }
                    for (int yi = 0; yi < n; ++yi) {
                        for (int xi = 0; xi < n; ++xi) {
                            int index = (xi + 1) * angle >> 5;
                            int coeff = (xi + 1) * angle & 0x1F;
                            if (coeff != 0) {
                                p[o + xi + yi * str] = (((32 - coeff) * tempSamples[yi + 130 + index + 1] + coeff * tempSamples[yi + 130 + index + 2] + 16) >> 5);
                            } else {
                                p[o + xi + yi * str] = tempSamples[yi + 130 + index + 1];
                            }
                        }
                    }
                    // Pure horizontal luma below 32x32 makes the matching change to the first row,
                    // using the top side.
                    if (modeFinal == 10 && comp == 0 && n < 32 && !noFilterFinal) {
                        for (int yi = 0; yi < n; ++yi) {
                            p[o + yi] = BitReader.clampToBits(s[129] + (s[131 + yi] - s[130] >> 1), bitDepth);
                        }
                    }
                }
            }
        }
    }

    public static int filterMode(int cuPredMode, int intraPredMode, int component, int chromaIdc) {
        // && binds tighter than ||, so cuPredMode 2 applies to every component, while 3 applies
        // only to luma or 4:4:4 chroma. Modes 6..14 return 2, 22..30 return 1, and everything else
        // returns 0.
        if (cuPredMode == 2 || cuPredMode == 3 && (component == 0 || chromaIdc == 3)) {
            if (intraPredMode >= 6 && intraPredMode <= 14) {
                return 2;
            }
            if (intraPredMode >= 22 && intraPredMode <= 30) {
                return 1;
            }
        }
        return 0;
    }

    // fills three candidate modes: 0 planar, 1 DC, 26 vertical
    static void computeEdgeFlags(PictureDecoder pd, SequenceParams sps, int[] flags, int x0, int y0, int address, boolean leftAvailable, boolean topAvailable) {
        // Each side counts as 1 when its neighbour is unavailable, when getCellType there is
        // nonzero, or when hasEdgeFlag is set; otherwise its value is read from the grid at
        // address - 1 (left) or address - puGridWidth (above).
        int leftDepth;
        int topDepth;
        if (!leftAvailable) {
            leftDepth = 1;
        } else if ((pd.getCellType(x0 - 1, y0) != 0) || pd.hasEdgeFlag(x0 - 1, y0)) {
            leftDepth = 1;
        } else {
            leftDepth = pd.getDepthAtIndex(address - 1);
        }
        if (!topAvailable) {
            topDepth = 1;
        } else if ((pd.getCellType(x0, y0 - 1) != 0) || pd.hasEdgeFlag(x0, y0 - 1)) {
            topDepth = 1;
        } else {
            // The top side also counts as 1 when y0 is the first row of its CTB, so the grid is
            // never read from the CTB row above.
            if (y0 - 1 < ((y0 >> sps.log2CtbSize) << sps.log2CtbSize)) {
                topDepth = 1;
            } else {
                topDepth = pd.getDepthAtIndex(address - sps.puGridWidth);
            }
        }
        // Equal values of 2 or more give the value and its two angular neighbours, wrapping within
        // 2..33: 2 gives 2, 33, 3, and 10 gives 10, 9, 11. Equal values below 2 fall through to 0,
        // 1, 26.
        if (leftDepth == topDepth) {
            if (leftDepth >= 2) {
                flags[0] = leftDepth;
                flags[1] = 2 + (leftDepth - 2 - 1 + 32) % 32;
                flags[2] = 2 + (leftDepth - 2 + 1) % 32;
                return;
            } else {
                flags[0] = 0;
                flags[1] = 1;
            }
        } else {
            // Different values keep both. The third is 0 unless one of them is 0, then 1 unless
            // one is 1, and otherwise 26: left 0 with top 10 gives 0, 10, 1, and left 0 with top 1
            // gives 0, 1, 26.
            flags[0] = leftDepth;
            flags[1] = topDepth;
            if (leftDepth != 0 && topDepth != 0) {
                flags[2] = 0;
                return;
            }
            if (leftDepth != 1 && topDepth != 1) {
                flags[2] = 1;
                return;
            }
        }
        flags[2] = 26;
    }
}
