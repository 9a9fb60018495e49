package com.fenrevia.image.utility;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * Hands decoding on to a javax.imageio reader of the JDK or of a served package. The reader is chosen by its
 * class, so the program's own ImageIO plug-in (com.fenrevia.*) is never used and a read never comes back here.
 */
public final class ImageIOReader implements Closeable {

    private final ImageReader reader;
    private final ImageInputStream in;

    /**
     * @param format    an ImageIO format name, such as "tiff"
     * @param preferred start of the class name of the reader to take when there are several, such as "com.sun."
     * @param input     a byte[], File or RandomAccessFile
     */
    public ImageIOReader(final String format, final String preferred, final Object input) throws IOException {
        ImageReader chosen = null;
        for (final Iterator<ImageReader> it = ImageIO.getImageReadersByFormatName(format); it.hasNext(); ) {
            final ImageReader r = it.next();
            final String name = r.getClass().getName();
            if (!name.startsWith("com.fenrevia.") && (chosen == null || name.startsWith(preferred))) {
                chosen = r;
            }
        }
        if (chosen == null) {
            throw new IOException("No reader for " + format);
        }
        reader = chosen;
        if (input instanceof byte[]) {
            in = new MemoryCacheImageInputStream(new ByteArrayInputStream((byte[]) input));
        } else if (input instanceof RandomAccessFile) {
            in = new FileImageInputStream((RandomAccessFile) input);
        } else {
            in = new FileImageInputStream((File) input);
        }
        reader.setInput(in, false, false);
    }

    public BufferedImage read(final int index) throws IOException {
        return reader.read(index);
    }

    /**
     * The samples as they are stored, with no colour conversion
     */
    public Raster readRaster(final int index) throws IOException {
        return reader.readRaster(index, null);
    }

    /**
     * The first thumbnail of the first image, or null where the reader has none
     */
    public BufferedImage readThumbnail() throws IOException {
        return reader.readerSupportsThumbnails() && reader.hasThumbnails(0) ? reader.readThumbnail(0, 0) : null;
    }

    public int getCount() throws IOException {
        return reader.getNumImages(true);
    }

    public Rectangle getSize(final int index) throws IOException {
        return new Rectangle(reader.getWidth(index), reader.getHeight(index));
    }

    @Override
    public void close() throws IOException {
        reader.dispose();
        in.close();
    }

    /**
     * Reads the image at index (0-based) and closes the reader
     */
    public static BufferedImage readAt(final String format, final String preferred, final Object input, final int index) throws IOException {
        try (ImageIOReader r = new ImageIOReader(format, preferred, input)) {
            return r.read(index);
        }
    }

    /**
     * Reads the size of the first image and closes the reader
     */
    public static Rectangle readSize(final String format, final String preferred, final Object input) throws IOException {
        try (ImageIOReader r = new ImageIOReader(format, preferred, input)) {
            return r.getSize(0);
        }
    }
}
