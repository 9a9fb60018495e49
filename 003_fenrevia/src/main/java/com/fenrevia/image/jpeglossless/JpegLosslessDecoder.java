package com.fenrevia.image.jpeglossless;

import com.fenrevia.image.Decoder;
import com.fenrevia.image.JDeliImage;
import com.fenrevia.image.utility.ImageIOReader;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;

/**
 * Reads lossless JPEG images (as DICOM holds them) through the TwelveMonkeys javax.imageio JPEG reader
 */
public class JpegLosslessDecoder extends JDeliImage implements Decoder {

    private static final String FORMAT = "jpeg";
    private static final String SERVED = "com.twelvemonkeys.";

    @Override
    public BufferedImage read(final File file) throws Exception {
        return optimiseImage(ImageIOReader.readAt(FORMAT, SERVED, file, 0));
    }

    @Override
    public BufferedImage read(final byte[] bytes) throws Exception {
        return optimiseImage(ImageIOReader.readAt(FORMAT, SERVED, bytes, 0));
    }

    @Override
    public Rectangle readDimension(final File file) throws Exception {
        return ImageIOReader.readSize(FORMAT, SERVED, file);
    }

    @Override
    public Rectangle readDimension(final byte[] bytes) throws Exception {
        return ImageIOReader.readSize(FORMAT, SERVED, bytes);
    }
}
