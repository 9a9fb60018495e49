/*
 * Turns residual blocks into sample changes and back, for an H.265 decoder and a simple 8-bit
 * encoder. Decoding scales coefficients, runs the two-stage inverse DST or DCT (or transform skip
 * and residual DPCM), then addResidual clips the result into a sample plane. Encoding runs
 * forward, then quantize; dequantize and inverseTransform rebuild the prediction plus residual the
 * decoder will see. Both directions share the DCT matrix built once in the static block and the
 * DST table. Every block is a row-major int array of size*size.
 */
package com.fenrevia.image.heic.cabac;

/**
 * Scaling, transforms and residual reconstruction of H.265 8.6 (decoding) and the forward transforms and quantiser
 * the encoder uses; blocks are row-major, size x size.
 */
public final class TransformUtil {

    public static final int[] levelScale = {40, 45, 51, 57, 64, 72};

    private static final int[] QUANT_SCALE = {26214, 23302, 20560, 18396, 16384, 14564};

    private static final int[] CHROMA_QP = {29, 30, 31, 32, 33, 33, 34, 34, 35, 35, 36, 36, 37, 37};

    private static final int[][] DST = {{29, 55, 74, 84}, {74, 74, 0, -74}, {84, -29, -74, 55}, {55, -84, 74, -29}};

    /** 32-point DCT matrix; the N-point matrix is rows 0, 32/N, 2*32/N ... */
    private static final int[][] DCT = new int[32][32];

    static {
        // Magnitudes for the first quarter period, indexed 0..32; entry 32 is 0 and the static
        // block below gets every other row by symmetry.
        final int[] a = {0, 90, 90, 90, 89, 88, 87, 85, 83, 82, 80, 78, 75, 73, 70, 67, 64, 61, 57, 54, 50, 46, 43, 38,
                36, 31, 25, 22, 18, 13, 9, 4, 0};
        for (int k = 0; k < 32; k++) {
            for (int n = 0; n < 32; n++) {
                // m is (2n+1)k modulo 128, then folded by quadrant. For example k=1, n=0 gives m=1
                // and a[1]=90, while k=1, n=31 gives m=63 and -a[1]=-90.
                final int m = ((2 * n + 1) * k) & 127;
                final int c;
                if (k == 0) {
                    c = 64;
                } else if (m <= 32) {
                    c = a[m];
                } else if (m <= 64) {
                    c = -a[64 - m];
                } else if (m <= 96) {
                    c = -a[m - 64];
                } else {
                    c = a[128 - m];
                }
                DCT[k][n] = c;
            }
        }
    }

    private TransformUtil() {
    }

    /** chroma QP from qPi for 4:2:0 (table 8-10) */
    public static int mapChromaQp(final int qPi) {
        if (qPi < 30) {
            return qPi;
        }
        // Below 30 the QP passes through, above 43 it drops by 6, and between them it is looked
        // up. For example 30 gives 29 and 43 gives 37.
        return qPi > 43 ? qPi - 6 : CHROMA_QP[qPi - 30];
    }

    private static int matrix(final boolean dst, final int k, final int n, final int size) {
        // Smaller DCTs take every (32/size)-th row of the 32-point matrix, so size 4 uses rows 0,
        // 8, 16 and 24; size must divide 32.
        return dst ? DST[k][n] : DCT[k * (32 / size)][n];
    }

    private static int clip16(final int v, final int bits) {
        // With bits 15 the range is -32768 to 32767.
        return Math.max(-(1 << bits), Math.min((1 << bits) - 1, v));
    }

    /** two-stage inverse transform (8.6.4.2): columns with shift 7, then rows with shift; zero inputs skipped */
    private static void inverse(final int[] dst, final int[] src, final int size, final int shift, final int bits,
                                final boolean isDst) {
        // The first stage sums into longs per output position. Coefficient (x, k) adds matrix(k,
        // y)*c down column x, so zero coefficients cost nothing.
        final long[] acc = new long[size * size];
        for (int k = 0; k < size; k++) {
            for (int x = 0; x < size; x++) {
                final int c = src[x + k * size];
                if (c != 0) {
                    for (int y = 0; y < size; y++) {
                        acc[x + y * size] += (long) matrix(isDst, k, y, size) * c;
                    }
                }
            }
        }
        final int[] tmp = new int[size * size];
        for (int i = 0; i < tmp.length; i++) {
            tmp[i] = clip16((int) ((acc[i] + 64) >> 7), bits);
        }
        final int round = 1 << (shift - 1);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                long sum = 0;
                for (int k = 0; k < size; k++) {
                    final int t = tmp[k + y * size];
                    if (t != 0) {
                        sum += (long) matrix(isDst, k, x, size) * t;
                    }
                }
                // The caller's shift sets the final scale; 20 - bitDepth gives 12 for 8-bit
                // samples.
                dst[x + y * size] = (int) ((sum + round) >> shift);
            }
        }
    }

    static void inverseDst(final int[] dst, final int[] src, final int shift, final int bits) {
        inverse(dst, src, 4, shift, bits, true);
    }

    static void inverseDct(final int[] dst, final int[] src, final int size, final int shift, final int bits) {
        inverse(dst, src, size, shift, bits, false);
    }

    /** adds a residual block to the plane, clipping to the bit depth */
    static void addResidual(final int[] plane, final int offset, final int stride, final int[] res, final int size,
                            final int bitDepth) {
        final int max = (1 << bitDepth) - 1;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                final int p = offset + x + y * stride;
                // Results clip to 0..(1<<bitDepth)-1, so 250 plus a residual of 10 stores 255 at 8
                // bits.
                plane[p] = Math.max(0, Math.min(max, plane[p] + res[x + y * size]));
            }
        }
    }

    /**
     * Argument order differs from addInverseDct: coeffs and scratch come before stride here.
     * scratch must hold 16 values.
     */
    public static void addInverseDst(final int[] plane, final int offset, final int[] coeffs, final int[] scratch,
                              final int stride, final int bitDepth) {
        inverseDst(scratch, coeffs, 20 - bitDepth, 15);
        addResidual(plane, offset, stride, scratch, 4, bitDepth);
    }

    public static void addInverseDct(final int[] plane, final int offset, final int stride, final int[] coeffs,
                              final int[] scratch, final int size, final int bitDepth) {
        inverseDct(scratch, coeffs, size, 20 - bitDepth, 15);
        addResidual(plane, offset, stride, scratch, size, bitDepth);
    }

    /** turns the block by 180 degrees (transform_skip_rotation) */
    static void rotate(final int[] coeffs, final int size) {
        final int n = size * size;
        // Swapping index i with n-1-i reverses the whole row-major array, which is the 180-degree
        // turn. A 4x4 block makes 8 swaps.
        for (int i = 0; i < n / 2; i++) {
            final int t = coeffs[i];
            coeffs[i] = coeffs[n - 1 - i];
            coeffs[n - 1 - i] = t;
        }
    }

    static void bypassCopy(final int[] dst, final int[] src, final int size) {
        System.arraycopy(src, 0, dst, 0, size * size);
    }

    /** residual DPCM: each sample adds the one to its left */
    static void bypassHorizontal(final int[] dst, final int[] src, final int size) {
        bypassCopy(dst, src, size);
        // With step 1 and across = size each row becomes a running sum, so row {1,2,3} turns into
        // {1,3,6}.
        accumulate(dst, size, 1, size);
    }

    /** residual DPCM: each sample adds the one above */
    static void bypassVertical(final int[] dst, final int[] src, final int size) {
        bypassCopy(dst, src, size);
        // With step = size and across 1 the running sum goes down each column instead.
        accumulate(dst, size, size, 1);
    }

    private static void accumulate(final int[] r, final int size, final int step, final int across) {
        for (int line = 0; line < size; line++) {
            for (int i = 1; i < size; i++) {
                r[line * across + i * step] += r[line * across + (i - 1) * step];
            }
        }
    }

    /** transform skip (8.6.4.2): (d << shift) rounded down by add bits */
    static void transformSkip(final int[] dst, final int[] src, final int size, final int shift, final int add) {
        // An add of 0 means no rounding. For example shift 7, add 5 and input 3 give (384+16)>>5 =
        // 12.
        final int round = add > 0 ? 1 << (add - 1) : 0;
        for (int i = 0; i < size * size; i++) {
            dst[i] = ((src[i] << shift) + round) >> add;
        }
    }

    static void skipHorizontal(final int[] dst, final int[] src, final int size, final int shift, final int add) {
        // Scaling comes first so that DPCM accumulates already-scaled values.
        transformSkip(dst, src, size, shift, add);
        accumulate(dst, size, 1, size);
    }

    static void skipVertical(final int[] dst, final int[] src, final int size, final int shift, final int add) {
        transformSkip(dst, src, size, shift, add);
        accumulate(dst, size, size, 1);
    }

    // encoder side, 8-bit samples

    /** forward transform: rows with shift log2 - 1, then columns with shift log2 + 6 */
    private static void forward(final int[] dst, final int[] src, final int srcStride, final int size,
                                final boolean isDst) {
        final int log2 = Integer.numberOfTrailingZeros(size);
        // For size 4 the shifts are 1 and 8, and for size 32 they are 4 and 11.
        final int shift1 = log2 - 1, shift2 = log2 + 6;
        final int[] tmp = new int[size * size];
        final long[] line = new long[size];
        for (int y = 0; y < size; y++) {
            for (int n = 0; n < size; n++) {
                line[n] = src[n + y * srcStride];
            }
            // Rows of src are read through srcStride, and their results go into tmp as row-major
            // rows.
            transformLine(line, size, isDst, tmp, y * size, 1, shift1);
        }
        for (int x = 0; x < size; x++) {
            for (int n = 0; n < size; n++) {
                line[n] = tmp[x + n * size];
            }
            // Each column of tmp is transformed and written down column x of dst with step size,
            // so dst ends row-major.
            transformLine(line, size, isDst, dst, x, size, shift2);
        }
    }

    /** one forward 1-D transform; the DCT rows are even or odd about the middle, so half the products do */
    private static void transformLine(final long[] in, final int size, final boolean isDst, final int[] out,
                                      final int offset, final int step, final int shift) {
        final long round = 1L << (shift - 1);
        for (int k = 0; k < size; k++) {
            long sum = 0;
            if (isDst) {
                for (int n = 0; n < size; n++) {
                    // DST rows have no symmetry, so every product is taken.
                    sum += DST[k][n] * in[n];
                }
            } else {
                final int[] row = DCT[k * (32 / size)];
                final boolean odd = (k & 1) != 0;
                for (int n = 0; n < size / 2; n++) {
                    // Even rows pair in[n] with in[size-1-n] by sum and odd rows by difference, so
                    // only size/2 products are needed.
                    sum += row[n] * (odd ? in[n] - in[size - 1 - n] : in[n] + in[size - 1 - n]);
                }
            }
            out[offset + k * step] = (int) ((sum + round) >> shift);
        }
    }

    /** forward 4x4 DST of a residual block */
    public static void copyBlock(final int[] dst, final int[] src, final int stride) {
        // stride is the source row step; dst is a packed 4x4 block.
        forward(dst, src, stride, 4, true);
    }

    /** forward DCT of a residual block of size 4 << sizeIdx */
    public static void shiftBlock(final int[] dst, final int sizeIdx, final int[] src, final int stride) {
        // sizeIdx 0 to 3 gives sizes 4 to 32.
        forward(dst, src, stride, 4 << sizeIdx, false);
    }

    /** scalar quantisation with the usual dead-zone offsets (1/3 intra, 1/6 inter) */
    public static void quantize(final int[] out, final int[] in, final int log2, final int qp, final boolean intra) {
        // For log2 3 and qp 22, qbits is 14+3+4 = 21 and the scale is QUANT_SCALE[4].
        final int qbits = 14 + qp / 6 + (7 - log2);
        // 171/512 and 85/512 are the 1/3 and 1/6 rounding offsets, scaled up to qbits.
        final int offset = (intra ? 171 : 85) << (qbits - 9);
        final int scale = QUANT_SCALE[qp % 6];
        for (int i = 0; i < 1 << (log2 << 1); i++) {
            // Magnitude is quantised and the sign reapplied, so rounding is symmetric about zero.
            // The loop covers 1<<(2*log2) values, 64 for 8x8.
            final int level = (int) (((long) Math.abs(in[i]) * scale + offset) >> qbits);
            out[i] = in[i] < 0 ? -level : level;
        }
    }

    /** scaling as the decoder does it without scaling lists */
    public static void dequantize(final int[] out, final int[] in, final int log2, final int qp) {
        // The -4 removes the flat scaling factor 16 that the level is not multiplied by. log2 3
        // gives shift 2.
        final int shift = 8 + log2 - 5 - 4;
        // qp 22 gives 64<<3 = 512, so level 1 in an 8x8 block becomes (512+2)>>2 = 128.
        final int scale = levelScale[qp % 6] << (qp / 6);
        for (int i = 0; i < 1 << (log2 << 1); i++) {
            out[i] = clip16((in[i] * scale + (1 << (shift - 1))) >> shift, 15);
        }
    }

    /** adds the inverse 4x4 DST of coeffs to the 8-bit prediction in dst */
    public static void inverseTransform4x4(final int[] dst, final int[] coeffs, final int stride) {
        final int[] res = new int[16];
        // Shift 12 is 20 - 8, the same scaling addInverseDst uses at 8 bits; offset 0 means the
        // block starts at dst[0].
        inverseDst(res, coeffs, 12, 15);
        addResidual(dst, 0, stride, res, 4, 8);
    }

    /** adds the inverse DCT (size 4 << sizeIdx) of coeffs to the 8-bit prediction in dst */
    public static void inverseTransform(final int[] dst, final int sizeIdx, final int[] coeffs, final int stride) {
        final int size = 4 << sizeIdx;
        // A fresh residual array is allocated on every call, unlike the scratch-based add methods.
        final int[] res = new int[size * size];
        inverseDct(res, coeffs, size, 12, 15);
        addResidual(dst, 0, stride, res, size, 8);
    }
}
