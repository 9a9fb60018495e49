/*
 * Holds one square block of ints, side 1 << log2Size, stored row after row with the side as
 * stride.
 */
package com.fenrevia.image.heic.encoder;

final class CoefBuffer {
    final int[] coefs;
    int offset = 0;
    int stride;
    private int rowLength;
    int width, height;

    CoefBuffer(int log2Size) {
        width = 1 << log2Size;
        height = 1 << log2Size;
        stride = 1 << log2Size;
        rowLength = 1 << log2Size;
        coefs = new int[width * height];
    }

    final void copyTo(CoefBuffer dst) {
        // This is one flat copy, so the rows must be packed.
        System.arraycopy(coefs, offset, dst.coefs, dst.offset, this.rowLength * this.height);
    }
}
