package com.fenrevia.image.utility;

import com.fenrevia.image.Decoder;
import com.fenrevia.image.JDeliImage;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

/**
 * A decoder that hands on to the javax.imageio reader of the JDK or of a served package, chosen by
 * {@link ImageIOReader}; the images it returns are watermarked like those of the other decoders
 */
public class ServedDecoder extends JDeliImage implements Decoder {

    private final String format;
    private final String preferred;

    /**
     * @param format    an ImageIO format name, such as "tiff"
     * @param preferred start of the class name of the reader to take, such as "com.sun.imageio."
     */
    protected ServedDecoder(final String format, final String preferred) {
        this.format = format;
        this.preferred = preferred;
    }

    @Override
    public BufferedImage read(final File file) throws Exception {
        return readImageAt(0, file);
    }

    @Override
    public BufferedImage read(final byte[] bytes) throws Exception {
        return readImageAt(0, bytes);
    }

    @Override
    public BufferedImage readImageAt(final int index, final File file) throws Exception {
        return optimiseImage(ImageIOReader.readAt(format, preferred, file, index));
    }

    @Override
    public BufferedImage readImageAt(final int index, final byte[] bytes) throws Exception {
        return optimiseImage(ImageIOReader.readAt(format, preferred, bytes, index));
    }

    @Override
    public int getImageCount(final File file) throws Exception {
        return count(file);
    }

    @Override
    public int getImageCount(final byte[] bytes) throws Exception {
        return count(bytes);
    }

    private int count(final Object input) throws IOException {
        try (ImageIOReader r = new ImageIOReader(format, preferred, input)) {
            return r.getCount();
        }
    }

    @Override
    public BufferedImage readEmbeddedThumbnail(final File file) throws Exception {
        return thumbnail(file);
    }

    @Override
    public BufferedImage readEmbeddedThumbnail(final byte[] bytes) throws Exception {
        return thumbnail(bytes);
    }

    private BufferedImage thumbnail(final Object input) throws IOException {
        try (ImageIOReader r = new ImageIOReader(format, preferred, input)) {
            return optimiseImage(r.readThumbnail());
        }
    }

    @Override
    public Rectangle readDimension(final File file) throws Exception {
        return ImageIOReader.readSize(format, preferred, file);
    }

    @Override
    public Rectangle readDimension(final byte[] bytes) throws Exception {
        return ImageIOReader.readSize(format, preferred, bytes);
    }
}
