/*
 * Holds paired prediction flags, reference indices and two-component motion vectors.
 */
package com.fenrevia.image.heic.data;

class InfoPB {
    final byte[] predFlags = new byte[2];
    final int[] refIdx = new int[2];
    final int[][] mv = new int[2][2];
}
