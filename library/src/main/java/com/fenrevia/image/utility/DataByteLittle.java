/*
 * Each multi-byte getter is built from getU8 calls, lowest byte first, so all reads share one
 * position and its bounds check.
 */
package com.fenrevia.image.utility;

/**
 * Reads a byte array as little-endian values. Reading past the end gives 0, so that a walk over
 * data that was cut short ends cleanly.
 */
public class DataByteLittle implements DataReader {

    private final byte[] data;
    private int pos;

    public DataByteLittle(final byte[] data) {
        this.data = data;
    }

    @Override
    public int getU8() {
        // A negative position also reads as 0; pos advances either way.
        final int v = pos < data.length && pos >= 0 ? data[pos] & 0xff : 0;
        pos++;
        return v;
    }

    @Override
    public int getU16() {
        // Operands are evaluated left to right, so bytes 0x34 0x12 give 0x1234.
        return getU8() | getU8() << 8;
    }

    @Override
    public int getU24() {
        return getU8() | getU8() << 8 | getU8() << 16;
    }

    @Override
    public int getU32() {
        return getU8() | getU8() << 8 | getU8() << 16 | getU8() << 24;
    }

    @Override
    public long getU64() {
        // Masking keeps the low word's sign bit out of the high 32 bits.
        return getU32() & 0xffffffffL | (long) getU32() << 32;
    }

    @Override
    public void read(final byte[] buf) {
        for (int i = 0; i < buf.length; i++) {
            buf[i] = (byte) getU8();
        }
    }

    @Override
    public void skip(final int n) {
        // May move past either end; later reads then give 0.
        pos += n;
    }

    @Override
    public void moveTo(final int p) {
        pos = p;
    }

    @Override
    public int getLength() {
        return data.length;
    }

    @Override
    public int getPosition() {
        return pos;
    }

    @Override
    public void close() {
    }
}
