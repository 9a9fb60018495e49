/*
 * Codes one code block into an MQ-coded byte string. encode copies the block's coefficients from
 * its sub-band into bordered magnitude and sign arrays and finds how many bit planes the largest
 * magnitude needs. It then runs one cleanup pass on the top plane, followed by a significance,
 * refinement and cleanup pass on each lower plane. The passes share the significant, visited and
 * refined flags, and every decision goes through code, which updates that context's probability
 * state and hands finished bytes to byteOut. The pass count, the bytes and the leading zero bit
 * plane count end up in the CodeBlock.
 */
package com.fenrevia.image.jpeg2000.precinct;

import java.util.Arrays;

/**
 * Tier-1 coder of one code block: codes the quantised coefficients bit plane by bit plane, from
 * the highest plane that holds a 1, in significance, refinement and cleanup passes, through an
 * MQ arithmetic coder. Code block style 0: one codeword, terminated after the last pass.
 */
public final class BitplaneCoder {

    /**
     * Context indices beyond the zero, sign and refinement contexts 0 to 16; state and mps are
     * sized 19 to hold them.
     */
    private static final int RUN = 17;
    private static final int UNIFORM = 18;

    /**
     * MQ probability states: Qe, next state after an MPS, next state after an LPS, MPS switch
     */
    private static final int[] QE = {0x5601, 0x3401, 0x1801, 0x0AC1, 0x0521, 0x0221, 0x5601, 0x5401, 0x4801, 0x3801,
            0x3001, 0x2401, 0x1C01, 0x1601, 0x5601, 0x5401, 0x5101, 0x4801, 0x3801, 0x3401, 0x3001, 0x2801, 0x2401, 0x2201,
            0x1C01, 0x1801, 0x1601, 0x1401, 0x1201, 0x1101, 0x0AC1, 0x09C1, 0x08A1, 0x0521, 0x0441, 0x02A1, 0x0221, 0x0141,
            0x0111, 0x0085, 0x0049, 0x0025, 0x0015, 0x0009, 0x0005, 0x0001, 0x5601};
    private static final int[] NMPS = {1, 2, 3, 4, 5, 38, 7, 8, 9, 10, 11, 12, 13, 29, 15, 16, 17, 18, 19, 20, 21, 22, 23,
            24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 45, 46};
    private static final int[] NLPS = {1, 6, 9, 12, 29, 33, 6, 14, 14, 14, 17, 18, 20, 21, 14, 14, 15, 16, 17, 18, 19, 19,
            20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 46};
    /**
     * Indexed by state like the other tables; states from 15 up lie past its end, and code checks
     * the length before reading it.
     */
    private static final int[] SWITCH = {1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1};

    private final Tile tile;
    private final CodeBlockGroup group;
    private final CodeBlock block;

    private int width;
    private int height;
    /**
     * Rows are two samples wider than the block, and one zero row sits above and below, so
     * neighbour lookups at the edges need no bounds checks.
     */
    private int stride;
    private int[] magnitude;
    private byte[] negative;
    private byte[] significant;
    private byte[] visited;
    private byte[] refined;

    // MQ coder state
    private final int[] state = new int[19];
    private final int[] mps = new int[19];
    private int a;
    private int c;
    private int ct;
    private int bp;
    /**
     * out[0] is a spare byte before the first real one, so byteOut can look back at and carry into
     * out[bp] from the start.
     */
    private byte[] out;

    public BitplaneCoder(final Tile tile, final CodeBlockGroup group, final CodeBlock codeBlock) {
        this.tile = tile;
        this.group = group;
        this.block = codeBlock;
    }

    /**
     * Fills the code block's leading zero bit planes, pass count and data
     */
    public void encode() {
        width = block.x1 - block.x0;
        height = block.y1 - block.y0;
        stride = width + 2;
        final int size = stride * (height + 2);
        magnitude = new int[size];
        negative = new byte[size];
        significant = new byte[size];
        visited = new byte[size];
        refined = new byte[size];

        final int bandWidth = group.x1 - group.x0;
        int max = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Block coordinates are absolute in the sub-band, so they are shifted by the group
                // origin to index its row-major coefficient array.
                final float v = group.coefficients[(block.y0 - group.y0 + y) * bandWidth + block.x0 - group.x0 + x];
                final int i = (y + 1) * stride + x + 1;
                // The cast truncates toward zero, so 3.7 and -3.7 both give magnitude 3, and the
                // sign is kept apart.
                magnitude[i] = (int) Math.abs(v);
                negative[i] = (byte) (v < 0 ? 1 : 0);
                max = Math.max(max, magnitude[i]);
            }
        }

        // A block of zeros still gets one (empty) cleanup pass on the lowest plane.
        final int planes = Math.max(1, 32 - Integer.numberOfLeadingZeros(max));
        // For example, with 2 guard bits, exponent 10 and 5 coded planes, 2 + 10 - 1 - 5 = 6
        // leading zero planes.
        block.numLeadingZeroBitPlanes = tile.quant.guardBits + group.exponent - 1 - planes;

        // Only a first size guess; byteOut doubles the array when it fills.
        startCoder(width * height / 2 + 16);
        cleanup(planes - 1);
        for (int p = planes - 2; p >= 0; p--) {
            significancePass(p);
            refinementPass(p);
            cleanup(p);
        }
        // The top plane has one pass and every lower plane three, so 3 planes give 1 + 2 * 3 = 7
        // passes.
        block.encoded.passes = 3 * planes - 2;
        block.encoded.data = flush();
    }

    private void significancePass(final int p) {
        // Samples are scanned in stripes of four rows, column by column inside a stripe, the order
        // the decoder expects.
        for (int sy = 0; sy < height; sy += 4) {
            for (int x = 0; x < width; x++) {
                for (int y = sy; y < Math.min(sy + 4, height); y++) {
                    final int i = (y + 1) * stride + x + 1;
                    if (significant[i] == 0 && neighbours(i) != 0) {
                        codeSample(i, p);
                        // Marked even when the coded bit was 0, so that this plane's refinement
                        // and cleanup passes skip the sample.
                        visited[i] = 1;
                    }
                }
            }
        }
    }

    private void refinementPass(final int p) {
        for (int sy = 0; sy < height; sy += 4) {
            for (int x = 0; x < width; x++) {
                for (int y = sy; y < Math.min(sy + 4, height); y++) {
                    final int i = (y + 1) * stride + x + 1;
                    if (significant[i] != 0 && visited[i] == 0) {
                        // Context 16 once a sample has been refined before; on its first
                        // refinement, 15 if any neighbour is significant, else 14.
                        final int context = refined[i] != 0 ? 16 : neighbours(i) != 0 ? 15 : 14;
                        code(magnitude[i] >> p & 1, context);
                        refined[i] = 1;
                    }
                }
            }
        }
    }

    private void cleanup(final int p) {
        for (int sy = 0; sy < height; sy += 4) {
            final int end = Math.min(sy + 4, height);
            for (int x = 0; x < width; x++) {
                int y = sy;
                // Run mode is only tried on full four-row columns, so a last stripe of fewer rows
                // is always coded sample by sample.
                if (end - sy == 4 && runMode(sy, x)) {
                    int k = 0;
                    while (k < 4 && (magnitude[(sy + k + 1) * stride + x + 1] >> p & 1) == 0) {
                        k++;
                    }
                    // k is the row of the first 1 bit; one RUN symbol says whether the column
                    // holds one at all.
                    code(k < 4 ? 1 : 0, RUN);
                    if (k == 4) {
                        continue;
                    }
                    // Two uniform-context bits give k, high bit first: k = 2 is sent as 1 then 0.
                    // That sample's bit is known to be 1, so only its sign follows.
                    code(k >> 1, UNIFORM);
                    code(k & 1, UNIFORM);
                    final int i = (sy + k + 1) * stride + x + 1;
                    codeSign(i);
                    significant[i] = 1;
                    y = sy + k + 1;
                }
                for (; y < end; y++) {
                    final int i = (y + 1) * stride + x + 1;
                    if (significant[i] == 0 && visited[i] == 0) {
                        codeSample(i, p);
                    }
                }
            }
        }
        // Cleared after each cleanup so the next plane's significance pass starts with no sample
        // marked.
        Arrays.fill(visited, (byte) 0);
    }

    /**
     * True when the four samples of a stripe column are insignificant, unvisited and have no
     * significant neighbour
     */
    private boolean runMode(final int sy, final int x) {
        for (int k = 0; k < 4; k++) {
            final int i = (sy + k + 1) * stride + x + 1;
            if (significant[i] != 0 || visited[i] != 0 || neighbours(i) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Codes the bit of an insignificant sample with its zero coding context, then its sign
     */
    private void codeSample(final int i, final int p) {
        final int bit = magnitude[i] >> p & 1;
        code(bit, zeroContext(i));
        if (bit != 0) {
            codeSign(i);
            significant[i] = 1;
        }
    }

    private int neighbours(final int i) {
        return significant[i - 1] + significant[i + 1] + significant[i - stride] + significant[i + stride]
                + significant[i - stride - 1] + significant[i - stride + 1] + significant[i + stride - 1] + significant[i + stride + 1];
    }

    /**
     * For LL and LH a sample with one horizontal, no vertical and one diagonal significant
     * neighbour gets context 6.
     */
    private int zeroContext(final int i) {
        int h = significant[i - 1] + significant[i + 1];
        int v = significant[i - stride] + significant[i + stride];
        final int d = significant[i - stride - 1] + significant[i - stride + 1] + significant[i + stride - 1] + significant[i + stride + 1];
        // For HH the diagonal count decides first and horizontal plus vertical only refines it.
        if (group.type == 3) {
            final int hv = h + v;
            if (d >= 3) {
                return 8;
            } else if (d == 2) {
                return hv >= 1 ? 7 : 6;
            } else if (d == 1) {
                return hv >= 2 ? 5 : hv == 1 ? 4 : 3;
            }
            return hv >= 2 ? 2 : hv;
        }
        if (group.type == 2) {
            // HL: horizontal and vertical neighbours swap roles
            final int t = h;
            h = v;
            v = t;
        }
        if (h == 2) {
            return 8;
        } else if (h == 1) {
            return v >= 1 ? 7 : d >= 1 ? 6 : 5;
        } else if (v > 0) {
            return 2 + v;
        }
        // With no horizontal or vertical neighbours, two or more diagonal ones all map to context
        // 2.
        return d >= 2 ? 2 : d;
    }

    private void codeSign(final int i) {
        // Each sum counts +1 per significant positive neighbour and -1 per negative one, clipped
        // to -1..1.
        final int h = Math.max(-1, Math.min(1, contribution(i - 1) + contribution(i + 1)));
        final int v = Math.max(-1, Math.min(1, contribution(i - stride) + contribution(i + stride)));
        final int flip = h < 0 || h == 0 && v < 0 ? 1 : 0;
        // The coded bit is the sign XOR the predicted sign. With h = -1 and v = 1, flip is 1 and
        // the context is 12 - 1 = 11.
        final int context = h == 0 ? 9 + Math.abs(v) : 12 + (h * v);
        code(negative[i] ^ flip, context);
    }

    private int contribution(final int i) {
        return significant[i] == 0 ? 0 : negative[i] != 0 ? -1 : 1;
    }

    private void startCoder(final int capacity) {
        Arrays.fill(state, 0);
        Arrays.fill(mps, 0);
        state[0] = 4;
        state[RUN] = 3;
        state[UNIFORM] = 46;
        a = 0x8000;
        c = 0;
        ct = 12;
        bp = 0;
        out = new byte[capacity];
    }

    private void code(final int bit, final int context) {
        final int s = state[context];
        final int qe = QE[s];
        a -= qe;
        // When the interval stays at or above 0x8000 after an MPS, neither renormalisation nor a
        // state change is needed.
        if (bit == mps[context]) {
            if ((a & 0x8000) != 0) {
                c += qe;
                return;
            }
            if (a < qe) {
                a = qe;
            } else {
                c += qe;
            }
            state[context] = NMPS[s];
        } else {
            if (a < qe) {
                c += qe;
            } else {
                a = qe;
            }
            // SWITCH covers only the first 15 states; from state 15 on the MPS never flips.
            if (s < SWITCH.length && SWITCH[s] != 0) {
                mps[context] = 1 - mps[context];
            }
            state[context] = NLPS[s];
        }
        // Doubles a and c until a is back above 0x8000; each 8 shifts, or 7 after a 0xFF, one byte
        // leaves c.
        do {
            a <<= 1;
            c <<= 1;
            if (--ct == 0) {
                byteOut();
            }
        } while ((a & 0x8000) == 0);
    }

    private void byteOut() {
        // Checked before writing because out[++bp] may need one more slot.
        if (bp + 1 >= out.length) {
            out = Arrays.copyOf(out, out.length * 2);
        }
        // After a 0xFF any carry can no longer reach that byte, so the next one takes only 7 bits.
        if (out[bp] == (byte) 0xFF) {
            put7();
        } else if (c < 0x8000000) {
            out[++bp] = (byte) (c >>> 19);
            c &= 0x7FFFF;
            ct = 8;
        } else {
            // A carry out of c propagates into the byte already written.
            out[bp]++;
            if (out[bp] == (byte) 0xFF) {
                c &= 0x7FFFFFF;
                put7();
            } else {
                out[++bp] = (byte) (c >>> 19);
                c &= 0x7FFFF;
                ct = 8;
            }
        }
    }

    // after 0xFF only 7 bits go into the next byte
    private void put7() {
        out[++bp] = (byte) (c >>> 20);
        c &= 0xFFFFF;
        ct = 7;
    }

    /**
     * Sets as many low bits of c as stay within c + a, then pushes the rest out with two byteOut
     * calls.
     */
    private byte[] flush() {
        final int top = c + a;
        c |= 0xFFFF;
        if (c >= top) {
            c -= 0x8000;
        }
        c <<= ct;
        byteOut();
        c <<= ct;
        byteOut();
        // out[0] is the byte before the first one; a final 0xFF is left out
        final int end = out[bp] == (byte) 0xFF ? bp : bp + 1;
        // Copying from 1 drops the spare leading byte.
        return Arrays.copyOfRange(out, 1, end);
    }
}
