package com.fenrevia.image.jpeg2000;

import com.fenrevia.image.Decoder;
import com.fenrevia.image.JDeliImage;
import com.fenrevia.image.utility.ImageIOReader;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;

/**
 * Reads JPEG 2000 images, JP2 files and raw codestreams, through the jai-imageio javax.imageio JPEG 2000 reader
 */
public class Jpeg2000Decoder extends JDeliImage implements Decoder {

    private static final String FORMAT = "jpeg2000";
    private static final String SERVED = "com.github.jaiimageio.";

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
