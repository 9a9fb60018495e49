package com.fenrevia.image.tools;

import com.fenrevia.image.jpeg2000.precinct.QuantBlock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Forward discrete wavelet transform of JPEG 2000: the reversible 5/3 filter (integer lifting)
 * or the irreversible 9/7 filter, with symmetric extension at the edges
 */
final class Wavelet {

    private static final float ALPHA = -1.586134342f;
    private static final float BETA = -0.052980118f;
    private static final float GAMMA = 0.882911075f;
    private static final float DELTA = 0.443506852f;
    private static final float K = 1.230174105f;

    private Wavelet() {
    }

    /**
     * Transforms a width x height component (in place) over the given number of levels
     *
     * @return 3 * levels + 1 sub-bands: LL, then HL, LH and HH of each level from the coarsest
     */
    static List<QuantBlock> splitCodeBlocks(final float[] values, final int width, final int height, final int levels, final boolean reversible) {
        final List<QuantBlock> bands = new ArrayList<>();
        final float[] line = new float[Math.max(width, height)];
        final float[] work = new float[line.length];
        int w = width;
        int h = height;
        for (int l = 0; l < levels; l++) {
            // vertical first, then horizontal, so that the decoder's horizontal-then-vertical
            // inverse undoes it exactly
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h; y++) {
                    line[y] = values[y * width + x];
                }
                lift(line, work, h, reversible);
                for (int y = 0; y < h; y++) {
                    values[y * width + x] = line[y];
                }
            }
            for (int y = 0; y < h; y++) {
                System.arraycopy(values, y * width, line, 0, w);
                lift(line, work, w, reversible);
                System.arraycopy(line, 0, values, y * width, w);
            }
            final int lw = (w + 1) / 2;
            final int lh = (h + 1) / 2;
            bands.addAll(0, Arrays.asList(band(values, width, lw, 0, w, lh, 2), band(values, width, 0, lh, lw, h, 1),
                    band(values, width, lw, lh, w, h, 3)));
            w = lw;
            h = lh;
        }
        bands.add(0, band(values, width, 0, 0, w, h, 0));
        return bands;
    }

    private static QuantBlock band(final float[] values, final int width, final int x0, final int y0, final int x1, final int y1, final int type) {
        final QuantBlock block = new QuantBlock();
        block.subbandType = type;
        block.coefficients = new float[(x1 - x0) * (y1 - y0)];
        for (int y = y0, p = 0; y < y1; y++, p += x1 - x0) {
            System.arraycopy(values, y * width + x0, block.coefficients, p, x1 - x0);
        }
        return block;
    }

    /**
     * One-dimensional transform of x[0..n), leaving the low-pass half first and the high-pass half after it
     */
    private static void lift(final float[] x, final float[] work, final int n, final boolean reversible) {
        if (n < 2) {
            return;
        }
        if (reversible) {
            for (int i = 1; i < n; i += 2) {
                x[i] -= (float) Math.floor((x[i - 1] + x[mirror(i + 1, n)]) / 2);
            }
            for (int i = 0; i < n; i += 2) {
                x[i] += (float) Math.floor((x[mirror(i - 1, n)] + x[mirror(i + 1, n)] + 2) / 4);
            }
        } else {
            step(x, n, 1, ALPHA);
            step(x, n, 0, BETA);
            step(x, n, 1, GAMMA);
            step(x, n, 0, DELTA);
            for (int i = 0; i < n; i++) {
                x[i] = (i & 1) == 0 ? x[i] / K : x[i] * K;
            }
        }
        final int low = (n + 1) / 2;
        for (int i = 0; i < n; i++) {
            work[(i & 1) == 0 ? i / 2 : low + i / 2] = x[i];
        }
        System.arraycopy(work, 0, x, 0, n);
    }

    private static void step(final float[] x, final int n, final int start, final float factor) {
        for (int i = start; i < n; i += 2) {
            x[i] += factor * (x[mirror(i - 1, n)] + x[mirror(i + 1, n)]);
        }
    }

    private static int mirror(final int i, final int n) {
        return i < 0 ? -i : i >= n ? 2 * (n - 1) - i : i;
    }
}
