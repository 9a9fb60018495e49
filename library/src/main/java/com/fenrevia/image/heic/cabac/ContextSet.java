/*
 * Holds a base ProbabilityState and up to eight more, read and written in one layout: the base
 * state's fields, then an active bit and an enabled bit per extra state padded to eight pairs,
 * then the extra states' fields; parse and write keep the same order.
 */
package com.fenrevia.image.heic.cabac;

final class ContextSet {

    final ProbabilityState base;

    private final ProbabilityState[] entries;

    ContextSet() {

        base = new ProbabilityState();

        entries = new ProbabilityState[8];
    }

    /**
     *
     * @param bis a BitReader to parse the entries from
     * @param slotCount the number of states to read, including the base one
     */
    final void parse(final BitReader bis, final int slotCount) {

        // Forced on so the base state's full field block and value byte are always read.
        base.active = 1;
        base.enabled = 1;

        base.parse(bis);

        for (int i = 0; i < slotCount - 1; i++) {
            entries[i] = new ProbabilityState();
            entries[i].active = bis.readBit();
            entries[i].enabled = bis.readBit();
        }

        // Padding applies only when extra states exist: slotCount 3 gives two real flag pairs and
        // six ignored ones.
        if (slotCount > 1) {
            for (int i = slotCount - 1; i < 8; i++) {
                bis.readBits(2);
            }
        }

        for (int i = 0; i < slotCount - 1; i++) {
            entries[i].parse(bis);
        }
    }

    final void write(final BitWriter bos, final int slotCount) {
        base.write(bos);

        for (int i = 0; i < slotCount - 1; i++) {
            bos.writeBit(entries[i].active);
            bos.writeBit(entries[i].enabled);
        }

        if (slotCount > 1) {
            for (int i = slotCount - 1; i < 8; i++) {
                bos.writeZeroBits(2);
            }
        }

        for (int i = 0; i < slotCount - 1; i++) {
            entries[i].write(bos);
        }
    }

}
