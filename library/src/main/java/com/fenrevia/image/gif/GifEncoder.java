/*
 * Encodes a BufferedImage as GIF. write passes the image through the inherited optimiseImage and
 * hands it to an ImageIO writer from JpegEncoder.getJdkWriter, with progressive mode turned off.
 * The options held here are returned by getEncoderOptions.
 */
package com.fenrevia.image.gif;

import com.fenrevia.image.Encoder;
import com.fenrevia.image.JDeliImage;
import com.fenrevia.image.encoder.options.EncoderOptions;
import com.fenrevia.image.gif.options.GifEncoderOptions;
import com.fenrevia.image.jpeg.JpegEncoder;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
/**
 * Writes GIF images through the JDK's own GIF writer, which builds a palette of at most 256 colours
 */
public class GifEncoder extends JDeliImage implements Encoder {

    private GifEncoderOptions options = new GifEncoderOptions();

    /**
     * A null argument keeps the default options. Any other value must be a GifEncoderOptions, or
     * the cast throws ClassCastException.
     */
    public GifEncoder(final EncoderOptions options) {
        if (options != null) {
            this.options = (GifEncoderOptions) options;
        }
    }

    @Override
    public GifEncoderOptions getEncoderOptions() {
        return options;
    }

    @Override
    public void write(final BufferedImage image, final OutputStream out) throws IOException {
        final ImageWriter writer = JpegEncoder.getJdkWriter("gif");
        final ImageWriteParam param = writer.getDefaultWriteParam();
        // rows in order: GifDecoder reads non-interlaced GIFs
        param.setProgressiveMode(ImageWriteParam.MODE_DISABLED);
        // Try-with-resources closes the image stream and the finally block disposes the writer, so
        // both are released even when writing throws.
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(optimiseImage(image), null, null), param);
        } finally {
            writer.dispose();
        }
    }
}
