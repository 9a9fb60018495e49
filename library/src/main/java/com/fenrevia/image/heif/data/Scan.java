/*
 * Fills the four scan tables of a D with blockSize squared (x, y) pairs, index 0 holding x and
 * index 1 holding y. The orders are diagonal, row by row, column by column, and rows of
 * alternating direction. Each method allocates a fresh table, so calling it again replaces the
 * previous one.
 */
package com.fenrevia.image.heif.data;

class Scan {

    /**
     * Init Matrix in Diagonal scan
     */
    void initDiagScan(final int blockSize, D target) {
        int i = 0;
        int x = 0;
        int y = 0;
        boolean stopLoop = false;
        int bb = blockSize * blockSize;
        target.diagScan = new int[bb][2];

        // Walks each anti-diagonal from (0, y) up and right, skipping cells outside the block; for
        // blockSize 2 this yields (0,0), (0,1), (1,0), (1,1).
        while (!stopLoop) {
            while (y >= 0) {
                if (x < blockSize && y < blockSize) {
                    target.diagScan[i][0] = x;
                    target.diagScan[i][1] = y;
                    i++;
                }
                y--;
                x++;
            }
            y = x;
            x = 0;
            if (i >= bb) {
                stopLoop = true;
            }
        }
    }

    void initHorScan(final int blockSize, D target) {
        int i = 0;
        int bb = blockSize * blockSize;
        target.horScan = new int[bb][2];

        for (int y = 0; y < blockSize; y++) {
            for (int x = 0; x < blockSize; x++) {
                target.horScan[i][0] = x;
                target.horScan[i][1] = y;
                i++;
            }
        }
    }

    void initVerScan(final int blockSize, D target) {
        int i = 0;
        int bb = blockSize * blockSize;
        target.verScan = new int[bb][2];

        for (int x = 0; x < blockSize; x++) {
            for (int y = 0; y < blockSize; y++) {
                target.verScan[i][0] = x;
                target.verScan[i][1] = y;
                i++;
            }
        }
    }

    void initTravScan(final int blockSize, D target) {
        int i = 0;
        int bb = blockSize * blockSize;
        target.travScan = new int[bb][2];

        for (int y = 0; y < blockSize; y++) {
            // Even rows run left to right and odd rows right to left, so blockSize 2 gives (0,0),
            // (1,0), (1,1), (0,1).
            if (y % 2 == 0) {
                for (int x = 0; x < blockSize; x++) {
                    target.travScan[i][0] = x;
                    target.travScan[i][1] = y;
                    i++;
                }
            } else {
                for (int x = blockSize - 1; x >= 0; x--) {
                    target.travScan[i][0] = x;
                    target.travScan[i][1] = y;
                    i++;
                }
            }
        }
    }
}
