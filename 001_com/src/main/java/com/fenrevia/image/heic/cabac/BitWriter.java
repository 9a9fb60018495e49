package com.fenrevia.image.heic.cabac;

/**
 * CABAC engine: decodes bins from a slice's data (H.265 9.3.4.3) and is the base of the bit and bin writers of the
 * encoder, which override the write methods (this class writes nothing itself).
 */
public class BitWriter {

    protected static final int[] RANGE_LPS = {
            128, 176, 208, 240,
            128, 167, 197, 227,
            128, 158, 187, 216,
            123, 150, 178, 205,
            116, 142, 169, 195,
            111, 135, 160, 185,
            105, 128, 152, 175,
            100, 122, 144, 166,
             95, 116, 137, 158,
             90, 110, 130, 150,
             85, 104, 123, 142,
             81,  99, 117, 135,
             77,  94, 111, 128,
             73,  89, 105, 122,
             69,  85, 100, 116,
             66,  80,  95, 110,
             62,  76,  90, 104,
             59,  72,  86,  99,
             56,  69,  81,  94,
             53,  65,  77,  89,
             51,  62,  73,  85,
             48,  59,  69,  80,
             46,  56,  66,  76,
             43,  53,  63,  72,
             41,  50,  59,  69,
             39,  48,  56,  65,
             37,  45,  54,  62,
             35,  43,  51,  59,
             33,  41,  48,  56,
             32,  39,  46,  53,
             30,  37,  43,  50,
             29,  35,  41,  48,
             27,  33,  39,  45,
             26,  31,  37,  43,
             24,  30,  35,  41,
             23,  28,  33,  39,
             22,  27,  32,  37,
             21,  26,  30,  35,
             20,  24,  29,  33,
             19,  23,  27,  31,
             18,  22,  26,  30,
             17,  21,  25,  28,
             16,  20,  23,  27,
             15,  19,  22,  25,
             14,  18,  21,  24,
             14,  17,  20,  23,
             13,  16,  19,  22,
             12,  15,  18,  21,
             12,  14,  17,  20,
             11,  14,  16,  19,
             11,  13,  15,  18,
             10,  12,  15,  17,
             10,  12,  14,  16,
             9,  11,  13,  15,
             9,  11,  12,  14,
             8,  10,  12,  14,
             8,   9,  11,  13,
             7,   9,  11,  12,
             7,   9,  10,  12,
             7,   8,  10,  11,
             6,   8,   9,  11,
             6,   7,   9,  10,
             6,   7,   8,   9,
             2,   2,   2,   2
    };

    private static final byte[] RENORM_TABLE = {6, 5, 4, 4, 3, 3, 3, 3, 2, 2, 2, 2, 2, 2, 2, 2,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

    /** next state after an MPS, by state */
    protected static final byte[] mpsNext = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
            21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47,
            48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 62, 63};

    /** next state after an LPS, by state */
    protected static final byte[] lpsNext = {0, 0, 1, 2, 2, 4, 4, 5, 6, 7, 8, 9, 9, 11, 11, 12, 13, 13, 15, 15,
            16, 16, 18, 18, 19, 19, 21, 21, 22, 22, 23, 24, 24, 25, 26, 26, 27, 27, 28, 29, 29, 30, 30, 30, 31, 32, 32,
            33, 33, 33, 34, 34, 35, 35, 35, 36, 36, 36, 37, 37, 37, 38, 38, 63};

    /** bits of a bin, in 1/32768 bit, at state * 2 (+1 for the LPS) */
    protected static final int[] costTable = {
            32019, 33365, 30520, 34543, 28715, 37722,
            27110, 40063, 25320, 41671, 23576, 44581, 22066,
            46884, 20804, 49245, 19423, 52466, 18317,
            54651, 17069, 56961, 16205, 58552, 15005,
            62577, 14293, 64598, 13506, 66102, 12710,
            68956, 11874, 72500, 11296, 73908, 10680,
            76109, 10129, 79329, 9570, 81463, 8973,
            83197, 8595, 86217, 8029, 89248, 7655,
            90873, 7215, 93593, 6798, 96915, 6490,
            98385, 6153, 100196, 5706, 103520, 5433,
            106272, 5202, 107621, 4923, 111650, 4620,
            113893, 4368, 115604, 4173, 118873, 3979,
            120651, 3828, 122832, 3600, 124627, 3391,
            129317, 3268, 130471, 3138, 132088, 2936,
            135037, 2812, 138710, 2654, 140313, 2587,
            141918, 2441, 145238, 2331, 148005, 2255,
            149274, 2137, 152339, 2068, 154983, 1974,
            156959, 1902, 157820, 1799, 163239, 1749,
            164210, 1625, 166216, 1559, 169925, 1501,
            172767, 1473, 173441, 1396, 175449, 1339,
            179109, 1292, 181654, 1257, 183688, 1024, 184320
    };

    /** context variables of the slice being written or measured */
    public CodingTree contexts;

    /** fractional bits counted by a cost counter */
    public int bits;

    /** writer state: zero bytes in a row, pending bits, arithmetic coder */
    protected int zeroRun, bitCount, bitBuffer;
    protected int range, low, bitsLeft, pendingByte, pendingCount;

    private BitReader reader;
    private int end, value, bitsNeeded;

    /**
     * Decodes from the reader's current (byte aligned) position over the next length bytes
     */
    final void setInput(final BitReader reader, final int length) {
        this.reader = reader;
        this.end = reader.pos + length;
        this.range = 0;
        this.value = 0;
    }

    private int nextByte() {
        return reader.pos < end ? reader.readByte() : 0;
    }

    /**
     * Starts the arithmetic decoder (9.3.2.5)
     */
    final void initialize() {
        reader.bitCount = 0;
        reader.bitBuffer = 0;
        range = 510;
        bitsNeeded = 8;
        value = 0;
        if (reader.pos < end) {
            value = nextByte() << 8;
            bitsNeeded -= 8;
        }
        if (reader.pos < end) {
            value |= nextByte();
            bitsNeeded -= 8;
        }
    }

    final int decodeBin(final ContextModel model) {
        final int lps = RANGE_LPS[(model.state << 2) + (range >> 6) - 4];
        int bit;
        range -= lps;
        final int scaledRange = range << 7;
        if (value < scaledRange) {
            bit = model.mps;
            model.state = mpsNext[model.state];
            renormalizeOnce(scaledRange);
        } else {
            final int nBits = RENORM_TABLE[lps >> 3];
            value = (value - scaledRange) << nBits;
            range = lps << nBits;
            bit = 1 - model.mps;
            if (model.state == 0) {
                model.mps = bit;
            }
            model.state = lpsNext[model.state];
            bitsNeeded += nBits;
            if (bitsNeeded >= 0) {
                value |= nextByte() << bitsNeeded;
                bitsNeeded -= 8;
            }
        }
        return bit;
    }

    final int decodeTerminate() {
        range -= 2;
        final int scaledRange = range << 7;
        if (value >= scaledRange) {
            return 1;
        }
        renormalizeOnce(scaledRange);
        return 0;
    }

    /** after an MPS or a zero terminating bin: one doubling of the range when it fell below 256 */
    private void renormalizeOnce(final int scaledRange) {
        if (scaledRange < (256 << 7)) {
            range = scaledRange >> 6;
            value <<= 1;
            bitsNeeded++;
            if (bitsNeeded == 0) {
                bitsNeeded = -8;
                value |= nextByte();
            }
        }
    }

    final int decodeBypass() {
        value <<= 1;
        bitsNeeded++;
        if (bitsNeeded >= 0) {
            bitsNeeded = -8;
            value |= nextByte();
        }
        final int scaledRange = range << 7;
        if (value >= scaledRange) {
            value -= scaledRange;
            return 1;
        }
        return 0;
    }

    /** n bypass bins, most significant first */
    final int readBypassBits(final int n) {
        int v = 0;
        for (int i = 0; i < n; i++) {
            v = (v << 1) | decodeBypass();
        }
        return v;
    }

    /** bypass ones up to cMax, ended by a zero below cMax */
    final int decodeTruncatedUnary(final int cMax) {
        for (int i = 0; i < cMax; i++) {
            if (decodeBypass() == 0) {
                return i;
            }
        }
        return cMax;
    }

    /** k-th order Exp-Golomb in bypass bins */
    final int decodeExpGolomb(final int k) {
        int base = 0;
        for (int n = k; n < k + 32; n++) {
            if (decodeBypass() == 0) {
                return base + readBypassBits(n);
            }
            base += 1 << n;
        }
        return 0;
    }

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
