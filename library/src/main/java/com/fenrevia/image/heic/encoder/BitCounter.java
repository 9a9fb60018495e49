/*
 * Keeps a total that only grows and a bit count that resetBits clears; advance bumps both, and
 * getLowBits keeps the low six bits, so a count of 70 gives 6.
 */
package com.fenrevia.image.heic.encoder;

/**
 * Counter with a running total and a resettable bit count
 */
class BitCounter {
    private int total = 0;
    private int bits = 0;
    private int width = 6;

    final void resetBits() {
        bits = 0;
    }

    final int getTotal() {
        return total;
    }

    final int getBits() {
        return bits;
    }

    final int getLowBits() {
        return bits & ((1 << width) - 1);
    }

    final void advance() {
        total++;
        bits++;
    }

    final int getWidth() {
        return width;
    }
}
