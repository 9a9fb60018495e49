package com.fenrevia.image.png.quantize;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a palette of up to 256 RGBA colours for an image with transparency, by median cut over the
 * four channels: the box of colours with the widest weighted range is split at its median until there
 * are 256 boxes, and each box gives the mean of its colours.
 */
public final class PaletteBuilder {

    private static final int MAX_COLORS = 256;

    /**
     * @param argb   the pixels, one int ARGB each
     * @param width  image width
     * @param height image height
     * @return {byte[768] rgb triplets, byte[256] alphas}; entries past the colours used stay zero
     */
    public Object[] build(final int[] argb, final int width, final int height) {
        final Map<Integer, int[]> counts = new HashMap<>();
        for (int i = 0, n = width * height; i < n; i++) {
            counts.computeIfAbsent(argb[i], k -> new int[1])[0]++;
        }
        final int[] colors = new int[counts.size()];
        final int[] weights = new int[colors.length];
        int c = 0;
        for (final Map.Entry<Integer, int[]> e : counts.entrySet()) {
            colors[c] = e.getKey();
            weights[c++] = e.getValue()[0];
        }

        final List<int[]> boxes = new ArrayList<>();
        boxes.add(indexes(colors.length));
        while (boxes.size() < MAX_COLORS) {
            int best = -1;
            long bestScore = 0;
            int bestShift = 0;
            for (int b = 0; b < boxes.size(); b++) {
                final int[] box = boxes.get(b);
                if (box.length < 2) {
                    continue;
                }
                for (int shift = 0; shift < 32; shift += 8) {
                    final long score = (long) range(colors, box, shift) * box.length;
                    if (score > bestScore) {
                        bestScore = score;
                        best = b;
                        bestShift = shift;
                    }
                }
            }
            if (best < 0) {
                break;
            }
            final int[] box = boxes.remove(best);
            final int shift = bestShift;
            final Integer[] sorted = Arrays.stream(box).boxed().toArray(Integer[]::new);
            Arrays.sort(sorted, (a, b) -> Integer.compare(colors[a] >>> shift & 0xff, colors[b] >>> shift & 0xff));
            final int half = sorted.length / 2;
            boxes.add(Arrays.stream(sorted, 0, half).mapToInt(Integer::intValue).toArray());
            boxes.add(Arrays.stream(sorted, half, sorted.length).mapToInt(Integer::intValue).toArray());
        }

        final byte[] rgb = new byte[MAX_COLORS * 3];
        final byte[] alpha = new byte[MAX_COLORS];
        for (int b = 0; b < boxes.size(); b++) {
            final long[] sum = new long[4];
            long total = 0;
            for (final int i : boxes.get(b)) {
                for (int ch = 0; ch < 4; ch++) {
                    sum[ch] += (long) (colors[i] >>> 24 - ch * 8 & 0xff) * weights[i];
                }
                total += weights[i];
            }
            alpha[b] = (byte) (sum[0] / total);
            rgb[b * 3] = (byte) (sum[1] / total);
            rgb[b * 3 + 1] = (byte) (sum[2] / total);
            rgb[b * 3 + 2] = (byte) (sum[3] / total);
        }
        return new Object[]{rgb, alpha};
    }

    private static int[] indexes(final int n) {
        final int[] all = new int[n];
        for (int i = 0; i < n; i++) {
            all[i] = i;
        }
        return all;
    }

    private static int range(final int[] colors, final int[] box, final int shift) {
        int min = 255, max = 0;
        for (final int i : box) {
            final int v = colors[i] >>> shift & 0xff;
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        return max - min;
    }
}
