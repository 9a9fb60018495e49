/*
 * Encodes a BufferedImage as WEBP through scrimage's WebpWriter. The constructor settles the
 * options. write builds a writer from their quality and compression format, then writes the result
 * of optimiseImage, converted to an ARGB ImmutableImage, with empty metadata.
 */
package com.fenrevia.image.webp;

import com.fenrevia.image.Encoder;
import com.fenrevia.image.JDeliImage;
import com.fenrevia.image.encoder.options.EncoderOptions;
import com.fenrevia.image.webp.options.WebpCompressionFormat;
import com.fenrevia.image.webp.options.WebpEncoderOptions;
import com.sksamuel.scrimage.ImmutableImage;
import com.sksamuel.scrimage.metadata.ImageMetadata;
import com.sksamuel.scrimage.webp.WebpWriter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes WEBP images through scrimage-webp (which runs the cwebp tool it ships), lossy or lossless at the quality of
 * the WebpEncoderOptions
 */
public class WebpEncoder extends JDeliImage implements Encoder {

    private WebpEncoderOptions options = new WebpEncoderOptions();

    /**
     * A null argument keeps the default WebpEncoderOptions; any other EncoderOptions subtype fails
     * the cast below with a ClassCastException.
     */
    public WebpEncoder(final EncoderOptions options) {
        if (options != null) {
            this.options = (WebpEncoderOptions) options;
        }
    }

    @Override
    public WebpEncoderOptions getEncoderOptions() {
        return options;
    }

    @Override
    public void write(final BufferedImage image, final OutputStream out) throws IOException {
        // The quality is set in every case; the writer is lossy unless the compression format is
        // LOSSLESS.
        WebpWriter writer = WebpWriter.DEFAULT.withQ(options.getQuality());
        if (options.getCompressionFormat() == WebpCompressionFormat.LOSSLESS) {
            writer = writer.withLossless();
        }
        writer.write(ImmutableImage.fromAwt(optimiseImage(image), BufferedImage.TYPE_INT_ARGB), ImageMetadata.empty, out);
    }
}
