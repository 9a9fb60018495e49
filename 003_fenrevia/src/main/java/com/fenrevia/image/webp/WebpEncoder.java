package com.fenrevia.image.webp;

import com.fenrevia.image.Encoder;
import com.fenrevia.image.encoder.options.EncoderOptions;

import java.awt.image.BufferedImage;
import java.io.OutputStream;

/**
 * PLACEHOLDER until the encoders are written: declared so that the library compiles
 */
public class WebpEncoder implements Encoder {

    public WebpEncoder(final EncoderOptions options) {
    }

    @Override
    public void write(final BufferedImage image, final OutputStream out) {
        throw new UnsupportedOperationException("not built yet");
    }
}
