package com.fenrevia.image.png.quantize;

/**
 * PLACEHOLDER until the RGBA quantiser is written: declared so that the library compiles
 */
public final class PaletteBuilder {

    public Object[] build(final int[] argb, final int width, final int height) {
        throw new UnsupportedOperationException("not built yet");
    }
}
