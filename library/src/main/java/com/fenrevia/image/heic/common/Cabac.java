/*
 * Decodes arithmetic-coded bins from a window of a BitReader, and provides encoder-side helpers
 * that binarize values into bypass bins and estimate bit costs from context states. initDecoder
 * records the reader and the end position, and initDecoder2 must then run to reset the reader's
 * bit buffer and load the first bytes before any decode call. decodeBit, decodeTermBit and
 * decodeBypass share range, value and bitsNeeded, and each refills one byte when bitsNeeded
 * reaches zero. The unary, fixed-length and Exp-Golomb writers go through write_CABAC_bypass, and
 * writeUE, writeSE and add_trailing_bits go through write_bits. The cost methods read ContextModel
 * entries from the CodingTree given to set_context_models.
 */
package com.fenrevia.image.heic.common;

import com.fenrevia.image.heic.cabac.BitReader;
import com.fenrevia.image.heic.cabac.CodingTree;
import com.fenrevia.image.heic.cabac.ContextModel;

public class Cabac {

    /**
     * Read by decodeBit at model.state * 4 + (range >> 6) - 4, so the row is the context state and
     * the column is (range >> 6) - 4; for range 256..510 that column is 0..3.
     */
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


    /**
     * Indexed by LPS >> 3 to give the left shift applied after an LPS; for example an LPS of 20
     * gives index 2 and a shift of 4, so range becomes 320.
     */
    private static final byte[] RENORM_TABLE = {6,  5,  4,  4,
            3,  3,  3,  3,
            2,  2,  2,  2,  2,  2,  2,  2,
            1,  1,  1,  1,  1,  1,  1,  1,
            1,  1,  1,  1,  1,  1,  1,  1 };


    /**
     * State after decoding the most probable symbol: each state advances by one, while 62 stays 62
     * and 63 stays 63.
     */
    public static final byte NEXT_STATE_MPS[] = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
            11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
            21, 22, 23, 24, 25, 26, 27, 28, 29, 30,
            31, 32, 33, 34, 35, 36, 37, 38, 39, 40,
            41, 42, 43, 44, 45, 46, 47, 48, 49, 50,
            51, 52, 53, 54, 55, 56, 57, 58, 59, 60,
            61, 62, 62, 63 };

    /**
     * State after decoding the least probable symbol; 0 stays 0, and decodeBit flips the MPS when
     * that happens.
     */
    public static final byte NEXT_STATE_LPS[] = { 0, 0, 1, 2, 2, 4, 4, 5, 6, 7,
            8, 9, 9, 11, 11, 12, 13, 13, 15, 15,
            16, 16, 18, 18, 19, 19, 21, 21, 22, 22,
            23, 24, 24, 25, 26, 26, 27, 27, 28, 29,
            29, 30, 30, 30, 31, 32, 32, 33, 33, 33,
            34, 34, 35, 35, 35, 36, 36, 36, 37, 37,
            37, 38, 38, 63 };

    /**
     * Current interval width; initDecoder2 sets it to 510, and value is compared against it
     * shifted left by 7.
     */
    public int range;
    /**
     * Absolute reader position just past this segment's last byte; at or beyond it no bytes are
     * read and zero bits shift in instead.
     */
    private int end;
    /**
     * Holds the coded bits aligned to range << 7, with pending input bits below them.
     */
    private int value;
    /**
     * Runs from -8 up to 0 as bits are shifted out of value; reaching 0 means a new byte can be
     * ORed into the low bits.
     */
    private int bitsNeeded;
    private BitReader stream;
    /**
     * Must be set through set_context_models before write_CABAC_bit_constant or
     * RDBits_for_CABAC_bin, which index into it.
     */
    public CodingTree mCtxModel;


    /**
     * Only records the window; range and value stay zero until initDecoder2 loads them.
     */
    public void initDecoder(BitReader stream, int length)
    {
        this.range = 0;
        this.value = 0;
        // Taken from the reader position at this call, so bytes consumed before initDecoder2
        // shorten the data initDecoder2 sees.
        this.end = (stream.pos + length);
        this.stream = stream;
    }


    /**
     * Drops any partly consumed bits in the reader so decoding starts on a byte boundary, then
     * loads up to two bytes; with two or more bytes left, value holds 16 bits and bitsNeeded ends
     * at -8.
     */
    public void initDecoder2()
    {
        stream.bitCount = 0;
        stream.bitBuffer = 0;

        // Bytes left before end; when it is zero or less, value stays 0.
        int length = end - stream.pos;

        this.range = 510;
        this.bitsNeeded = 8;
        this.value = 0;

        if (length > 0)
        {
            value = stream.readByte() << 8;
            bitsNeeded -= 8;
        }

        if (length > 1)
        {
            value = value | stream.readByte();
            bitsNeeded -= 8;
        }
    }

    public int decodeBit(ContextModel model)
    {
        // Example: state 10 and range 400 give 400 >> 6 = 6 and index 40 + 6 - 4 = 42, which reads
        // 123.
        int LPS = RANGE_LPS[(model.state * 4) + (range >> 6) - 4];
        int bit;

        range -= LPS;

        // The MPS sub-interval is the lower part, so a value below the reduced range scaled by 7
        // decodes the MPS.
        int sRange = range << 7;
        if (value < sRange)
        {
            bit = model.mps;
            model.state = NEXT_STATE_MPS[model.state];

            // Only a range that fell below 256 is renormalized; sRange >> 6 equals range << 1, a
            // single doubling.
            if (sRange < (256 << 7))
            {
                range = sRange >> 6;
                value = value << 1;
                bitsNeeded++;

                // Eight shifts have passed since the last byte, so the low 8 bits of value are
                // free for the next one.
                if (bitsNeeded == 0)
                {
                    bitsNeeded = -8;
                    if (stream.pos < end)
                    {
                        value = value | stream.readByte();
                    }
                }
            }
        }
        else
        {
            // The LPS takes the upper part, so the MPS part is removed from value before both it
            // and the range are scaled by nBits.
            int nBits = RENORM_TABLE[LPS >> 3];
            value = (value - sRange) << nBits;
            range = LPS << nBits;
            bit = 1 - model.mps;
            if (model.state == 0)
            {
                model.mps = bit;
            }

            model.state = NEXT_STATE_LPS[model.state];

            // bitsNeeded can pass zero here; the byte is shifted left by the overshoot to sit
            // under the pending bits. Example: -3 plus a shift of 5 gives 2, the byte goes in
            // shifted by 2, and bitsNeeded becomes -6.
            bitsNeeded += nBits;
            if (bitsNeeded >= 0)
            {
                if (stream.pos < end)
                {
                    value = value | (stream.readByte() << bitsNeeded);
                }
                bitsNeeded -= 8;
            }
        }
        return bit;
    }

    /**
     * Uses a fixed LPS width of 2 with no context; a 1 returns at once without renormalizing.
     */
    public int decodeTermBit()
    {
        range -= 2;

        int sRange = range << 7;
        if (value >= sRange)
        {
            return 1;
        }

        if (sRange < (256 << 7))
        {
            range = sRange >> 6;
            value = value << 1;
            bitsNeeded++;
            if (bitsNeeded == 0)
            {
                bitsNeeded = -8;
                if (stream.pos < end)
                {
                    value = value + stream.readByte();
                }
            }
        }

        return 0;
    }

    /**
     * Equal-probability bin: range stays unchanged, one more bit of value is brought in, and the
     * bin is 1 when value reaches the scaled range.
     */
    public int decodeBypass()
    {
        value = value << 1;
        bitsNeeded++;
        if (bitsNeeded >= 0 && end > stream.pos)
        {
            bitsNeeded = -8;
            value = value | stream.readByte();
        }

        int sRange = range << 7;
        if (value >= sRange)
        {
            value -= sRange;
            return 1;
        }
        return 0;
    }


    /**
     * Counts leading 1 bins up to cMax; bins 1, 1, 0 with cMax 5 give 2, and cMax ones return cMax
     * without reading a closing 0.
     */
    public int decodeBypassTU(int cMax)
    {
        int i;
        for (i = 0; i < cMax; i++)
        {
            int bit = decodeBypass();
            if (bit == 0)
            {
                return i;
            }
        }
        return cMax;
    }


    /**
     * Most significant bit first; nBits 3 with bins 1, 0, 1 gives 5.
     */
    public int decodeBypassFL(int nBits)
    {
        int v, i;
        v = 0;
        for (i = 0; i < nBits; i++)
        {
            v = (v << 1) | decodeBypass();
        }
        return v;
    }


    /**
     * Decodes a k-th order Exp-Golomb value; gives 0 if the prefix reaches 32 bits.
     */
    public int decodeBypassEGK(int k)
    {
        // Each prefix 1 adds 2^n to base and widens the suffix by one bit. Example: k 0 with bins
        // 1, 1, 0 gives base 3 and n 2, and suffix bins 0, 1 give 3 + 1 = 4.
        int base = 0;
        int n = k;
        do
        {
            int bit = decodeBypass();
            if (bit == 0)
            {
                return base + decodeBypassFL(n);
            }
            base += (1 << n);
            n++;
        }
        while (n != k + 32);
        return 0;
    }


    /**
     * Two entries per context state, at state << 1 for the MPS and state << 1 plus 1 for the LPS,
     * in units of 1/32768 bit as RDBits_for_CABAC_bin reads them.
     */
    public static final int[] ENTROPY_TABLE =
            {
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
            179109, 1292, 181654, 1257, 183688, 1024, 184320};


    public static final int[] ENTROPY_TABLE_ORIG =
            {
            31523, 34297, 29856, 36028, 28388, 37716,
            26612, 39963, 24752, 42538, 23196, 44891, 21645,
            47445, 20310, 49833, 19079, 52215, 17878,
            54723, 16708, 57371, 15752, 59703, 14816,
            62157, 13923, 64670, 13127, 67072, 12368,
            69525, 11597, 72194, 10963, 74547, 10350,
            76973, 9732, 79583, 9253, 81736, 8692,
            84420, 8254, 86651, 7757, 89344, 7321,
            91870, 6936, 94231, 6565, 96648, 6209,
            99111, 5855, 101712, 5593, 103751, 5244,
            106627, 5006, 108707, 4689, 111640, 4454,
            113959, 4200, 116603, 3967, 119182, 3802,
            121114, 3609, 123476, 3407, 126106, 3216,
            128736, 3073, 130808, 2911, 133297, 2742,
            136034, 2581, 138822, 2440, 141405, 2356,
            143016, 2216, 145842, 2077, 148855, 1993,
            150758, 1891, 153187, 1808, 155279, 1696,
            158246, 1650, 159523, 1512, 163576, 1466,
            165045, 1374, 168023, 1292, 170923, 1217,
            173684, 1191, 174686, 1135, 176943, 1055,
            180397, 999, 182925, 954, 185123, 268, 245691 };


    public static final int[] ENTROPY_TABLE_THEORY =
            {
            32768, 32768, 30426, 35232, 28306, 37696,
            26378, 40159, 24617, 42623, 23005, 45087, 21523,
            47551, 20159, 50015, 18899, 52479, 17734,
            54942, 16653, 57406, 15650, 59870, 14717,
            62334, 13849, 64798, 13038, 67262, 12282,
            69725, 11575, 72189, 10914, 74653, 10294,
            77117, 9714, 79581, 9169, 82044, 8658,
            84508, 8178, 86972, 7727, 89436, 7303,
            91900, 6903, 94363, 6527, 96827, 6173,
            99291, 5840, 101755, 5525, 104219, 5228,
            106683, 4948, 109146, 4684, 111610, 4435,
            114074, 4199, 116538, 3977, 119002, 3767,
            121465, 3568, 123929, 3380, 126393, 3202,
            128857, 3034, 131321, 2876, 133785, 2725,
            136248, 2583, 138712, 2448, 141176, 2321,
            143640, 2200, 146104, 2086, 148568, 1978,
            151031, 1875, 153495, 1778, 155959, 1686,
            158423, 1599, 160887, 1517, 163351, 1439,
            165814, 1364, 168278, 1294, 170742, 1228,
            173207, 1165, 175669, 1105, 178134, 1048,
            180598, 994, 183061, 943, 185525, 895, 187989 };

    public static final int INITIAL_CABAC_BUFFER_CAPACITY = 4096;

    public int state;

    public int vlc_buffer;

    public int vlc_buffer_len;

    protected int low;

    public int bits_left;

    public int buffered_byte;

    public int num_buffered_bytes;

    /**
     * number of (fractional) bits of the current CABAC encoding
     */
    public long mFracBits;

    /**
     * The 1 is written first so that number_free_bits_in_byte counts the zeros needed after it.
     */
    public final void add_trailing_bits()
    {
        write_bits(1, 1);
        int cnt = number_free_bits_in_byte();
        write_bits(0, cnt);
    }

    /**
     * writes the one-bit flag
     */
    public void write_bit(int flag)
    {
        write_bits(flag, 1);
    }


    public void write_bits(int bits, int n)
    {
    }

    /**
     * UE bit string, value min &gt;= 0
     *
     * @param value
     */
    public void writeUE(int value)
    {
        // cut is the smallest value coded with n_lead leading zeros. Example: 4 ends with cut 3
        // and n_lead 2, so 5 bits of (4 | 1) are written as 00101; 0 writes the single bit 1.
        int cut = 0, delta = 1, n_lead = 0;
        while (value >= cut + delta)
        {
            cut += delta;
            delta += delta;
            n_lead++;
        }
        int total_len = 2 * n_lead + 1;
        int bits = (1 << n_lead) | (value - cut);
        write_bits(bits, total_len);
    }

    /**
     * SE bit string, value may be negative
     *
     * @param value
     */
    public void writeSE(int value)
    {
        // Maps 1, -1, 2, -2 to codes 1, 2, 3, 4; zero writes the single bit that writeUE(0) would
        // produce.
        if (value == 0)
        {
            write_bits(1, 1);
        }
        else if (value > 0)
        {
            writeUE(2 * value - 1);
        }

        else
        {
            writeUE(-2 * value);
        }
    }


    public void flushVLC()
    {
    }


    public void write_out()
    {
    }


    public void write_startcode()
    {
    }


    public void skip_bits(int nBits)
    {
    }


    protected int number_free_bits_in_byte()
    {
        return 0;
    }


    public void init_CABAC()
    {
    }


    public void flush_CABAC()
    {
    }


    public void write_CABAC_bit(int ctxModel, int binVal)
    {
    }


    public void write_CABAC_bypass(int binVal)
    {
    }


    public void write_CABAC_term_bit(int end_of_slice_segment_flag)
    {
    }

    public boolean modifies_context()
    {
        return false;
    }

    /**
     * Matches decodeBypassTU: symbol ones, then a closing 0 only when symbol is below maxSymbol.
     */
    public void write_CABAC_TU_bypass(int symbol, int maxSymbol)
    {
        int i;
        for (i = 0; i < symbol; i++)
        {
            write_CABAC_bypass(1);
        }

        if (symbol < maxSymbol)
        {
            write_CABAC_bypass(0);
        }
    }


    /**
     * Most significant bit first; the masked bit is passed without shifting, so symbol 5 with
     * maxSymbol 3 passes 4, 0, 1.
     */
    public void write_CABAC_FL_bypass(int symbol, int maxSymbol)
    {
        while (maxSymbol > 0)
        {
            maxSymbol--;
            int currBitVal = symbol & (1 << maxSymbol);
            write_CABAC_bypass(currBitVal);
        }
    }


    /**
     * Matches decodeBypassEGK. Example: value 4 with k 0 writes 1, 1, leaving value 1 with k 2,
     * then 0, then suffix bits 0, 1.
     */
    public void write_CABAC_EGk(int value, int k)
    {
        while (value >= (1 << k))
        {
            write_CABAC_bypass(1);
            value -= (1 << k);
            k++;
        }
        write_CABAC_bypass(0);
        while (k != 0)
        {
            k--;
            write_CABAC_bypass((value >> k) & 1);
        }
    }


    /**
     * Adds the bin's cost to mFracBits without moving the context state; index is state << 1, plus
     * 1 when symbol is not the MPS.
     */
    public void write_CABAC_bit_constant(int context_index, int symbol)
    {
        ContextModel ctx = mCtxModel.models[context_index];

        int index = (ctx.state << 1);

        if (symbol != ctx.mps)
        {
            index = index + 1;
        }

        mFracBits += ENTROPY_TABLE[index];
    }


    /**
     * estimate bits for CABAC symbol
     */
    public float RDBits_for_CABAC_bin(int context_index, int symbol)
    {
        // Same index as write_CABAC_bit_constant, scaled to bits; state 0 with the MPS gives 32019
        // / 32768, about 0.977.
        ContextModel ctx = mCtxModel.models[context_index];

        int index = (ctx.state << 1);
        if (symbol != ctx.mps)
        {
            index++;
        }

        return (float) (((double) ENTROPY_TABLE[index]) * (1.0 / 32768.0));
    }


    /**
     * Get the Data as byte[].
     *
     * @return data in byte[] form
     */
    public byte[] getEncodedData()
    {
        return null;
    }

    /**
     * Sets the context models to use
     *
     * @param models context models
     */
    public void set_context_models(CodingTree models)
    {
        mCtxModel = models;
    }
}
