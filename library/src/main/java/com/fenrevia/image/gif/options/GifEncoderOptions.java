package com.fenrevia.image.gif.options;

import com.fenrevia.image.encoder.OutputFormat;
import com.fenrevia.image.encoder.options.EncoderOptions;

/**
 * This class stores the options used when converting an image to a GIF file
 */
public class GifEncoderOptions implements EncoderOptions {

    @Override
    public OutputFormat getOutputFormat() {
        return OutputFormat.GIF;
    }
}
