package com.fenrevia.image.jpeg2000.options;

import com.fenrevia.image.encoder.OutputFormat;
import com.fenrevia.image.encoder.options.EncoderOptions;
import com.fenrevia.image.jpeg2000.settings.Jpeg2000Constants;

/**
 * This class stores the options used when converting an image to a JPEG2000 file
 */
public class Jpeg2000EncoderOptions implements EncoderOptions {

    private int quality = 75;

    /**
     * DEFAULT_MODE writes a raw codestream, ALTERNATE_MODE wraps it in JP2 boxes
     */
    private final int mode = Jpeg2000Constants.DEFAULT_MODE;

    @Override
    public OutputFormat getOutputFormat() {
        return OutputFormat.JPEG2000;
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

    /**
     * Returns the encoding mode
     *
     * @return the selected mode
     */
    public int getMode() {
        return mode;
    }
}
