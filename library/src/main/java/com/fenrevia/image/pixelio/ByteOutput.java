package com.fenrevia.image.pixelio;

import java.io.IOException;

/**
 * Wrapper for output of byte data.
 *
 */
public interface ByteOutput {
    /**
     * Write the data within the given byte array to output referenced by this class
     *
     * @param value data to be written
     * @throws IOException if the data cannot be written
     */
    void write(final byte[] value) throws IOException;

    /**
     * return the current size of the written data
     *
     * @return number of bytes written
     */
    int size();
}
