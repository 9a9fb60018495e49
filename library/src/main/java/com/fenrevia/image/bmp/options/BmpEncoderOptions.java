/*
 * Holds the BMP encoder settings: a subtype that stays -1 until set to a value from 1 to 13, while
 * the output format is always BMP.
 */
package com.fenrevia.image.bmp.options;

import com.fenrevia.image.encoder.OutputFormat;
import com.fenrevia.image.encoder.options.EncoderOptions;

import java.io.IOException;

/**
 * This will create the EncoderOptions object for the bmp encoders
 */
public class BmpEncoderOptions implements EncoderOptions {

    private int type;

    public BmpEncoderOptions() {
        type = -1;
    }

    public void setOutputSubtype(int subtype) throws IOException {
        // Only 1 to 13 pass. For example, 0 or 14 throws and leaves the earlier value unchanged.
        if (subtype > 13 || subtype <= 0) {
            throw new IOException("Type not supported");
        }
        type = subtype;
    }

    public int getOutputSubtype() {
        return type;
    }

    @Override
    public OutputFormat getOutputFormat() {
        return OutputFormat.BMP;
    }
}
