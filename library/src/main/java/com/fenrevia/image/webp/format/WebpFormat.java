package com.fenrevia.image.webp.format;

import com.fenrevia.image.encoder.OutputFormat;
import com.fenrevia.image.encoder.options.EncoderOptions;

/**
 *
 * Instance of the Webp format to be used to access encoder options
 */
public final class WebpFormat implements EncoderOptions {

    @Override
    public final OutputFormat getFormat() {
        return OutputFormat.WEBP;
    }

}
