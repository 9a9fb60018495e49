package com.fenrevia.image.jpeg2000;

import com.fenrevia.image.Encoder;
import com.fenrevia.image.encoder.options.EncoderOptions;

import java.awt.image.BufferedImage;
import java.io.OutputStream;

/**
 * PLACEHOLDER until the encoders are written: declared so that the library compiles
 */
public class Jpeg2000Encoder implements Encoder {

    public Jpeg2000Encoder(final EncoderOptions options) {
    }

    @Override
    public void write(final BufferedImage image, final OutputStream out) {
        throw new UnsupportedOperationException("not built yet");
    }
}
