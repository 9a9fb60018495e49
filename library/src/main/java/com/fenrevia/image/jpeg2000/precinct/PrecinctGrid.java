package com.fenrevia.image.jpeg2000.precinct;

import java.util.Arrays;

/**
 * Tag tree encoder: codes the values of a rows x cols grid, each node of the tree holding the
 * smallest value below it. A value is sent as 0 bits, one per step above what its parent
 * already told, ended by a 1 bit; what earlier calls sent is not sent again.
 */
public final class PrecinctGrid {

    private final int[][] values;
    private final int[][] low;
    private final boolean[][] known;
    private final int[] widths;

    public PrecinctGrid(final int rows, final int cols, final int[] leafValues) {
        int levels = 1;
        for (int w = cols, h = rows; w > 1 || h > 1; w = (w + 1) >> 1, h = (h + 1) >> 1) {
            levels++;
        }
        values = new int[levels][];
        low = new int[levels][];
        known = new boolean[levels][];
        widths = new int[levels];

        int w = cols;
        int h = rows;
        for (int l = 0; l < levels; l++) {
            widths[l] = w;
            values[l] = new int[w * h];
            low[l] = new int[w * h];
            known[l] = new boolean[w * h];
            if (l == 0) {
                System.arraycopy(leafValues, 0, values[0], 0, w * h);
            } else {
                Arrays.fill(values[l], Integer.MAX_VALUE);
                for (int i = 0; i < values[l - 1].length; i++) {
                    final int p = (i / widths[l - 1] >> 1) * w + (i % widths[l - 1] >> 1);
                    values[l][p] = Math.min(values[l][p], values[l - 1][i]);
                }
            }
            w = (w + 1) >> 1;
            h = (h + 1) >> 1;
        }
    }

    /**
     * Writes the bits that code the value of leaf (y, x)
     */
    public void encode(final int y, final int x, final BitWriter writer) {
        int floor = 0;
        for (int l = values.length - 1; l >= 0; l--) {
            final int i = (y >> l) * widths[l] + (x >> l);
            int v = Math.max(low[l][i], floor);
            while (v < values[l][i]) {
                writer.writeBit(0);
                v++;
            }
            if (!known[l][i]) {
                writer.writeBit(1);
                known[l][i] = true;
            }
            low[l][i] = v;
            floor = v;
        }
    }
}
