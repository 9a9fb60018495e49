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
        if (quality < 0 || quality > 100) {
            throw new IllegalArgumentException("Quality must be between 0 and 100: " + quality);
        }
        this.quality = quality;
    }

    public int getQuality() {
        return quality;
    }
}
