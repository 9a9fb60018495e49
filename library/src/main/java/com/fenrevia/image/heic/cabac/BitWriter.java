package com.fenrevia.image.heic.cabac;

import com.fenrevia.image.heic.common.Cabac;

/**
 * Base of the bit and bin writers of the encoder, which override the write methods (this class writes nothing itself);
 * the CABAC tables, range and low are Cabac's.
 */
public class BitWriter extends Cabac {

    /** context variables of the slice being written or measured */
    public CodingTree contexts;

    /** fractional bits counted by a cost counter */
    public int bits;

    /** writer state: zero bytes in a row, pending bits, arithmetic coder */
    protected int zeroRun, bitCount, bitBuffer;
    protected int bitsLeft, pendingByte, pendingCount;

    // writing: the encoder's writers override these

    public void writeBits(final int value, final int count) {
    }

    public final void writeBit(final int bit) {
        writeBits(bit, 1);
    }

    public final void writeZeroBits(int count) {
        for (; count > 16; count -= 16) {
            writeBits(0, 16);
        }
        writeBits(0, count);
    }

    public final void writeUnsignedExpGolomb(final int value) {
        int cut = 0, delta = 1, lead = 0;
        while (value >= cut + delta) {
            cut += delta;
            delta += delta;
            lead++;
        }
        writeZeroBits(lead);
        writeBits((1 << lead) | (value - cut), lead + 1);
    }

    public final void writeSignedExpGolomb(final int value) {
        writeUnsignedExpGolomb(value <= 0 ? -2 * value : 2 * value - 1);
    }

    /** one context coded bin */
    public void encodeBin(final int ctxIdx, final int bin) {
    }

    public void encodeBypass(final int bin) {
    }

    public void encodeBypassBits(final int count) {
    }

    /** the terminating bin (end_of_slice_segment_flag) */
    public void encodeAlignedBin(final int bin) {
    }

    public void encodeTerminate(final int bin) {
        encodeAlignedBin(bin);
    }

    public void encodeBinFixed(final int value, final int count) {
        encodeBits(value, count);
    }

    /** bypass ones, then a zero when value is below max */
    public final void encodeTruncUnary(final int value, final int max) {
        for (int i = 0; i < value; i++) {
            encodeBypass(1);
        }
        if (value < max) {
            encodeBypass(0);
        }
    }

    /** count bypass bins, most significant first */
    public final void encodeBits(final int value, int count) {
        while (count > 0) {
            count--;
            encodeBypass((value >> count) & 1);
        }
    }

    /** bits to the next byte boundary */
    public int alignBits() {
        return 0;
    }

    /** rbsp trailing bits: a one, then zeros up to the byte boundary */
    public final void alignOutput() {
        writeBits(1, 1);
        writeZeroBits(alignBits());
    }

    public void reset() {
    }

    public void finish() {
    }

    public void flush() {
    }

    public byte[] getBytes() {
        return null;
    }
}
