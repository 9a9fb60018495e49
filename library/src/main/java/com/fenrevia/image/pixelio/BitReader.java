package com.fenrevia.image.pixelio;

/**
 * Reads bits from a byte array using an internal byte pointer and bit buffer.
 * Provides methods for reading a specified number of bits, seeking to a
 * different position, and managing the read state.
 * 
 */
public final class BitReader {

    private final byte[] data;
    private int position;
    private int bitBuffer;
    private int bitCount;

    /**
     * Constructs a BitReader with the given data source.
     * 
     * @param data the byte array to read bits from
     */
    public BitReader(final byte[] data) {
        this.data = data;
    }

    /**
     * Reads the specified number of bits from the data stream.
     * Uses an internal bit buffer to accumulate bits as needed.
     * 
     * @param i number of bits to read
     * @return integer value of the read bits
     */
    public final int readBits(int i) {
        // New bytes are shifted in below the bits still held, so bitCount can reach i + 7. i must
        // therefore be at most 25 for the bits to fit in an int.
        while (this.bitCount < i) {
            this.bitBuffer = (this.bitBuffer << 8) | this.data[this.position++] & 255;
            this.bitCount += 8;
        }
        this.bitCount -= i;
        // For example, readBits(3) on byte 0xB4 leaves bitCount at 5 and returns binary 101, which
        // is 5.
        return this.bitBuffer >>> this.bitCount & (1 << i) - 1;
    }

    /**
     * Sets the read position within the data array and resets the bit buffer.
     * 
     * @param position the new byte position to start reading from
     */
    public final void seek(int position) {
        this.position = position;
        this.bitCount = 0;
        this.bitBuffer = 0;
    }
}
