package com.fenrevia.image.webp.options;

import com.fenrevia.image.encoder.OutputFormat;
import com.fenrevia.image.encoder.options.EncoderOptions;

/**
 * This class stores the options used when converting an image to a WEBP file
 * 
 */
public class WebpEncoderOptions implements EncoderOptions {

    private int quality = 75;
    private WebpCompressionFormat compressionFormat = WebpCompressionFormat.LOSSY;

    public WebpEncoderOptions() {
    }

    /**
     * The target is always WEBP, and this class holds no other settings to pass to the encoder.
     */
    @Override
    public OutputFormat getOutputFormat() {
        return OutputFormat.WEBP;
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

    public void setCompressionFormat(final WebpCompressionFormat compressionFormat) {
        this.compressionFormat = compressionFormat;
    }

    public WebpCompressionFormat getCompressionFormat() {
        return compressionFormat;
    }
}
