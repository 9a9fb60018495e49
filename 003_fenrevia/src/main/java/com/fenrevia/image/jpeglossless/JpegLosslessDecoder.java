package com.fenrevia.image.jpeglossless;

import com.fenrevia.image.Decoder;

import java.awt.image.BufferedImage;
import java.io.File;

/**
 * PLACEHOLDER until the decoders are written: declared so that the library compiles
 */
public class JpegLosslessDecoder implements Decoder {

    @Override
    public BufferedImage read(final File file) throws Exception {
        throw new UnsupportedOperationException("not built yet");
    }

    @Override
    public BufferedImage read(final byte[] bytes) throws Exception {
        throw new UnsupportedOperationException("not built yet");
    }
}
