package com.fenrevia.image;

import com.fenrevia.image.metadata.Metadata;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

/**
 * Reads images of one format. Only the two read methods must be written by each decoder; the others
 * fall back on them.
 */
public interface Decoder {

    /**
     * Reads the first image in the supplied file
     *
     * @param file The File to be read
     * @return BufferedImage of the first image in the file
     * @throws Exception If the image fails to be read
     */
    BufferedImage read(File file) throws Exception;

    /**
     * Reads the first image in the supplied byte array
     *
     * @param bytes The image as a byte array
     * @return BufferedImage of the first image in the data
     * @throws Exception If the image fails to be read
     */
    BufferedImage read(byte[] bytes) throws Exception;

    /**
     * Provides the number of images contained within the File
     */
    default int getImageCount(final File file) throws Exception {
        return 1;
    }

    /**
     * Provides the number of images contained within the data
     */
    default int getImageCount(final byte[] bytes) throws Exception {
        return 1;
    }

    /**
     * Reads the image at the index position (0 based) in the supplied File
     */
    default BufferedImage readImageAt(final int index, final File file) throws Exception {
        return readImageAt(index, Files.readAllBytes(file.toPath()));
    }

    /**
     * Reads the image at the index position (0 based) in the supplied data
     */
    default BufferedImage readImageAt(final int index, final byte[] bytes) throws Exception {
        if (index != 0) {
            throw new UnsupportedOperationException("readImageAt is not yet supported for this file Format");
        }
        return read(bytes);
    }

    /**
     * Attaches the metadata object the decoder fills while it reads
     */
    default void setMetadata(final Metadata metadata) {
        //does nothing unless overridden
    }

    /**
     * Fills the metadata with what only this format holds
     */
    default void readImageSpecificMetaData(final File file, final Metadata metadata) throws Exception {
        //does nothing unless overridden
    }

    /**
     * Fills the metadata with what only this format holds
     */
    default void readImageSpecificMetaData(final byte[] bytes, final Metadata metadata) throws Exception {
        //does nothing unless overridden
    }

    /**
     * Returns the width and height of the first image
     */
    default Rectangle readDimension(final File file) throws Exception {
        return readDimension(Files.readAllBytes(file.toPath()));
    }

    /**
     * Returns the width and height of the first image
     */
    default Rectangle readDimension(final byte[] bytes) throws Exception {
        final BufferedImage image = read(bytes);
        return image == null ? null : new Rectangle(image.getWidth(), image.getHeight());
    }

    /**
     * Returns the thumbnail embedded in the file, or null if it has none
     */
    default BufferedImage readEmbeddedThumbnail(final File file) throws Exception {
        return null;
    }

    /**
     * Returns the thumbnail embedded in the data, or null if it has none
     */
    default BufferedImage readEmbeddedThumbnail(final byte[] bytes) throws Exception {
        return null;
    }
}
