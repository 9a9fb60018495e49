/*
 * Estimates the rate of syntax elements without producing bytes: each write adds to the inherited
 * bits counter instead of emitting output. Fixed-length, bypass and terminate bits cost 32768
 * each, and context-coded bins cost a table entry chosen by the context state. Callers set
 * contexts before coding bins, read bitsCost afterwards and zero bits themselves between
 * measurements.
 */
package com.fenrevia.image.heic.encoder;

import com.fenrevia.image.heic.cabac.BitWriter;
import com.fenrevia.image.heic.cabac.ContextModel;

/**
 * Counts bits instead of writing them, in units of 1/32768 bit; bitsCost converts back, e.g. 98304
 * gives 3.0.
 */
public final class CostCounter extends BitWriter {
    private boolean enabled = true;

    public CostCounter(boolean useCabac) {
        enabled = false;
    }

    public CostCounter() {}

    final float bitsCost() {
        return bits/32768.0f;
    }

    @Override
    public final void writeBits(int value, int count) {
        // value is ignored; only count adds to the total, e.g. 4 bits add 131072.
        bits += (count << 15);
    }

    @Override
    public final void encodeTerminate(int bin) {
        bits += 32768; // 1 << 15
    }

    @Override
    public final void encodeBypassBits(int bits) {
        // The parameter shadows the field, so this.bits is the accumulator; 5 bypass bits add
        // 163840.
        this.bits += (bits << 15);
    }

    @Override
    public final void encodeBin(int ctxIdx, int bin) {
        // Updates the context state in place, so measuring changes what later bins see.
        ContextModel ctx = contexts.models[ctxIdx];
        // The index is state*2 for the MPS and state*2+1 for the LPS, taken before the state
        // moves; state 5 with an LPS reads entry 11.
        int idx = ctx.state << 1;
        if (bin == ctx.mps) {
            ctx.state = NEXT_STATE_MPS[ctx.state];
        } else {
            ++idx;
            if (ctx.state == 0) ctx.mps = 1 - ctx.mps;
            ctx.state = NEXT_STATE_LPS[ctx.state];
        }
        bits += ENTROPY_TABLE[idx];
    }

    @Override
    public final void encodeBypass(int binVal) {
        bits += 32768;
    }

    @Override
    public final void encodeBinFixed(int val, int numBits) {
        bits += (numBits << 15);
    }
}
