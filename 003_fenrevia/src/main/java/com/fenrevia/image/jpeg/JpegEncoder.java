package com.fenrevia.image.jpeg;

import com.fenrevia.image.Encoder;
import com.fenrevia.image.encoder.options.EncoderOptions;

import java.awt.image.BufferedImage;
import java.io.OutputStream;

/**
 * PLACEHOLDER until the encoders are written: declared so that the library compiles
 */
public class JpegEncoder implements Encoder {

    public JpegEncoder(final EncoderOptions options) {
    }

    @Override
    public void write(final BufferedImage image, final OutputStream out) {
        throw new UnsupportedOperationException("not built yet");
    }
}
