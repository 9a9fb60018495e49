/*
 * Reads a byte array as a most-significant-bit-first stream of fixed-width fields,
 * Exponential-Golomb codes and RBSP stop and alignment bits. Every reader refills the int buffer a
 * byte at a time from data at pos and consumes from its low bitsLeft bits, so these three fields
 * form one cursor that all methods share.
 */
package com.fenrevia.image.heif.data;

class Bits {

    private final byte[] data;

    private int pos;
    /**
     * Count of buffered bits not yet consumed; only the low bitsLeft bits of buffer are live.
     */
    private int bitsLeft;
    private int buffer;

    public Bits(byte[] data) {
        this.data = data;
    }

    public byte readBit() {
        if (bitsLeft < 1) {
            // Shifting left keeps older unread bits above the new byte; reading past the end of
            // data throws ArrayIndexOutOfBoundsException.
            buffer = (buffer << 8) | ((int) data[pos++] & 0xff);
            bitsLeft += 8;
        }
        bitsLeft--;

        return (byte) ((buffer >>> bitsLeft) & 1);
    }

    public int readU8() {
        if (bitsLeft < 8) {
            buffer = (buffer << 8) | ((int) data[pos++] & 0xff);
            bitsLeft += 8;
        }
        bitsLeft -= 8;

        return (buffer >>> bitsLeft) & 0xff;
    }

    public int readU16() {
        return (readU8() << 8) | readU8();
    }

    public int readU32() {
        return (readU16() << 16) | readU16();
    }

    public int readBits(int n) {
        while (bitsLeft < n) {
            buffer = (buffer << 8) | ((int) data[pos++] & 0xff);
            bitsLeft += 8;
        }
        bitsLeft -= n;
        return (buffer >>> bitsLeft) & ((1 << n) - 1);
    }

    /**
     * Saves and restores the cursor, so the next n bits are returned without being consumed.
     */
    public int nextBits(int n) {
        int oldPos = pos;
        int oldBitsLeft = bitsLeft;
        int oldBuffer = buffer;
        int v = readBits(n);
        pos = oldPos;
        bitsLeft = oldBitsLeft;
        buffer = oldBuffer;
        return v;
    }

    public int ae() {
        return ue() + se();
    }

    /**
     * Exponential-Golomb code
     */
    public int ue() {
        // Counts zero bits before the first 1: a lone 1 decodes to 0, and 00111 gives leadZeros 2,
        // then 3 + 3 = 6.
        int leadZeros = -1;
        for (int x = 0; x == 0; leadZeros++) {
            x = readBit();
        }
        return leadZeros > -1 ? ((1 << leadZeros) - 1 + readBits(leadZeros)) : 0;
    }

    /**
     * Signed Exponential-Golomb code
     */
    public int se() {
        int v = ue();
        // Odd codes become positive and even codes negative, so 1, 2, 3, 4 map to 1, -1, 2, -2.
        return (v == 0 ? 0 : ((v & 1) == 0 ? -v : (v + 1)) / 2);
    }

    private int bitsRemaining() {
        return ((data.length - pos) << 3) + bitsLeft;
    }

    public boolean moreRbspData() {
        int rem = bitsRemaining();
        // True when unread bits remain before the final 1 bit (the stop bit). Nothing is consumed.
        if (rem == 0) {
            return false;
        }
        int last = data.length - 1;
        while (last >= 0 && data[last] == 0) {
            last--;
        }
        if (last < 0) {
            return false;
        }
        // A last nonzero byte of 0x80 at index 3 gives stop bit 24 + 7 - 7 = 24; a read position
        // before it means more data.
        int stopBit = (last << 3) + 7 - Integer.numberOfTrailingZeros(data[last] & 0xff);
        return ((data.length << 3) - rem) < stopBit;
    }

    @SuppressWarnings("unused")
    private boolean moreRbspTrailingData() {
        // trailing data is never reported
        return false;
    }

    @SuppressWarnings("unused")
    public void readRbspTrailingBits() {
        readBit();
        while (!byteAligned()) {
            readBit();
        }
    }

    @SuppressWarnings("unused")
    public void readRbspSlicSegmentTrailingBits() {
        readRbspTrailingBits();
        while (moreRbspTrailingData()) {
            readU16();
        }
    }

    @SuppressWarnings("unused")
    public void readByteAlignment() {
        readBit();
        while (!byteAligned()) {
            readBit();
        }
    }

    public boolean byteAligned() {
        // Refills add whole bytes, so an empty buffer means the cursor sits on a byte boundary.
        return bitsLeft == 0;
    }

    /**
     * Test if the Bits holds more bytes that haven't been fully read yet.
     *
     * @return true if the buffer holds additional, unread data
     */
    public boolean moreDataInByteStream() {
        return pos < data.length;
    }
}
