package com.fenrevia.image.jpeg2000;

import com.fenrevia.image.encoder.options.EncoderOptions;
import com.fenrevia.image.tools.PngCompressor;

/**
 * Writes JPEG 2000 images with the encoder of {@link PngCompressor}; the options are
 * {@link com.fenrevia.image.jpeg2000.options.Jpeg2000EncoderOptions} (or null for the defaults)
 */
public class Jpeg2000Encoder extends PngCompressor {

    public Jpeg2000Encoder(final EncoderOptions options) {
        super(options);
    }
}
