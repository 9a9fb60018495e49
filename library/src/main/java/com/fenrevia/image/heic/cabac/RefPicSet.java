/*
 * Builds a reference picture set: lists of negative and positive picture order deltas with a used
 * flag for each, either coded directly or predicted from an earlier set in the caller's list.
 * parseRefPicSet fills the given set from the bit stream and finishes with countUsed, whose totals
 * later predictions read through numDeltas.
 */
package com.fenrevia.image.heic.cabac;

import java.util.List;

class RefPicSet {

    final int[] negDeltaPoc = new int[16];

    final int[] posDeltaPoc = new int[16];

    final int[] negUsed = new int[16];

    final int[] posUsed = new int[16];

    /**
     * Counts of valid entries in the arrays above; numDeltas is numNeg plus numPos, and numUsed
     * counts the nonzero used flags.
     */
    int numNeg, numPos, numDeltas, numUsed;

    /**
     * Counts the used entries and the total number of deltas.
     */
    private void countUsed() {
        numUsed = 0;

        for (int i = 0; i < numNeg; i++) {
            if (negUsed[i] != 0) {
                numUsed++;
            }
        }

        for (int i = 0; i < numPos; i++) {
            if (posUsed[i] != 0) {
                numUsed++;
            }
        }

        numDeltas = numNeg + numPos;
    }

    /**
     * @param index Which index in the rps list we're working on.
     * @param rpsList the reference picture sets a predicted set is derived from
     * @param copy whether the delta index is read instead of defaulting to 1
     */
    static void parseRefPicSet(final BitReader bis, final SequenceParams sps, final RefPicSet rps, int index, final List<RefPicSet> rpsList, final boolean copy) {

        // Prediction needs an earlier set, so index 0 always takes the explicit branch.
        byte interRpsPred = index != 0 ? bis.readBit() : (byte) 0;
        if (interRpsPred != 0) {

            int deltaIndex;

            if (copy) {
                deltaIndex = bis.readUnsignedExpGolomb() + 1;
            } else {
                deltaIndex = 1;
            }

            // index now points at the reference set, deltaIndex positions back.
            index = index - deltaIndex;
            assert index >= 0;

            byte deltaRpsSign = bis.readBit();
            int absDeltaRps = bis.readUnsignedExpGolomb();
            absDeltaRps++;
            // For example, a sign bit of 1 and a coded value of 2 give deltaRps -3.
            int deltaRps = deltaRpsSign != 0 ? -absDeltaRps : absDeltaRps;

            // One flag per reference delta plus a last slot for deltaRps itself; negatives map to
            // 0 through numNeg - 1, positives to numNeg onward.
            int[] usedByCurrPic = new int[rpsList.get(index).numDeltas + 1];
            int[] useDelta = new int[rpsList.get(index).numDeltas + 1];

            for (int j = 0; j <= rpsList.get(index).numDeltas; j++) {
                usedByCurrPic[j] = bis.readBit();
                // A delta used by the current picture is always kept; only an unused one carries
                // its own keep bit.
                if (usedByCurrPic[j] != 0) {
                    useDelta[j] = 1;
                } else {
                    useDelta[j] = bis.readBit();
                }
            }

            int pos = 0;

            final int numNeg = rpsList.get(index).numNeg;
            final int numPos = rpsList.get(index).numPos;

            // Negatives gather in three passes: shifted reference positives from the highest down,
            // deltaRps alone, then shifted reference negatives. With reference negatives -1 and
            // -3, positive 2, deltaRps -2 and every flag kept, this yields -2, -3, -5 and no
            // positives.
            for (int j = numPos - 1; j >= 0; j--) {
                final int value;
                if ((value = rpsList.get(index).posDeltaPoc[j] + deltaRps) < 0 && useDelta[numNeg + j] != 0) {
                    rps.negDeltaPoc[pos] = value;
                    rps.negUsed[pos] = usedByCurrPic[numNeg + j];
                    pos++;
                }
            }

            if (deltaRps < 0 && useDelta[rpsList.get(index).numDeltas] != 0) {
                rps.negDeltaPoc[pos] = deltaRps;
                rps.negUsed[pos] = usedByCurrPic[rpsList.get(index).numDeltas];
                pos++;
            }

            for (int j = 0; j < numNeg; j++) {
                final int value;
                if ((value = rpsList.get(index).negDeltaPoc[j] + deltaRps) < 0 && useDelta[j] != 0) {
                    rps.negDeltaPoc[pos] = value;
                    rps.negUsed[pos] = usedByCurrPic[j];
                    pos++;
                }
            }
            rps.numNeg = pos;

            pos = 0;
            // Positives follow the same pattern in the opposite direction, keeping only results
            // above zero.
            for (int j = numNeg - 1; j >= 0; j--) {
                final int value;
                if ((value = rpsList.get(index).negDeltaPoc[j] + deltaRps) > 0 && useDelta[j] != 0) {
                    rps.posDeltaPoc[pos] = value;
                    rps.posUsed[pos] = usedByCurrPic[j];
                    pos++;
                }
            }

            if (deltaRps > 0 && useDelta[rpsList.get(index).numDeltas] != 0) {
                rps.posDeltaPoc[pos] = deltaRps;
                rps.posUsed[pos] = usedByCurrPic[rpsList.get(index).numDeltas];
                pos++;
            }

            for (int j = 0; j < numPos; j++) {
                final int value;
                if ((value = rpsList.get(index).posDeltaPoc[j] + deltaRps) > 0 && useDelta[numNeg + j] != 0) {
                    rps.posDeltaPoc[pos] = value;
                    rps.posUsed[pos] = usedByCurrPic[numNeg + j];
                    pos++;
                }
            }
            rps.numPos = pos;

        } else {

            int numNeg = bis.readUnsignedExpGolomb();
            int numPos = bis.readUnsignedExpGolomb();

            // A count pair larger than the buffering limit of the highest sub-layer leaves an
            // empty set and returns before any delta is read or counted.
            if (numNeg + numPos > sps.maxDecPicBuffering[sps.maxSubLayers - 1]) {
                rps.numNeg = 0;
                rps.numPos = 0;
                rps.numDeltas = 0;
                rps.numUsed = 0;
                return;
            }

            rps.numNeg = numNeg;
            rps.numPos = numPos;

            int value = 0;

            for (int j = 0; j < numNeg; j++) {
                int deltaPocS0 = bis.readUnsignedExpGolomb() + 1;
                byte usedS0 = bis.readBit();
                // Deltas are cumulative: coded values 0 and 1 give -1 and -3; positives grow the
                // same way upward.
                rps.negDeltaPoc[j] = value - deltaPocS0;
                rps.negUsed[j] = usedS0;
                value = rps.negDeltaPoc[j];
            }

            value = 0;
            for (int j = 0; j < numPos; j++) {
                int deltaPocS1 = bis.readUnsignedExpGolomb() + 1;
                byte usedS1 = bis.readBit();
                rps.posDeltaPoc[j] = value + deltaPocS1;
                rps.posUsed[j] = usedS1;
                value = rps.posDeltaPoc[j];
            }
        }

        rps.countUsed();
    }

}
