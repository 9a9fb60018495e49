/*
 * Turns an ImageIO write call into one JDeli.write call for the output format fixed at
 * construction. write takes the ImageOutputStream set beforehand and uses the given param, or a
 * default one when it is null. SupportedFormats turns that param into encoder options, and the
 * encoded result goes to the stream. No metadata is read or produced.
 */
package com.fenrevia.imageio.plugin.jdeli;

import com.fenrevia.image.JDeli;
import com.fenrevia.image.encoder.OutputFormat;
import com.fenrevia.image.png.options.PngCompressionFormat;
import com.fenrevia.image.tiff.options.TiffCompressionFormat;
import com.fenrevia.image.utility.SupportedFormats;
import com.fenrevia.image.webp.options.WebpCompressionFormat;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.IIOImage;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.stream.ImageOutputStream;

/**
 * Encodes one image in the format of its provider through JDeli; the compression quality and type
 * of an explicit write param become the format's encoder options.
 */
public class JDeliImageWriter extends ImageWriter {

    private final OutputFormat format;

    public JDeliImageWriter(final ImageWriterSpi spi, final OutputFormat format) {
        super(spi);
        this.format = format;
    }

    @Override
    public ImageWriteParam getDefaultWriteParam() {
        // Only PNG, TIFF and WEBP offer compression types, named after their enum constants; every
        // other format gets a null list.
        final Class<? extends Enum<?>> types = format == OutputFormat.PNG ? PngCompressionFormat.class
                : format == OutputFormat.TIFF ? TiffCompressionFormat.class
                : format == OutputFormat.WEBP ? WebpCompressionFormat.class : null;
        return new ImageWriteParam(getLocale()) {
            {
                // These are protected fields of ImageWriteParam, so they are set in an instance
                // initializer of an anonymous subclass.
                canWriteCompressed = true;
                compressionTypes = types == null ? null
                        : Arrays.stream(types.getEnumConstants()).map(Enum::name).toArray(String[]::new);
            }
        };
    }

    @Override
    public void write(final IIOMetadata streamMetadata, final IIOImage image, final ImageWriteParam param) throws IOException {
        // setOutput must have been called first; with no output set the write fails at once
        // instead of encoding.
        final ImageOutputStream out = (ImageOutputStream) getOutput();
        if (out == null) {
            throw new IllegalStateException("Output not set");
        }
        try {
            // The image is cast to BufferedImage, so any other RenderedImage fails here and
            // reaches the caller wrapped as an IOException.
            out.write(JDeli.write((BufferedImage) image.getRenderedImage(),
                    SupportedFormats.getEncoderOptions(param == null ? getDefaultWriteParam() : param, format)));
        } catch (final IOException ex) {
            // IOExceptions pass through unchanged; every other exception, such as a failed cast or
            // an encoder error, is wrapped so callers only see IOException.
            throw ex;
        } catch (final Exception ex) {
            throw new IOException(ex);
        }
    }

    @Override
    public IIOMetadata getDefaultStreamMetadata(final ImageWriteParam param) {
        // Every metadata method returns null, and write ignores any stream metadata it is given.
        return null;
    }

    @Override
    public IIOMetadata getDefaultImageMetadata(final ImageTypeSpecifier imageType, final ImageWriteParam param) {
        return null;
    }

    @Override
    public IIOMetadata convertStreamMetadata(final IIOMetadata inData, final ImageWriteParam param) {
        return null;
    }

    @Override
    public IIOMetadata convertImageMetadata(final IIOMetadata inData, final ImageTypeSpecifier imageType, final ImageWriteParam param) {
        return null;
    }
}
