/*
 * Reads bits from a byte array, most significant bit first, pulling whole bytes into an int buffer
 * as needed; reset and moovBoundary empty that buffer.
 */
package com.fenrevia.image.utility;

public class BitReader {

    private final byte[] data;
    private int pos;
    private int bufferSize;
    private int buffer;

    public BitReader(final byte[] data) {
        this.data = data;
    }

    public BitReader(final byte data) {
        this(new byte[]{data});
    }

    public int readBits(final int bits) {
        while (bufferSize < bits) {
            buffer = buffer << 8 | (data[pos++] & 0xff);
            bufferSize += 8;
        }
        bufferSize -= bits;
        // Example: from byte 0xB4, readBits(3) loads 8 bits, keeps 5 unread and returns 0xB4 >>> 5
        // = 5 (binary 101).
        return buffer >>> bufferSize & (1 << bits) - 1;
    }

    public void reset() {
        pos = 0;
        bufferSize = 0;
        buffer = 0;
    }

    /**
     * Moves to the given byte offset and drops the bits still buffered
     */
    public void moovBoundary(final int byteOffset) {
        pos = byteOffset;
        bufferSize = 0;
        buffer = 0;
    }
}
