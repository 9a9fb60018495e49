package com.fenrevia.image.jpeg;

import java.awt.image.BufferedImage;

/**
 * PLACEHOLDER until the decoders are written: declared so that the library compiles
 */
public class ARGBJpegDecoder {

    public static BufferedImage read(final byte[] bytes) {
        throw new UnsupportedOperationException("not built yet");
    }
}
