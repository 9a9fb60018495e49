package com.fenrevia.image.pixelio;

/**
 * Writes big-endian values into a byte array of fixed size, from its start
 */
public final class FixedBufferWriter {

    private final byte[] buffer;
    private int position;

    public FixedBufferWriter(final byte[] buffer) {
        this.buffer = buffer;
    }

    public void writeByte(final int value) {
        buffer[position++] = (byte) value;
    }

    public void writeShort(final int value) {
        writeByte(value >> 8);
        writeByte(value);
    }

    public void writeInt(final int value) {
        writeShort(value >> 16);
        writeShort(value);
    }
}
