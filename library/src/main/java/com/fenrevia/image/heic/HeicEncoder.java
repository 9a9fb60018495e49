package com.fenrevia.image.heic;

import com.fenrevia.image.ImageWriter;
import com.fenrevia.image.Watermark;
import com.fenrevia.image.encoder.options.EncoderOptions;
import com.fenrevia.image.heic.cabac.HeicCodec;
import com.fenrevia.image.heic.options.HeicEncoderOptions;
import com.fenrevia.image.pixelio.ByteArrayWriter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

public class HeicEncoder extends Watermark implements ImageWriter {

    private HeicEncoderOptions encoderOptions = new HeicEncoderOptions();

    /**
     * Creates an ImageIO compatible HEIC encoder
     *
     * @param options Encoding options
     */
    public HeicEncoder(final EncoderOptions options) {
        if (options != null) {
            this.encoderOptions = (HeicEncoderOptions) options;
        }
    }

    /**
     *
     * @return The encoding options for this encoder
     */
    public HeicEncoderOptions getEncoderOptions() {
        return encoderOptions;
    }

    /**
     * Sets the options to be used by the encoder
     *
     * @param options encoding options
     */
    public void setEncoderOptions(final HeicEncoderOptions options) {
        this.encoderOptions = options;
    }


    /**
     * Encodes an image with the HEIC compression scheme into the supplied output
     * stream
     *
     * @param image A BufferedImage object containing the image to be
     * compressed
     * @param imageOS The output stream where the compressed image will be
     * written
     * @throws IOException thrown if an error with outputStream occurs
     */
    @Override
    public void write(final BufferedImage image, final OutputStream imageOS) throws IOException {
        final ByteArrayWriter output = new ByteArrayWriter();
        HeicCodec.encode(image, output);

        imageOS.write(output.toByteArray());
    }

}
