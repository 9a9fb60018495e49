package com.fenrevia.image.png.data;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * Writes values of a few bits each, most significant bit first, to a stream
 */
public final class BitWriter {

    private final OutputStream out;
    private int buffer;
    private int bitCount;

    public BitWriter(final OutputStream out) {
        this.out = out;
    }

    /**
     * @param value the value, of which the lowest bits are written
     * @param bits  how many bits to write, up to 24
     */
    public void write(final int value, final int bits) {
        buffer = buffer << bits | value & (1 << bits) - 1;
        bitCount += bits;
        while (bitCount >= 8) {
            bitCount -= 8;
            writeByte(buffer >> bitCount);
        }
        buffer &= (1 << bitCount) - 1;
    }

    /**
     * Writes the bits still held, padded with zero bits to a whole byte
     */
    public void flush() {
        if (bitCount > 0) {
            write(0, 8 - bitCount);
        }
    }

    /**
     * Ends the row so far on a whole byte and starts a PNG row with its filter byte 0 (none)
     */
    public void startRow() {
        flush();
        writeByte(0);
    }

    private void writeByte(final int b) {
        try {
            out.write(b);
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
