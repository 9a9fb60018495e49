package com.fenrevia.image.heic.encoder;

import com.fenrevia.image.heic.cabac.PictureDecoder;

/**
 * Adds slice units to a unit list.
 */
final class SubStreamWriter extends BitCounter {
    private UnitList units;
    private HeicEncoder2 state = null;

    SubStreamWriter() {
        this.units = null;
    }

    final void setState(HeicEncoder2 encoder) {
        state = encoder;
    }

    final void setUnits(UnitList list) {
        units = list;
    }

    /**
     * Store the counter width in the slice writer
     */
    final void store() {
        // setState must be called first, otherwise state is null here.
        state.sps.coeffBits = getWidth();
    }

    /**
     * Add a new pending unit for the decoder
     *
     * @param ctx decoder instance
     */
    final void encodeUnit(PictureDecoder ctx) {
        // The count since the last unit goes to the decoder before it is cleared, so each unit
        // sees only its own span.
        ctx.cropTop = getBits();
        resetBits();

        // The running total doubles as the slice type that findUnit searches on, so it must stay
        // distinct within one list; setUnits must have been called.
        int type = getTotal();

        SliceContext slice = new SliceContext();
        slice.sliceType = type;
        slice.params.type = 20; // IDR_N_LP: every unit is one intra picture
        slice.source = ctx;
        slice.node.copy();
        units.units.add(slice);
        SliceContext ref = slice;

        ref.active = true;
        ref = slice;
        ref.limits.maxSize = 20;
        ref.node.offsetX = 2;
        ref.node.offsetY = getLowBits();
        ref = units.units.get(units.units.size() - 1);
        ref.state = 1; // pending

        // Advancing last gives the next unit a total one higher; the low bits read above are taken
        // before this step.
        advance();
    }

    /**
     * Mark units dirty
     */
    final void markDone() {
        units.modified = true;
    }
}
