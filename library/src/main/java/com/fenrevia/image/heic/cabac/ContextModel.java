package com.fenrevia.image.heic.cabac;

/**
 * One CABAC context variable: probability state index 0..62 and the most probable bin value
 */
public final class ContextModel {

    public int state;
    public int mps;

    public ContextModel copy() {
        final ContextModel c = new ContextModel();
        c.state = state;
        c.mps = mps;
        return c;
    }
}
