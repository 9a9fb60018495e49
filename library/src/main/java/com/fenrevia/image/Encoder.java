package com.fenrevia.image;

import com.fenrevia.image.encoder.options.EncoderOptions;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes images in one format
 */
public interface Encoder {

    /**
     * Writes the image to the supplied OutputStream
     *
     * @param image BufferedImage to write
     * @param out   the OutputStream to write the image to
     * @throws IOException if the image cannot be written
     */
    void write(BufferedImage image, OutputStream out) throws IOException;

    /**
     * @return the options the encoder writes with, or null if it has none
     */
    default EncoderOptions getEncoderOptions() {
        return null;
    }
}
