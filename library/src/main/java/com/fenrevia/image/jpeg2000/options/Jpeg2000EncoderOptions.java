package com.fenrevia.image.jpeg2000.options;

import com.fenrevia.image.encoder.OutputFormat;
import com.fenrevia.image.encoder.options.EncoderOptions;
import com.fenrevia.image.jpeg2000.settings.Jpeg2000Constants;

/**
 * JPEG 2000 encoding settings used for configuring compression.
 */
public final class Jpeg2000EncoderOptions implements EncoderOptions {

    /**
     * Quality defaults to 50 and mode to DEFAULT_MODE, which the constructor sets.
     */
    private int quality = 50;
    private int mode;

    public Jpeg2000EncoderOptions() {
        this.mode = Jpeg2000Constants.DEFAULT_MODE;
    }

    @Override
    public OutputFormat getFormat() {
        // Always reports JPEG2000, whatever the mode or quality.
        return OutputFormat.JPEG2000;
    }

    /**
     * Returns the encoding mode
     *
     * @return the selected mode
     */
    public int getMode() {
        return mode;
    }

    /**
     * @param quality from 0 (smallest file) to 100 (best image)
     */
    public void setQuality(final int quality) {
        this.quality = quality;
    }

    /**
     * Returns the compression quality setting
     *
     * @return quality value
     */
    public int getQuality() {
        return quality;
    }
}
