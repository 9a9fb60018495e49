package com.fenrevia.image;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

public interface ImageWriter extends Encoder {

    /**
     * Writes the image to the supplied OutputStream
     *
     * @param image BufferedImage to write
     * @param out   the OutputStream to write the image to
     * @throws IOException if the image cannot be written
     */
    @Override
    void write(final BufferedImage image, final OutputStream out) throws IOException;
}
