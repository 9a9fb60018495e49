package com.fenrevia.image.jpeg.options;

import com.fenrevia.image.encoder.OutputFormat;
import com.fenrevia.image.encoder.options.EncoderOptions;

/**
 * This class stores the options used when converting an image to a JPEG file
 */
public class JpegEncoderOptions implements EncoderOptions {

    private int quality = 75;

    @Override
    public OutputFormat getOutputFormat() {
        return OutputFormat.JPEG;
    }

    /**
     * @param quality from 0 (smallest file) to 100 (best image)
     */
    public void setQuality(final int quality) {
        this.quality = quality;
    }

    public int getQuality() {
        return quality;
    }
}
