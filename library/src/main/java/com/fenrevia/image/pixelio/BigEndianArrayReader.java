package com.fenrevia.image.pixelio;

/**
 * A RandomInput wrapper for a byte array for reading data in the big-endian
 * order. Supports reading an unsigned byte,
 * readUnsignedShort(), readUnsigned24(), and int primitive data types, reading
 * an array of bytes, skipping bytes, seeking a certain position and obtaining
 * the length of the wrapper.
 * <p>
 * Reading past the length of the array throws an ArrayIndexOutOfBoundsException.
 *
 */
public final class BigEndianArrayReader implements RandomInput {

    private final byte[] data;

    private int position;

    /**
     * A RandomInput wrapper for a byte array
     *
     * @param data byte array to be read from
     */
    public BigEndianArrayReader(final byte[] data) {
        this.data = data;
        this.position = 0;
    }

    /**
     * Read next byte, regardless of sign.
     *
     * @return the next byte as a value from 0 to 255
     */
    @Override
    public final int readUnsignedByte() {
        return this.data[this.position++] & 0xff;
    }

    /**
     * Returns an int from the next two bytes, ignoring the sign of the bytes.
     *
     * @return the next 2 bytes, ignoring sign. as an integer
     */
    @Override
    public final int readUnsignedShort() {
        // Relies on Java evaluating left to right, so the first byte read becomes the high byte.
        return (this.data[this.position++] & 0xff) << 8 | this.data[this.position++] & 0xff;
    }

    /**
     * Returns an int from the next three bytes, ignoring the sign of the bytes.
     *
     * @return the next 3 bytes, ignoring sign.
     */
    @Override
    public final int readUnsigned24() {
        // The result is always between 0 and 0xFFFFFF.
        return (this.data[this.position++] & 0xff) << 16 | (this.data[this.position++] & 0xff) << 8 | this.data[this.position++] & 0xff;
    }

    /**
     * Returns an int from the next four bytes
     *
     * @return the next 4 bytes as an int
     */
    @Override
    public final int readInt() {
        // A first byte of 0x80 or more gives a negative result; for example, FF FF FF FE reads as
        // -2.
        return (this.data[this.position++] & 0xff) << 24 | (this.data[this.position++] & 0xff) << 16 | (this.data[this.position++] & 0xff) << 8 | this.data[this.position++] & 0xff;
    }

    /**
     * Copies bytes from the wrapped array into the param byte array, position is incremented as needed.
     * If given byte array is larger than available bytes only the remaining bytes are copied and the
     * position will be incremented to the end of array.
     *
     * @param b byte array to be filled
     */
    @Override
    public final void readFully(final byte[] b) {
        // Elements of b beyond the remaining data are left unchanged.
        final int end = Math.min(this.data.length - this.position, b.length);
        System.arraycopy(this.data, this.position, b, 0, end);
        this.position += end;
    }

    /**
     * Increments the position by param bytes, no bounds check is made.
     *
     * @param bytes
     */
    @Override
    public final void skip(final int bytes) {
        // The position may move past the end, in which case the next read throws
        // ArrayIndexOutOfBoundsException.
        this.position += bytes;
    }

    /**
     * Sets current position to param position
     *
     * @param position
     */
    @Override
    public final void seek(final int position) {
        this.position = position;
    }

    /**
     * Return the length of the wrapped array.
     *
     * @return
     */
    @Override
    public final int length() {
        return this.data.length;
    }

    @Override
    public final void close() {
        // do nothing for an array
    }

    /**
     * Return current position in wrapped array.
     *
     * @return
     */
    @Override
    public final int getPosition() {
        return this.position;
    }
}
