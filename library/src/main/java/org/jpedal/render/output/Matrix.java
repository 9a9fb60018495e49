package org.jpedal.render.output;

/**
 * 3x3 matrices of PDF transforms (row vectors: [2] holds the translation).
 */
final class Matrix {

    private Matrix() {
    }

    static float[][] multiply(final float[][] a, final float[][] b) {
        final float[][] r = new float[3][3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                r[i][j] = a[i][0] * b[0][j] + a[i][1] * b[1][j] + a[i][2] * b[2][j];
            }
        }
        return r;
    }
}
