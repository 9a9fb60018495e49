package com.fenrevia.image.heic.options;

import com.fenrevia.image.encoder.OutputFormat;
import com.fenrevia.image.encoder.options.EncoderOptions;

/**
 * This class stores the options used when converting an image to a HEIC file
 */
public class HeicEncoderOptions implements EncoderOptions {

    @Override
    public OutputFormat getOutputFormat() {
        return OutputFormat.HEIC;
    }
}
