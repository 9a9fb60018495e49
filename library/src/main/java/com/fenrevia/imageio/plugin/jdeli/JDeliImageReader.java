/*
 * Adapts JDeli decoding to the javax.imageio ImageReader API. setInput stores an ImageInputStream
 * and clears any cached state. getWidth, getHeight and getImageTypes go through readInitial, which
 * records the index and calls read. That nested read drains the stream into a byte array and
 * decodes it with JDeli.read, and readInitial keeps the result in image for later calls. Stream
 * and image metadata are not supported.
 */
package com.fenrevia.imageio.plugin.jdeli;

import com.fenrevia.image.JDeli;
import com.fenrevia.image.metadata.Metadata;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

public class JDeliImageReader extends ImageReader {

    /**
     * Set by setInput and read to its end by the first decode, so later calls depend on the cached
     * image.
     */
    private ImageInputStream stream;

    /**
     * -1 means no index has been decoded for the current input; read compares against it to decide
     * whether to go through readInitial.
     */
    private int currentImageIndex = -1;
    /* The image that has been read */
    private BufferedImage image;

    // Flags currently unused
    static final int COLOR_TYPE_GRAY = 0;
    static final int COLOR_TYPE_RGB = 1;

    /**
     * Set only by readMetadata, which skips all work once it is non-null; setInput clears it.
     */
    Metadata metadata;

    @SuppressWarnings("null")
    public JDeliImageReader(ImageReaderSpi jdeliSpi) {
        super(jdeliSpi);
    }

    @Override
    public void setInput(Object input, boolean isStreamable, boolean ignoreMetaData) {
        // The stream is stored whatever the flag says, and anything decoded from an earlier input
        // is dropped; with no stream set, reads fail with "Input not set".
        stream = (ImageInputStream) input;
        image = null;
        currentImageIndex = -1;
        metadata = null;
    }

    @Override
    public int getNumImages(boolean allowSearch) {

        // -1 is the ImageReader convention for a count that can't be known without searching; when
        // searching is allowed, one image is reported.
        if (!allowSearch) {
            return -1;
        } else {
            return 1;
        }
    }

    @Override
    public int getWidth(int imageIndex) throws IOException {
        // Reports the size by doing a full decode, or by reusing the cached image when the index
        // already matches.
        readInitial(imageIndex);
        return image.getWidth();
    }

    @Override
    public int getHeight(int imageIndex) throws IOException {
        readInitial(imageIndex);
        return image.getHeight();
    }

    @Override
    public Iterator<ImageTypeSpecifier> getImageTypes(int imageIndex) throws IOException {
        final List<ImageTypeSpecifier> l = new ArrayList<>();
        // As for getWidth, the type comes from a full decode.
        readInitial(imageIndex);
        final ImageTypeSpecifier imageType = new ImageTypeSpecifier(image);
        l.add(imageType);

        currentImageIndex = imageIndex;
        return l.iterator();
    }

    @Override
    public IIOMetadata getStreamMetadata() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public IIOMetadata getImageMetadata(final int imageIndex) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * The first call decodes and stores an empty Metadata object; later calls return at once.
     */
    public void readMetadata() throws IOException {
        if (this.metadata != null) {
            return;
        }

        readInitial(currentImageIndex);
        this.metadata = new Metadata();

    }

    @Override
    public BufferedImage read(final int imageIndex, final ImageReadParam param) throws IOException {

        // For a new index, readInitial records it and calls read again, so the nested call sees
        // matching indices and decodes; this outer call then returns what readInitial cached in
        // image.
        if (currentImageIndex != imageIndex) {
            readInitial(imageIndex);
        }

        if (image != null) {
            return image;
        }

        try (final ByteArrayOutputStream ba = new ByteArrayOutputStream()) {

            // Copies one byte at a time until end of stream (-1), because JDeli.read is given the
            // whole file as a byte array.
            for (int i = stream.read(); i != -1; i = stream.read()) {
                ba.write(i);
            }

            return JDeli.read(ba.toByteArray());
        }catch (Exception ex) {
            throw new IOException(ex);
        }
    }

    @Override
    public BufferedImage readThumbnail(final int imageIndex, final int thumbnailIndex) throws IOException {
        // Both indices are ignored; the full image at the current index is returned as the
        // thumbnail.
        return read(currentImageIndex, getDefaultReadParam());
    }

    private void readInitial(final int imageIndex) throws IOException {

        // The lock is on the class object, so only one reader instance in the JVM decodes at a
        // time.
        synchronized (JDeliImageReader.class){
            if (stream == null) {
                throw new IllegalStateException("Input not set");
            }

            currentImageIndex = imageIndex;
            // The index already matches here, so read decodes or returns the cached image without
            // calling readInitial again.
            image = read(imageIndex, getDefaultReadParam());
        }
    }
}
