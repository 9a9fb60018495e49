/*
 * Record stored per unit: three weights, a 3x4 table, an index and flags.
 */
package com.fenrevia.image.heic.cabac;

public final class QuantParams {

    final int[] weights = new int[3];
    final int[][] table = new int[3][4];

    int index;
    int flags;
}
