package com.fenrevia.image.jpeg2000.settings;

import com.fenrevia.image.common.ImageFormat;
import com.fenrevia.image.common.base.EncoderOptions;

/**
 * JPEG 2000 encoding settings used for configuring compression.
 */
public final class Jpeg2000Settings implements EncoderOptions {

    /**
     * Quality defaults to 50 and mode to DEFAULT_MODE, which the constructor sets.
     */
    private int quality = 50;
    private int mode;

    public Jpeg2000Settings() {
        this.mode = Jpeg2000Constants.DEFAULT_MODE;
    }

    @Override
    public ImageFormat getFormat() {
        // Always reports JPEG2000, whatever the mode or quality.
        return ImageFormat.JPEG2000;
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
     * Returns the compression quality setting
     *
     * @return quality value
     */
    public int getQuality() {
        return quality;
    }
}
