package com.fenrevia.image.webp.options;

import com.fenrevia.image.encoder.OutputFormat;
import com.fenrevia.image.encoder.options.EncoderOptions;

/**
 * This class stores the options used when converting an image to a WEBP file
 * 
 */
public class WebpEncoderOptions implements EncoderOptions {

    public WebpEncoderOptions() {
    }

    /**
     * The target is always WEBP, and this class holds no other settings to pass to the encoder.
     */
    @Override
    public OutputFormat getOutputFormat() {
        return OutputFormat.WEBP;
    }

}
