package com.fenrevia.image.pdf.options;

import com.fenrevia.image.encoder.OutputFormat;
import com.fenrevia.image.encoder.options.EncoderOptions;

/**
 * This class stores the options used when converting an image to a PDF file
 */
public class PdfEncoderOptions implements EncoderOptions {

    @Override
    public OutputFormat getOutputFormat() {
        return OutputFormat.PDF;
    }
}
