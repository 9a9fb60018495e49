/*
 * Writes a BufferedImage as a JPEG. write optimises the image, redraws it onto an opaque RGB image
 * where it has alpha or samples above 8 bits, and passes it to the writer chosen by getJdkWriter
 * with explicit compression at the options' quality. The options start as a fresh
 * JpegEncoderOptions and are replaced only by a non-null constructor argument.
 */
package com.fenrevia.image.jpeg;

import com.fenrevia.image.Encoder;
import com.fenrevia.image.JDeliImage;
import com.fenrevia.image.encoder.options.EncoderOptions;
import com.fenrevia.image.jpeg.options.JpegEncoderOptions;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

/**
 * Writes JPEG images through the JDK's own JPEG writer, at the quality of the JpegEncoderOptions
 */
public class JpegEncoder extends JDeliImage implements Encoder {

    private JpegEncoderOptions options = new JpegEncoderOptions();

    public JpegEncoder(final EncoderOptions options) {
        if (options != null) {
            // Options of any other class make this cast throw ClassCastException.
            this.options = (JpegEncoderOptions) options;
        }
    }

    @Override
    public JpegEncoderOptions getEncoderOptions() {
        return options;
    }

    @Override
    public void write(final BufferedImage image, final OutputStream out) throws IOException {
        BufferedImage img = optimiseImage(image);
        // A JPEG holds no alpha and no 16-bit samples: such images are drawn onto an opaque RGB image first
        if (img.getColorModel().hasAlpha() || img.getSampleModel().getSampleSize(0) > 8) {
            final BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
            final Graphics2D g2 = rgb.createGraphics();
            // The new image starts all zero, so fully transparent pixels come out black.
            g2.drawImage(img, 0, 0, null);
            g2.dispose();
            img = rgb;
        }
        final ImageWriter writer = getJdkWriter("jpeg");
        final ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        // Maps 0..100 onto the writer's 0..1 scale: the default 75 becomes 0.75; values outside
        // 0..100 make the writer param throw IllegalArgumentException.
        param.setCompressionQuality(options.getQuality() / 100f);
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(img, null, null), param);
        } finally {
            // Runs after the output stream is closed and also when writing fails, so the writer is
            // always released.
            writer.dispose();
        }
    }

    /**
     * @return the writer the JDK itself provides for the format, never a plug-in of this program
     */
    public static ImageWriter getJdkWriter(final String format) throws IOException {
        final Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(format);
        while (writers.hasNext()) {
            final ImageWriter writer = writers.next();
            // Matches on the provider's class name prefix; the first match in iteration order is
            // returned.
            if (writer.getOriginatingProvider().getClass().getName().startsWith("com.sun.imageio.plugins.")) {
                return writer;
            }
        }
        throw new IOException("No JDK writer for " + format);
    }
}
