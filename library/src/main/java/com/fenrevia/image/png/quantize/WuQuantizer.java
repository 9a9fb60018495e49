package com.fenrevia.image.png.quantize;

import java.util.Arrays;

/**
 * Wu's color quantization
 */
public final class WuQuantizer {

    /**
     * Find the cut position along dim {@code dim} of the cube that
     * maximises the summed variance-reduction term of both halves, and
     * return the chosen cut position plus that score.
     *
     * @return two-element {@code Object[] {Integer pick, Double score}} -
     *         {@code pick < 0} when no useful split was found.
     */
    private Object[] bestCut(final Box cube, final int dim, final int first,
                            final int last,
                            final double wholeRed, final double wholeGrn, final double wholeBlu,
                            final double wholeW) {
       // base is minus the prefix at the cube's lower bound along dim. base + splitMoment(i)
       // therefore sums the lower half, which spans (lower bound, i] along dim.
       final long base_r = faceMoment(cube, dim, this.sumRed);
        final long base_g = faceMoment(cube, dim, this.sumGreen);
        final long base_b = faceMoment(cube, dim, this.sumBlue);
        final long base_w = faceMoment(cube, dim, this.weight);

       // Starting at 0 means pick stays -1 unless some split with two non-empty halves scores
       // above zero.
       double best = 0.0;
        int pick = -1;
        // Callers pass the lower bound + 1 and the upper bound, so each half spans at least one
        // plane.
        for (int i = first; i < last; i++) {

            double half_r = base_r + splitMoment(cube, dim, i, this.sumRed);
            double half_g = base_g + splitMoment(cube, dim, i, this.sumGreen);
            double half_b = base_b + splitMoment(cube, dim, i, this.sumBlue);
            double half_w = base_w + splitMoment(cube, dim, i, this.weight);

             // An empty half has no mean. It is skipped rather than divided by a zero count.
             if (half_w == 0.0) {
                continue;
            }

     
            // The term is |sum|^2 / count for one half. The cube's total sum of squares is fixed,
            // so maximising this term summed over both halves minimises their combined squared
            // error.
            double temp = (half_r * half_r + half_g * half_g + half_b * half_b) / half_w;

            // The upper half is the whole cube minus the lower half.
            half_r = wholeRed - half_r;
            half_g = wholeGrn - half_g;
            half_b = wholeBlu - half_b;
            half_w = wholeW - half_w;

             if (half_w == 0.0) {
                continue;
            }
            temp += (half_r * half_r + half_g * half_g + half_b * half_b) / half_w;

            if (temp > best) {
                best = temp;
                pick = i;
            }
        }

        // pick boxes to Integer and best to Double, and cut unboxes them by cast.
        return new Object[]{pick, best};
    }

    /**
     * Pixel count per histogram cell, later made cumulative.
     */
    private final long[] weight = new long[129 * 129 * 129];

    /**
     * This cumulative value of r.
     */
    private final long[] sumRed = new long[129 * 129 * 129];

    /**
     * This cumulative value of g.
     */
    private final long[] sumGreen = new long[129 * 129 * 129];

    /**
     * This cumulative value of b.
     */
    private final long[] sumBlue = new long[129 * 129 * 129];

    /**
     * Cumulative sum of squared color components.
     */
    private final double[] sumSquared = new double[129 * 129 * 129];

    /**
     * Convert padded RGB indices into a 1D offset in the partial-sum
     * arrays. The padding (index 0) means prefix sums are zero
     * at index 0 so subtraction works without bounds checks.
     *
     * @param red padded R index (0..128)
     * @param green padded G index (0..128)
     * @param blue padded B index (0..128)
     * @return 1D index in the weight / sum arrays
     */
    private static int cubeIndex(final int red, final int green, final int blue) {
        // This equals red * 129 * 129 + green * 129 + blue, because 16384 + 256 + 1 = 16641 = 129
        // * 129. For example (1,0,0) gives 16641, and (128,128,128) gives 2146688, the last slot
        // of a 129^3 array.
        return (red << 14) + (red << 8) + (green << 7) + red + green + blue;
    }

    //--------------------------------------
    // --- Public Methods
    //--------------------------------------

    /**
     * Quantize an RGB image into a 256-color palette.
     *
     * @param pixels flattened RGB pixel array, length {@code width*height}
     * @param width image width
     * @param height image height
     * @return 768-byte RGB palette (256 entries, 3 bytes each)
     */
    public final byte[] quantize(final int[] pixels, final int width, final int height) {
        // Build (partial) 3D-histogram(s)
        int pix, y, x;

        int ind;
        int inr;
        int ing;
        int inb;

        Arrays.fill(this.weight, 0L);
        Arrays.fill(this.sumRed, 0L);
        Arrays.fill(this.sumGreen, 0L);
        Arrays.fill(this.sumBlue, 0L);
        Arrays.fill(this.sumSquared, 0.0);

        for (y = 0; y < height; y++) {
            for (x = 0; x < width; x++) {
                final int red, grn, blu;
                pix = pixels[x + y * width];
                red = (pix >> 16) & 0xFF;
                grn = (pix >> 8) & 0xFF;
                blu = pix & 0xFF;
                // Each channel drops to 7 bits, shifted up by one so index 0 stays an empty
                // padding plane: 0 maps to 1 and 255 maps to 128.
                inr = (red >> 1) + 1;
                ing = (grn >> 1) + 1;
                inb = (blu >> 1) + 1;
                ind = cubeIndex(inr, ing, inb);
                this.weight[ind]++;
                // The sums hold full 8-bit values rather than bin numbers, so box means come out
                // in 0-255.
                this.sumRed[ind] += red;
                this.sumGreen[ind] += grn;
                this.sumBlue[ind] += blu;
                // Each pixel adds at most 3 * 255 * 255 = 195075, computed in int.
                this.sumSquared[ind] += red * red + grn * grn + blu * blu;
            }
        }

         final long[] area = new long[129];
        final long[] areaR = new long[129];
        final long[] areaG = new long[129];
        final long[] areaB = new long[129];
        final double[] areaSquared = new double[129];

        // This turns raw counts into 3D prefix sums in place. Afterwards, cell (r,g,b) holds the
        // total over all cells with every index at or below r, g, b. Red slices must run upward
        // because each one reads the finished slice r - 1.
        for (inr = 1; inr < 129; inr++) {

            // Clearing
            Arrays.fill(area, 0L);
            Arrays.fill(areaR, 0L);
            Arrays.fill(areaG, 0L);
            Arrays.fill(areaB, 0L);
            Arrays.fill(areaSquared, 0.0);

            for (ing = 1; ing < 129; ing++) {

                // Running sums along the blue axis
                long line = 0L;
                long line_r = 0L;
                long line_g = 0L;
                long line_b = 0L;
                double line_squared = 0.0;

                for (inb = 1; inb < 129; inb++) {

                    ind = cubeIndex(inr, ing, inb);

                    // Compute Cumulative Sum
                    line += this.weight[ind];
                    line_r += this.sumRed[ind];
                    line_g += this.sumGreen[ind];
                    line_b += this.sumBlue[ind];
                    line_squared += this.sumSquared[ind];
                    area[inb] += line;
                    areaR[inb] += line_r;
                    areaG[inb] += line_g;
                    areaB[inb] += line_b;
                    areaSquared[inb] += line_squared;

                    // This is the same green and blue one red step lower, 16641 entries back. When
                    // inr is 1 it lands on padding slice 0, which stays zero. The raw value at ind
                    // has already been added into line before it is overwritten.
                    final int previous = ind - cubeIndex(1, 0, 0);
                    this.weight[ind] = this.weight[previous] + area[inb];
                    this.sumRed[ind] = this.sumRed[previous] + areaR[inb];
                    this.sumGreen[ind] = this.sumGreen[previous] + areaG[inb];
                    this.sumBlue[ind] = this.sumBlue[previous] + areaB[inb];
                    this.sumSquared[ind] = this.sumSquared[previous] + areaSquared[inb];
                }
            }
        }

        // Boxes that are never split into keep all bounds at 0. Their moments are then 0 and they
        // yield zero palette entries.
        final Box cube[] = new Box[256];

        final double vv[] = new double[256];
        int next = 0;

        for (int i = 0; i < 256; i++) {
            cube[i] = new Box();
        }
        // Bounds are exclusive at min and inclusive at max, so 0..128 covers cells 1..128 on every
        // axis, i.e. the whole histogram.
        cube[0].minRed = cube[0].minGreen = cube[0].minBlue = 0;
        cube[0].maxRed = cube[0].maxGreen = cube[0].maxBlue = 128;

        // At most 255 splits produce up to 256 boxes. next is always the box with the largest
        // variance seen so far.
        for (int i = 1; i < 256; ++i) {
            if (cut(cube[next], cube[i], this))
            {
                // A one-cell box cannot be split, so a variance of 0 keeps it from being picked
                // again.
                vv[next] = (cube[next].volume > 1) ? variance(cube[next]) : 0.0;
                vv[i] = (cube[i].volume > 1) ? variance(cube[i]) : 0.0;
            } else {
                // After a failed split the box gets zero variance and is never chosen again. i--
                // retries the same slot with another box.
                vv[next] = 0.0;
                i--;
            }

            next = 0;
            double temp = vv[0];
            for (int k = 1; k <= i; k++) {
                if (vv[k] > temp) {
                    temp = vv[k];
                    next = k;
                }
            }
            // Stop once no box has positive variance left.
            if (temp <= 0.0) {
                break;
            }
        }


        byte rgb[] = new byte[256 * 3];
        int j = 0;
        for (int k = 0; k < 256; k++) {
            final Box cCube = cube[k];
            double weight = boxMoment(cCube, this.weight);
            if (weight != 0.0) {
                // The channel mean is truncated: 200.7 becomes 200, stored as byte -56, and reads
                // back as 200 with & 0xff.
                rgb[j++] = (byte) (boxMoment(cCube, this.sumRed) / weight);
                rgb[j++] = (byte) (boxMoment(cCube, this.sumGreen) / weight);
                rgb[j++] = (byte) (boxMoment(cCube, this.sumBlue) / weight);

            } else {
                // Empty or unused boxes leave their three bytes at 0.
                j += 3;
            }
        }


        return rgb;
    }

    /**
     * Compute the 3D-volume sum over a Box using the
     * inclusion-exclusion identity with prefix-sum arrays.
     *
     * @param cube box to compute the moment over
     * @param moment summed-area table (sumRed / sumGreen / sumBlue / weight)
     * @return the inclusion-exclusion sum for {@code cube}
     */
    private static double boxMoment(final Box cube, final long moment[]) {
        // Inclusion-exclusion over (min, max] on each axis. Corners at a min bound remove
        // everything at or below that bound.
        return (moment[cubeIndex(cube.maxRed, cube.maxGreen, cube.maxBlue)]
                - moment[cubeIndex(cube.maxRed, cube.maxGreen, cube.minBlue)]
                - moment[cubeIndex(cube.maxRed, cube.minGreen, cube.maxBlue)]
                + moment[cubeIndex(cube.maxRed, cube.minGreen, cube.minBlue)])
                - moment[cubeIndex(cube.minRed, cube.maxGreen, cube.maxBlue)]
                + moment[cubeIndex(cube.minRed, cube.maxGreen, cube.minBlue)]
                + moment[cubeIndex(cube.minRed, cube.minGreen, cube.maxBlue)]
                - moment[cubeIndex(cube.minRed, cube.minGreen, cube.minBlue)];
    }

    /**
     * Compute the moment over the lower face of {@code cube}
     * along dim {@code dim} (0=B, 1=G, 2=R). Used as the base
     * contribution before adding the cumulative split moment in
     * {@link #bestCut}.
     *
     * @param cube the box to estimate.
     * @param dim axis of the face
     * @param moment summed-area table (sumRed / sumGreen / sumBlue / weight)
     * @return signed sum over the lower face
     */
    private static long faceMoment(final Box cube, final int dim, final long moment[]) {
        // The result equals minus splitMoment at the cube's lower bound along dim.
        switch (dim) {
            case 0:
                return -moment[cubeIndex(cube.maxRed, cube.maxGreen, cube.minBlue)]
                        + moment[cubeIndex(cube.maxRed, cube.minGreen, cube.minBlue)]
                        + moment[cubeIndex(cube.minRed, cube.maxGreen, cube.minBlue)]
                        - moment[cubeIndex(cube.minRed, cube.minGreen, cube.minBlue)];
            case 1:
                return -moment[cubeIndex(cube.maxRed, cube.minGreen, cube.maxBlue)]
                        + moment[cubeIndex(cube.maxRed, cube.minGreen, cube.minBlue)]
                        + moment[cubeIndex(cube.minRed, cube.minGreen, cube.maxBlue)]
                        - moment[cubeIndex(cube.minRed, cube.minGreen, cube.minBlue)];
            case 2:
                return -moment[cubeIndex(cube.minRed, cube.maxGreen, cube.maxBlue)]
                        + moment[cubeIndex(cube.minRed, cube.maxGreen, cube.minBlue)]
                        + moment[cubeIndex(cube.minRed, cube.minGreen, cube.maxBlue)]
                        - moment[cubeIndex(cube.minRed, cube.minGreen, cube.minBlue)];
            default:
                return 0L;
        }
    }

    /**
     * Compute the moment slice of the cube at the given dim plane.
     *
     * @param cube the box to estimate.
     * @param dim axis of the plane (0=B, 1=G, 2=R)
     * @param pos plane position along that axis.
     * @param moment summed-area table (sumRed / sumGreen / sumBlue / weight)
     * @return signed plane sum
     */
    private static long splitMoment(final Box cube, final int dim, final int pos,
                                    final long moment[]) {
        switch (dim) {
            case 0:
                return moment[cubeIndex(cube.maxRed, cube.maxGreen, pos)]
                        - moment[cubeIndex(cube.maxRed, cube.minGreen, pos)]
                        - moment[cubeIndex(cube.minRed, cube.maxGreen, pos)]
                        + moment[cubeIndex(cube.minRed, cube.minGreen, pos)];
            case 1:
                return moment[cubeIndex(cube.maxRed, pos, cube.maxBlue)]
                        - moment[cubeIndex(cube.maxRed, pos, cube.minBlue)]
                        - moment[cubeIndex(cube.minRed, pos, cube.maxBlue)]
                        + moment[cubeIndex(cube.minRed, pos, cube.minBlue)];
            case 2:
                return moment[cubeIndex(pos, cube.maxGreen, cube.maxBlue)]
                        - moment[cubeIndex(pos, cube.maxGreen, cube.minBlue)]
                        - moment[cubeIndex(pos, cube.minGreen, cube.maxBlue)]
                        + moment[cubeIndex(pos, cube.minGreen, cube.minBlue)];
            default:
                return 0L;
        }
    }

    /**
     * variance within {@code cube}.
     *
     * @param cube the box to estimate.
     * @return variance
     */
    private double variance(final Box cube) {
        // Sum of squares minus |sum|^2 / count gives the total squared distance of the box's
        // pixels from their mean, not a per-pixel value.
        double dr = boxMoment(cube, this.sumRed);
        double dg = boxMoment(cube, this.sumGreen);
        double db = boxMoment(cube, this.sumBlue);
        double xx
                = this.sumSquared[cubeIndex(cube.maxRed, cube.maxGreen, cube.maxBlue)]
                - this.sumSquared[cubeIndex(cube.maxRed, cube.maxGreen, cube.minBlue)]
                - this.sumSquared[cubeIndex(cube.maxRed, cube.minGreen, cube.maxBlue)]
                + this.sumSquared[cubeIndex(cube.maxRed, cube.minGreen, cube.minBlue)]
                - this.sumSquared[cubeIndex(cube.minRed, cube.maxGreen, cube.maxBlue)]
                + this.sumSquared[cubeIndex(cube.minRed, cube.maxGreen, cube.minBlue)]
                + this.sumSquared[cubeIndex(cube.minRed, cube.minGreen, cube.maxBlue)]
                - this.sumSquared[cubeIndex(cube.minRed, cube.minGreen, cube.minBlue)];

        return xx - (dr * dr + dg * dg + db * db) / boxMoment(cube, this.weight);
    }

    /**
     * Try to split a cube into two disjoint halves. Chooses the
     * dim with the largest gain via {@link #bestCut}, then cuts
     * achieving that.
     *
     * @param cube the cube to split
     * @param set the cube receiving the upper half
     * @param self the quantizer holding the moment tables
     *
     * @return {@code true} when the cube was partitioned
     */
    private static boolean cut(final Box cube, final Box set, final WuQuantizer self) {

        final double whole_r = boxMoment(cube, self.sumRed);
        final double whole_g = boxMoment(cube, self.sumGreen);
        final double whole_b = boxMoment(cube, self.sumBlue);
        final double whole_w = boxMoment(cube, self.weight);
        final int dim;
        final int position;

        // Red is dim 2. Candidate planes run from minRed + 1 to maxRed - 1.
        Object[] ans = self.bestCut(cube, 2, cube.minRed + 1, cube.maxRed, whole_r, whole_g, whole_b, whole_w);
        final int cutr = (int) ans[0];
        final double maxR = (double) ans[1];

        ans = self.bestCut(cube, 1, cube.minGreen + 1, cube.maxGreen, whole_r, whole_g, whole_b, whole_w);
        final int cutg = (int) ans[0];
        final double maxG = (double) ans[1];

        ans = self.bestCut(cube, 0, cube.minBlue + 1, cube.maxBlue, whole_r, whole_g, whole_b, whole_w);
        final int cutb = (int) ans[0];
        final double maxB = (double) ans[1];

        // Ties favour red, then green. Green or blue wins only when its score is strictly above
        // red's, which is never negative, so that score is positive and its cut exists. Only red
        // can come back without a cut.
        if (maxR >= maxG && maxR >= maxB) {
            dim = 2;
            if (cutr < 0) {
                return false;
            }
        } else {
            if (maxG >= maxR && maxG >= maxB) {
                dim = 1;
            } else {
                dim = 0;
            }
        }

        // set takes the upper half, (position, max], and cube shrinks to (min, position].
        set.maxRed = cube.maxRed;
        set.maxGreen = cube.maxGreen;
        set.maxBlue = cube.maxBlue;

        switch (dim) {
            case 2:
                position = cutr;
                cube.maxRed = position;
                set.minRed = position;
                set.minGreen = cube.minGreen;
                set.minBlue = cube.minBlue;
                break;
            case 1:
                position = cutg;
                cube.maxGreen = position;
                set.minRed = cube.minRed;
                set.minGreen = position;
                set.minBlue = cube.minBlue;
                break;
            default:
                position = cutb;
                cube.maxBlue = position;
                set.minRed = cube.minRed;
                set.minGreen = cube.minGreen;
                set.minBlue = position;
                break;
        }

        // volume counts histogram cells. For example, bounds of 0..128 on all three axes give
        // 128^3.
        cube.volume = (cube.maxRed - cube.minRed) * (cube.maxGreen - cube.minGreen) * (cube.maxBlue - cube.minBlue);
        set.volume = (set.maxRed - set.minRed) * (set.maxGreen - set.minGreen) * (set.maxBlue - set.minBlue);

        return true;
    }

    /**
     * Axis-aligned 3D box.
     */
    static final class Box {

        /**
         * The lowest index of red entry.
         */
        int minRed;

        /**
         * The highest index of red entry.
         */
        int maxRed;

        /**
         * The lowest index of green entry.
         */
        int minGreen;

        /**
         * The highest index of green entry.
         */
        int maxGreen;

        /**
         * The lowest index of blue entry.
         */
        int minBlue;

        /**
         * The highest index of blue entry.
         */
        int maxBlue;

        /**
         * Number of histogram cells in the cube
         */
        int volume;

        /**
         * Creates a new Box.
         */
        Box() {
        }
    }
}
