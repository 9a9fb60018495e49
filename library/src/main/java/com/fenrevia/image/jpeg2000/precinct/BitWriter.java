package com.fenrevia.image.jpeg2000.precinct;

import java.util.Arrays;

/**
 * Writes packet header bits, most significant first. After a 0xFF byte the next byte carries
 * only 7 bits (its top bit stays 0), so no marker code can appear in a header.
 */
public final class BitWriter {

    public byte[] buffer = new byte[64];
    public int length;

    private int current;
    private int count;
    private int size = 8;

    public void writeBit(final int bit) {
        current = current << 1 | (bit & 1);
        if (++count == size) {
            put();
        }
    }

    public void writeBits(final int value, final int bits) {
        for (int i = bits - 1; i >= 0; i--) {
            writeBit(value >> i);
        }
    }

    /**
     * Pads the last byte with 0 bits; a header that ends in 0xFF gets a 0 byte after it
     */
    public void flush() {
        if (count > 0) {
            current <<= size - count;
            put();
        }
        if (length > 0 && buffer[length - 1] == (byte) 0xFF) {
            put();
        }
    }

    private void put() {
        if (length == buffer.length) {
            buffer = Arrays.copyOf(buffer, length * 2);
        }
        buffer[length++] = (byte) current;
        size = current == 0xFF ? 7 : 8;
        current = 0;
        count = 0;
    }
}
