package com.fenrevia.image.bmp;

import com.fenrevia.image.Decoder;
import com.fenrevia.image.JDeliImage;
import com.fenrevia.image.utility.ImageIOReader;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;

/**
 * Reads BMP images through the JDK's javax.imageio BMP reader
 */
public class BmpDecoder extends JDeliImage implements Decoder {

    private static final String FORMAT = "bmp";
    private static final String JDK = "com.sun.imageio.";

    @Override
    public BufferedImage read(final File file) throws Exception {
        return optimiseImage(ImageIOReader.readAt(FORMAT, JDK, file, 0));
    }

    @Override
    public BufferedImage read(final byte[] bytes) throws Exception {
        return optimiseImage(ImageIOReader.readAt(FORMAT, JDK, bytes, 0));
    }

    @Override
    public Rectangle readDimension(final File file) throws Exception {
        return ImageIOReader.readSize(FORMAT, JDK, file);
    }

    @Override
    public Rectangle readDimension(final byte[] bytes) throws Exception {
        return ImageIOReader.readSize(FORMAT, JDK, bytes);
    }
}
