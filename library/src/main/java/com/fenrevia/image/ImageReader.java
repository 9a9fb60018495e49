package com.fenrevia.image;

import com.fenrevia.image.metadata.Metadata;

import java.awt.image.BufferedImage;
import java.io.File;

public interface ImageReader extends Decoder {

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
     * @return BufferedImage of the first image in the file
     * @throws Exception If the image fails to be read
     */
    BufferedImage read(byte[] bytes) throws Exception;

    /**
     * Provides the number of images contained within the File
     *
     * @param file The file in question
     * @return The number of images in the file
     * @throws Exception If the file fails to be read
     */
    @Override
    default int getImageCount(final File file) throws Exception {
        return 1;
    }

    /**
     * Reads the image at the index position (0 based) in the supplied File
     *
     * @param index the index of the image to return
     * @param file  the file to be read
     * @return the image at index position in the file
     * @throws Exception If the file fails to be read
     */
    @Override
    default BufferedImage readImageAt(int index, File file) throws Exception {
        throw new UnsupportedOperationException("readImageAt is not yet supported for this file Format");
    }

    @Override
    default void setMetadata(Metadata imgData) {
        //does nothing unless overridden
    }

}
