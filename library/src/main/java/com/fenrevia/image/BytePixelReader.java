/*
 * Reads big-endian unsigned integers and raw bytes from an in-memory array through one cursor that
 * each read advances; skip and moveTo only reposition it.
 */
package com.fenrevia.image;

public class BytePixelReader implements PixelReader {

    private int position = 0;

    private final byte[] data;

    public BytePixelReader(final byte[] data) {
        this.data = data;
        this.position = 0;
    }

    @Override
    public int getUINT8() {
        return data[position++] & 0xff;
    }

    @Override
    public int getUINT16() {
        // Java evaluates operands left to right, so the first byte becomes the high byte: 0x12
        // then 0x34 gives 0x1234.
        return (data[position++] & 0xff) << 8 | data[position++] & 0xff;
    }

    @Override
    public int getUINT24() {
        return (data[position++] & 0xff) << 16 | (data[position++] & 0xff) << 8 | data[position++] & 0xff;
    }

    @Override
    public int getUINT32() {
        // A first byte of 0x80 or above sets bit 31, making the int negative.
        return (data[position++] & 0xff) << 24 | (data[position++] & 0xff) << 16
                | (data[position++] & 0xff) << 8 | data[position++] & 0xff;
    }

    @Override
    public void read(byte[] bytes) {
        // If fewer than bytes.length bytes remain, arraycopy throws before position is advanced.
        System.arraycopy(data, position, bytes, 0, bytes.length);
        position += bytes.length;
    }

    @Override
    public void skip(final int length) {
        position += length;
    }

    @Override
    public void moveTo(final int newPosition) {
        this.position = newPosition;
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
        return position;
    }

}
