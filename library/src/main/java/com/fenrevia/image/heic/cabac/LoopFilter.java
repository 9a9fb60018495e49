/*
 * Filters a fully decoded picture in place in picture.planes. apply marks transform block edges on
 * a 4x4 luma grid from each coding unit's split bits, deblocks every vertical edge, then every
 * horizontal one, and finally runs sample adaptive offset. The horizontal pass reads samples the
 * vertical pass has already changed, so the order is fixed. SAO classifies from copies of the
 * deblocked planes and writes into the live planes, so offsets already written in one coding tree
 * block never change a neighbour's classification. Per-slice deblocking parameters come from the
 * slice header looked up for each coding tree block, and tile indices come from the TileInfo.
 */
package com.fenrevia.image.heic.cabac;

/**
 * The in-loop filters of a decoded intra picture, applied once all its slices are decoded: the deblocking filter
 * (H.265 8.7.2) on the transform block edges of the 8x8 grid, then sample adaptive offset (8.7.3) with the
 * parameters the slice data carried for each coding tree block.
 */
final class LoopFilter {

    /**
     * Indexed by the clipped luma Q (0..51, 52 entries), then shifted left by bitDepth - 8.
     */
    private static final int[] BETA = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 7, 8, 9, 10, 11, 12, 13, 14,
            15, 16, 17, 18, 20, 22, 24, 26, 28, 30, 32, 34, 36, 38, 40, 42, 44, 46, 48, 50, 52, 54, 56, 58, 60, 62, 64};

    /**
     * Indexed by Q + 2 + tc offset, clipped to 0..53 (54 entries).
     */
    private static final int[] TC = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 5, 5, 6, 6, 7, 8, 9, 10, 11, 13, 14, 16, 18, 20, 22, 24};

    /** edge offset neighbours (dx, dy) of the two samples compared, by class */
    private static final int[][] EDGE = {{-1, 0, 1, 0}, {0, -1, 0, 1}, {-1, -1, 1, 1}, {1, -1, -1, 1}};

    private final PictureDecoder picture;
    private final SequenceParams sps;
    private final TileInfo pps;

    /** per 4x4 luma block: 1 = vertical edge on its left side, 2 = horizontal edge on its top side */
    private final byte[] edges;
    /**
     * Cells per row of the 4x4 grid, rounded up so a partial column at the right edge still has
     * one: width 102 gives (102 + 3) >> 2 = 26.
     */
    private final int columns;

    private LoopFilter(final PictureDecoder picture, final SequenceParams sps, final TileInfo pps) {
        this.picture = picture;
        this.sps = sps;
        this.pps = pps;
        columns = (picture.width + 3) >> 2;
        edges = new byte[columns * ((picture.height + 3) >> 2)];
    }

    /**
     * Every stage works on the same planes, so these calls must run in exactly this order.
     */
    static void apply(final PictureDecoder picture, final SequenceParams sps, final TileInfo pps) {
        final LoopFilter filter = new LoopFilter(picture, sps, pps);
        filter.findEdges();
        filter.deblock(true);
        filter.deblock(false);
        filter.sampleAdaptiveOffset();
    }

    private TransformBlock slice(final int x, final int y) {
        // Raster address of the containing CTB; with log2CtbSize 6 and widthCtbs 10, (130, 70)
        // gives 2 + 1 * 10 = 12, and the header is the picture.transforms entry at the index
        // getUnitDepthAt returns for it.
        final int ctb = (x >> sps.log2CtbSize) + (y >> sps.log2CtbSize) * sps.widthCtbs;
        return picture.transforms.get(picture.getUnitDepthAt(ctb));
    }

    private int tile(final int x, final int y) {
        return pps.vertTileIdx[(x >> sps.log2CtbSize) + (y >> sps.log2CtbSize) * sps.widthCtbs];
    }

    /** samples that the filters leave alone: lossless coding units and PCM with its loop filter off */
    private boolean isFixed(final int x, final int y) {
        return picture.isNoFilter(x, y) || (sps.saoEnabled != 0 && picture.hasEdgeFlag(x, y));
    }

    /** marks the transform block edges of every coding unit, from its split_transform_flag bits */
    private void findEdges() {
        // Scans at minimum coding block spacing; positions where getCellDepth returns 0 are
        // skipped, the others are walked as a transform tree of that log2 size.
        final int step = 1 << sps.log2MinCb;
        for (int y = 0; y < picture.height; y += step) {
            for (int x = 0; x < picture.width; x += step) {
                final int log2 = picture.getCellDepth(x, y);
                if (log2 != 0) {
                    markTransformTree(x, y, log2, 0);
                }
            }
        }
    }

    private void markTransformTree(final int x, final int y, final int log2, final int depth) {
        // Bit `depth` of the flags stored at a node's top-left says whether that node splits; a
        // split 32x32 at depth 0 recurses into four 16x16 quadrants at depth 1.
        if ((picture.getTransformFlags(x, y) & (1 << depth)) != 0) {
            final int half = 1 << (log2 - 1);
            markTransformTree(x, y, log2 - 1, depth + 1);
            markTransformTree(x + half, y, log2 - 1, depth + 1);
            markTransformTree(x, y + half, log2 - 1, depth + 1);
            markTransformTree(x + half, y + half, log2 - 1, depth + 1);
            return;
        }
        final int size = 1 << log2;
        // A leaf marks its left and top edges in 4-sample steps, only when that edge lies on the
        // 8x8 grid and only inside the picture; a 4x4 leaf at x = 4 marks no vertical edge, while
        // a 16x16 leaf at (8, 0) sets bit 1 on column 2, rows 0..3, and bit 2 on columns 2..5 of
        // row 0.
        for (int i = 0; i < size; i += 4) {
            if ((x & 7) == 0 && y + i < picture.height) {
                edges[(x >> 2) + ((y + i) >> 2) * columns] |= 1;
            }
            if ((y & 7) == 0 && x + i < picture.width) {
                edges[((x + i) >> 2) + (y >> 2) * columns] |= 2;
            }
        }
    }

    /**
     * Whether the edge at q0 (x, y) towards p0 (px, py) is filtered (filterEdgeFlag with bS 2: every edge of an
     * intra picture)
     */
    private boolean isFiltered(final int x, final int y, final int px, final int py, final int direction) {
        // A negative p position is the picture border, which is never filtered.
        if (px < 0 || py < 0 || (edges[(x >> 2) + (y >> 2) * columns] & direction) == 0) {
            return false;
        }
        final TransformBlock slice = slice(x, y);
        if (slice.deblockingOff != 0) {
            return false;
        }
        // Slices are told apart by getUnitLevel of the two CTBs, and only the q side's header
        // decides whether a slice boundary may be crossed.
        if (slice.acrossSlices == 0 && picture.getUnitLevel(x >> sps.log2CtbSize, y >> sps.log2CtbSize)
                != picture.getUnitLevel(px >> sps.log2CtbSize, py >> sps.log2CtbSize)) {
            return false;
        }
        // A tile boundary blocks the edge only when tiles are enabled and crossing them is off.
        return pps.loopFilterAcrossTiles != 0 || pps.tilesEnabled == 0 || tile(x, y) == tile(px, py);
    }

    private void deblock(final boolean vertical) {
        // direction is the bit findEdges set: 1 for vertical edges, 2 for horizontal ones.
        final int dx = vertical ? 1 : 0, dy = vertical ? 0 : 1, direction = vertical ? 1 : 2;
        final int[] luma = picture.planes[0];
        final int stride = picture.getOutWidth(0);
        final int max = (1 << sps.bitDepthLuma) - 1;
        for (int y = 0; y < picture.height; y += 4) {
            for (int x = 0; x < picture.width; x += 4) {
                final int px = x - dx, py = y - dy;
                if (!isFiltered(x, y, px, py, direction)) {
                    continue;
                }
                final TransformBlock slice = slice(x, y);
                // Rounded-up mean of the values getCellTag returns on the two sides: 30 and 33
                // give (64) >> 1 = 32.
                final int qp = (picture.getCellTag(x, y) + picture.getCellTag(px, py) + 1) >> 1;
                final int beta = BETA[clip(0, 51, qp + slice.betaOffset)] << (sps.bitDepthLuma - 8);
                // With qp 32 and zero offsets, beta = BETA[32] = 26 and tc = TC[34] = 3; at 10
                // bits both are shifted left by 2, giving 104 and 12.
                final int tc = TC[clip(0, 53, qp + 2 + slice.tcOffset)] << (sps.bitDepthLuma - 8);
                // along the edge: line k at q0 + k * along; across: samples step by across
                final int along = vertical ? stride : 1, across = vertical ? 1 : stride;
                final int q0 = x + y * stride;
                // A side is written only when isFixed is false for it, so each side can be left
                // untouched on its own.
                filterLuma(luma, q0, along, across, beta, tc, max, !isFixed(px, py), !isFixed(x, y));
            }
        }
        if (picture.getChromaFormat() == 0) {
            return;
        }
        final int subW = sps.subWidth, subH = sps.subHeight;
        // Chroma edges lie every 8 chroma samples across the edge and are taken one sample line at
        // a time along it; starting at 8 skips the picture border.
        final int stepX = vertical ? 8 : 1, stepY = vertical ? 1 : 8;
        final int width = picture.getDecodedWidth(1), height = picture.planes[1].length / picture.getOutWidth(1);
        for (int c = 1; c < 3; c++) {
            final int[] plane = picture.planes[c];
            final int cStride = picture.getOutWidth(c);
            final int offset = c == 1 ? pps.sliceQpDelta : pps.sliceTcOffset;
            final int cMax = (1 << sps.bitDepthChroma) - 1;
            for (int yc = vertical ? 0 : 8; yc < height; yc += stepY) {
                for (int xc = vertical ? 8 : 0; xc < width; xc += stepX) {
                    // Back to luma coordinates for the edge and slice lookups: in 4:2:0, xc = 8
                    // maps to x = 16.
                    final int x = xc * subW, y = yc * subH;
                    final int px = x - dx, py = y - dy;
                    if (!isFiltered(x, y, px, py, direction)) {
                        continue;
                    }
                    final int qpi = ((picture.getCellTag(x, y) + picture.getCellTag(px, py) + 1) >> 1) + offset;
                    // Format 1 maps Q through mapChromaQp; other formats only cap it at 51.
                    final int qpc = picture.getChromaFormat() == 1 ? TransformUtil.mapChromaQp(qpi) : Math.min(qpi, 51);
                    final int tc = TC[clip(0, 53, qpc + 2 + slice(x, y).tcOffset)] << (sps.bitDepthChroma - 8);
                    final int q = xc + yc * cStride, a = vertical ? 1 : cStride;
                    final int p0 = plane[q - a], p1 = plane[q - 2 * a], q0 = plane[q], q1 = plane[q + a];
                    // Chroma uses only the normal one-sample filter: p1 = p0 = 100, q0 = q1 = 120
                    // and tc = 3 give (80 + 100 - 120 + 4) >> 3 = 8, clipped to 3, so p0 becomes
                    // 103 and q0 117.
                    final int delta = clip(-tc, tc, ((((q0 - p0) << 2) + p1 - q1 + 4) >> 3));
                    if (!isFixed(px, py)) {
                        plane[q - a] = clip(0, cMax, p0 + delta);
                    }
                    if (!isFixed(x, y)) {
                        plane[q] = clip(0, cMax, q0 - delta);
                    }
                }
            }
        }
    }

    /** one 4-line luma edge segment (8.7.2.5.3, 8.7.2.5.6, 8.7.2.5.7) */
    private static void filterLuma(final int[] s, final int q0, final int along, final int a, final int beta,
                                   final int tc, final int max, final boolean filterP, final boolean filterQ) {
        final int l3 = q0 + 3 * along;
        final int dp0 = Math.abs(s[q0 - 3 * a] - 2 * s[q0 - 2 * a] + s[q0 - a]);
        final int dp3 = Math.abs(s[l3 - 3 * a] - 2 * s[l3 - 2 * a] + s[l3 - a]);
        final int dq0 = Math.abs(s[q0 + 2 * a] - 2 * s[q0 + a] + s[q0]);
        final int dq3 = Math.abs(s[l3 + 2 * a] - 2 * s[l3 + a] + s[l3]);
        // One sum over both sides and both lines decides whether any of the four lines is
        // filtered.
        if (dp0 + dq0 + dp3 + dq3 >= beta) {
            return;
        }
        // Strong filtering needs both sampled lines to pass.
        final boolean strong = strong(s, q0, a, 2 * (dp0 + dq0), beta, tc) && strong(s, l3, a, 2 * (dp3 + dq3), beta, tc);
        // Side activity below (beta * 1.5) >> 3 also lets the normal filter change p1 or q1; beta
        // 64 gives (64 + 32) >> 3 = 12.
        final boolean filterP1 = dp0 + dp3 < ((beta + (beta >> 1)) >> 3);
        final boolean filterQ1 = dq0 + dq3 < ((beta + (beta >> 1)) >> 3);
        for (int k = 0; k < 4; k++) {
            final int q = q0 + k * along;
            // Every value is read into a local before any write to its line, so the write order
            // below does not matter.
            final int p0 = s[q - a], p1 = s[q - 2 * a], p2 = s[q - 3 * a], p3 = s[q - 4 * a];
            final int v0 = s[q], v1 = s[q + a], v2 = s[q + 2 * a], v3 = s[q + 3 * a];
            if (strong) {
                if (filterP) {
                    // The strong filter rewrites three samples per side, each held within 2 * tc
                    // of its value before filtering.
                    s[q - a] = clip(p0 - 2 * tc, p0 + 2 * tc, (p2 + 2 * p1 + 2 * p0 + 2 * v0 + v1 + 4) >> 3);
                    s[q - 2 * a] = clip(p1 - 2 * tc, p1 + 2 * tc, (p2 + p1 + p0 + v0 + 2) >> 2);
                    s[q - 3 * a] = clip(p2 - 2 * tc, p2 + 2 * tc, (2 * p3 + 3 * p2 + p1 + p0 + v0 + 4) >> 3);
                }
                if (filterQ) {
                    s[q] = clip(v0 - 2 * tc, v0 + 2 * tc, (p1 + 2 * p0 + 2 * v0 + 2 * v1 + v2 + 4) >> 3);
                    s[q + a] = clip(v1 - 2 * tc, v1 + 2 * tc, (p0 + v0 + v1 + v2 + 2) >> 2);
                    s[q + 2 * a] = clip(v2 - 2 * tc, v2 + 2 * tc, (p0 + v0 + v1 + 3 * v2 + 2 * v3 + 4) >> 3);
                }
            } else {
                // Normal filter offset: v0 - p0 = 16 with v1 - p1 = 0 gives (144 + 8) >> 4 = 9; a
                // line whose offset reaches 10 * tc is left as it is.
                int delta = (9 * (v0 - p0) - 3 * (v1 - p1) + 8) >> 4;
                if (Math.abs(delta) >= tc * 10) {
                    continue;
                }
                delta = clip(-tc, tc, delta);
                if (filterP) {
                    s[q - a] = clip(0, max, p0 + delta);
                    if (filterP1) {
                        // The p1 step is the delta-adjusted gap to the average of p2 and p0,
                        // halved and held within tc / 2.
                        s[q - 2 * a] = clip(0, max, p1 + clip(-(tc >> 1), tc >> 1, (((p2 + p0 + 1) >> 1) - p1 + delta) >> 1));
                    }
                }
                if (filterQ) {
                    s[q] = clip(0, max, v0 - delta);
                    if (filterQ1) {
                        s[q + a] = clip(0, max, v1 + clip(-(tc >> 1), tc >> 1, (((v2 + v0 + 1) >> 1) - v1 - delta) >> 1));
                    }
                }
            }
        }
    }

    private static boolean strong(final int[] s, final int q, final int a, final int dpq, final int beta, final int tc) {
        // Three tests: low side activity, flat outer samples on each side, and a small step across
        // the edge.
        return dpq < (beta >> 2) && Math.abs(s[q - 4 * a] - s[q - a]) + Math.abs(s[q] - s[q + 3 * a]) < (beta >> 3)
                && Math.abs(s[q - a] - s[q]) < ((5 * tc + 1) >> 1);
    }

    private static int clip(final int min, final int max, final int v) {
        // Gives min when v is below it, otherwise v capped at max.
        return v < min ? min : Math.min(v, max);
    }

    /** sample adaptive offset, per coding tree block and component, from a copy of the deblocked planes */
    private void sampleAdaptiveOffset() {
        final int components = picture.getChromaFormat() == 0 ? 1 : 3;
        final int[][] deblocked = new int[components][];
        for (int c = 0; c < components; c++) {
            // Classification reads these copies, so a sample SAO has already rewritten in one CTB
            // never changes the category of a sample in the next.
            deblocked[c] = picture.planes[c].clone();
        }
        for (int ctbY = 0; ctbY < sps.heightCtbs; ctbY++) {
            for (int ctbX = 0; ctbX < sps.widthCtbs; ctbX++) {
                final QuantParams params = picture.getUnitParams(ctbX, ctbY);
                // CTBs without parameters keep their deblocked samples.
                if (params == null) {
                    continue;
                }
                for (int c = 0; c < components; c++) {
                    // Two bits per component: 0 off, 1 band offset, anything else edge offset;
                    // flags 0b100110 give types 2, 1 and 2.
                    final int type = (params.flags >> (2 * c)) & 3;
                    if (type != 0) {
                        offsetBlock(params, c, type, ctbX, ctbY, deblocked[c]);
                    }
                }
            }
        }
    }

    private void offsetBlock(final QuantParams params, final int c, final int type, final int ctbX, final int ctbY,
                             final int[] in) {
        final int subW = c == 0 ? 1 : sps.subWidth, subH = c == 0 ? 1 : sps.subHeight;
        final int stride = picture.getOutWidth(c);
        final int width = picture.getDecodedWidth(c), height = picture.planes[c].length / stride;
        // CTB bounds in this component's samples, clipped to the plane: with log2CtbSize 6 in
        // 4:2:0 chroma, ctbX 2 gives x0 = 128 / 2 = 64 and x1 = min(width, 96).
        final int x0 = (ctbX << sps.log2CtbSize) / subW, y0 = (ctbY << sps.log2CtbSize) / subH;
        final int x1 = Math.min(width, x0 + sps.ctbSize / subW), y1 = Math.min(height, y0 + sps.ctbSize / subH);
        final int bitDepth = c == 0 ? sps.bitDepthLuma : sps.bitDepthChroma;
        final int max = (1 << bitDepth) - 1;
        final int[] offsets = params.table[c];
        final int[] out = picture.planes[c];
        // The edge class is the matching 2-bit field of params.index and picks the neighbour pair.
        final int[] neighbours = EDGE[(params.index >> (2 * c)) & 3];
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                // Luma position of the sample, for isFixed and the slice and tile checks.
                final int lx = x * subW, ly = y * subH;
                if (isFixed(lx, ly)) {
                    continue;
                }
                final int v = in[x + y * stride];
                int k;
                if (type == 1) {
                    // Band is the top five bits minus the start band, modulo 32, and only four
                    // bands get offsets: at 8 bits v = 100 gives 100 >> 3 = 12, and start 10 gives
                    // band 2, so k = 2.
                    final int band = ((v >> (bitDepth - 5)) - params.weights[c]) & 31;
                    k = band < 4 ? band : -1;
                } else {
                    final int ax = x + neighbours[0], ay = y + neighbours[1], bx = x + neighbours[2], by = y + neighbours[3];
                    // A sample whose neighbour is outside the plane or behind a boundary that may
                    // not be crossed keeps its value.
                    if (ax < 0 || ay < 0 || bx < 0 || by < 0 || ax >= width || bx >= width || ay >= height || by >= height
                            || !sameFilterArea(lx, ly, ax * subW, ay * subH) || !sameFilterArea(lx, ly, bx * subW, by * subH)) {
                        continue;
                    }
                    // edge runs 0..4: v = 50 with neighbours 60 and 55 gives 2 - 1 - 1 = 0, so k =
                    // 0; v equal to both neighbours gives 2 and no offset.
                    final int edge = 2 + Integer.signum(v - in[ax + ay * stride]) + Integer.signum(v - in[bx + by * stride]);
                    // categories 1..4: local minimum, concave corner, convex corner, local maximum
                    k = edge == 2 ? -1 : edge < 2 ? edge : edge - 1;
                }
                if (k >= 0) {
                    // Reads from the copy and writes to the live plane, clipped to the component's
                    // sample range.
                    out[x + y * stride] = clip(0, max, v + offsets[k]);
                }
            }
        }
    }

    /** whether SAO of the sample at (x, y) may use the one at (nx, ny) (luma positions) */
    private boolean sameFilterArea(final int x, final int y, final int nx, final int ny) {
        final int level = picture.getUnitLevel(x >> sps.log2CtbSize, y >> sps.log2CtbSize);
        final int other = picture.getUnitLevel(nx >> sps.log2CtbSize, ny >> sps.log2CtbSize);
        if (level != other) {
            // When the two positions have different getUnitLevel values, the acrossSlices flag of
            // the one with the greater value decides.
            final TransformBlock later = level > other ? slice(x, y) : slice(nx, ny);
            if (later.acrossSlices == 0) {
                return false;
            }
        }
        return pps.loopFilterAcrossTiles != 0 || pps.tilesEnabled == 0 || tile(x, y) == tile(nx, ny);
    }
}
