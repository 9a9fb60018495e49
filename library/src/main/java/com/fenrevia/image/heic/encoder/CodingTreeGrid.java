/*
 * Covers a picture with one root CodingUnit per square block of side 2^log2Size, and maps a pixel
 * to the unit that currently covers it by following bestChild links and split quadrants.
 */
package com.fenrevia.image.heic.encoder;

final class CodingTreeGrid {
    CodingUnit[] grid;
    int width;
    private int height;
    int log2Size = 0;

    final void init(int w, int h, int pow2) {
        int size = 1 << pow2;
        // Rounds up so a partial block at the edge still gets a cell: w 100 with pow2 6 gives
        // (100+63)>>6 = 2.
        width = w + size - 1 >> pow2;
        height = h + size - 1 >> pow2;
        log2Size = pow2;
        grid = new CodingUnit[width * height];
        for (int idx = 0; idx < grid.length; idx++) {
            grid[idx] = new CodingUnit();
        }
    }

    final CodingUnit leafAt(int x, int y) {
        int idx = (x >> this.log2Size) + (y >> this.log2Size) * width;
        CodingUnit node = grid[idx];
        if (node == null) {
            return null;
        }
        // Descends as TransformTree.findLeaf does, returning null at an empty quadrant; a unit under
        // search stands for the candidate being tried (its bestChild).
        while (node.bestChild != null && node.bestChild != node) {
            node = node.bestChild;
        }
        while (node.split) {
            // width and height hold the unit's top-left x and y, and channels holds its log2 size;
            // an origin of 64 with channels 6 gives a midpoint of 96.
            int midX = node.width + (1 << (node.channels - 1));
            int midY = node.height + (1 << (node.channels - 1));
            if (x < midX) {
                node = y < midY ? node.children[0] : node.children[2];
            } else {
                node = y < midY ? node.children[1] : node.children[3];
            }
            if (node == null) {
                return null;
            }
            while (node.bestChild != null && node.bestChild != node) {
                node = node.bestChild;
            }
        }
        return node;
    }
}
