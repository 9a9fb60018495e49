/*
 * Holds one state's fields and its value byte; reset fills them with defaults, and parse and write
 * move them through a bit stream in the same order, with the active flag gating the field block
 * and the enabled flag gating the value byte.
 */
package com.fenrevia.image.heic.cabac;

final class ProbabilityState {

    private int mode;

    private byte flag;

    private final byte[] coeffs = new byte[32];

    private byte delta, sign, count, shift;

    private int level, value;

    byte active, enabled;

    final void reset(final int level, final int idxA, final int idxB) {

        active = 1;
        mode = 0;
        flag = 0;

        this.level = level;

        for (int i = 0; i < coeffs.length; i++) {
            coeffs[i] = 0;
        }

        // Case 0 falls through to case 1, so level 0 sets the first two coefficients and level 1
        // only the second; any other level leaves all 32 at zero.
        switch (level) {
            case 0:
                coeffs[0] = 1;
            case 1:
                coeffs[1] = 1;
        }

        delta = 0;
        sign = 0;
        count = 0;
        shift = 0;

        enabled = 1;
        // For example, idxA 2 and idxB 1 give 63.
        value = 30 * idxA + 3 * idxB;
    }

    final void parse(final BitReader bis) {
        if (active != 0) {
            mode = bis.readBits(2);
            flag = bis.readBit();
            level = bis.readBits(5);
            for (int i = 0; i < 32; i++) {
                coeffs[i] = bis.readBit();
            }
            delta = bis.readBit();
            sign = bis.readBit();
            count = bis.readBit();
            shift = bis.readBit();
            // The 44 bits after the fields are consumed and dropped; write puts 44 zero bits in
            // their place.
            for (int i = 0; i < 44; i++) {
                bis.readBits(1);
            }
        }

        if (enabled != 0) {
            value = bis.readByte();
        }
    }

    final void write(final BitWriter bos) {
        if (active != 0) {
            bos.writeBits(mode, 2);
            bos.writeBit(flag);
            bos.writeBits(level, 5);
            for (int i = 0; i < 32; i++) {
                bos.writeBit(coeffs[i]);
            }
            bos.writeBit(delta);
            bos.writeBit(sign);
            bos.writeBit(count);
            bos.writeBit(shift);
            bos.writeZeroBits(44);
        }

        if (enabled != 0) {
            bos.writeBits(value, 8);
        }
    }
}
