package com.fenrevia.image.encoder.options;

import com.fenrevia.image.encoder.OutputFormat;

/**
 * Settings for writing an image in one output format. Older option classes name the format getFormat():
 * each of the two methods falls back on the other, so a class overrides one of them.
 */
public interface EncoderOptions {

    default OutputFormat getOutputFormat() {
        return getFormat();
    }

    default OutputFormat getFormat() {
        return getOutputFormat();
    }
}
