/*
 * Reads unsigned big-endian integers and byte blocks from an in-memory array through one cursor.
 * Each read advances the cursor, and skip and moveTo reposition it without checks.
 */
package com.fenrevia.image.utility;

import java.io.IOException;

public class DataByteBig implements DataReader{
    private final byte[] data;
    /**
     * Next byte to read; reading past the array end throws ArrayIndexOutOfBoundsException.
     */
    private int pos;

    public DataByteBig(final byte[] red) {
        this.data = red;
        pos = 0;
    }

    @Override
    public int getU8() {
        return data[pos++] & 0xff;
    }

    @Override
    public int getU16() {
        // Java evaluates left to right, so the first byte read becomes the high byte.
        return (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
    }

    @Override
    public int getU24() {
        return (data[pos++] & 0xff) << 16 | (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
    }

    @Override
    public int getU32() {
        // The result is an int, so values of 2^31 and above come back negative.
        return (data[pos++] & 0xff) << 24 | (data[pos++] & 0xff) << 16 | (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
    }

    @Override
    public long getU64() throws IOException {
        // The low word is masked so its sign bit does not spread into the high 32 bits.
        return (long) getU32() << 32 | getU32() & 0xffffffffL;
    }

    @Override
    public void read(final byte[] buf) {
        System.arraycopy(data, pos, buf, 0, buf.length);
        pos += buf.length;
    }

    @Override
    public void skip(final int n) {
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
    public void close() {

    }

    @Override
    public int getPosition() {
        return pos;
    }
}
