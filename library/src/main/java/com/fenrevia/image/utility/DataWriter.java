package com.fenrevia.image.utility;

import java.io.IOException;

/**
 * Writes bytes and counts them, so a writer of a file format can note where each part starts
 */
public interface DataWriter {

    void write(byte[] data) throws IOException;

    /**
     * @return the number of bytes written so far
     */
    int getLength();

    void close() throws IOException;
}
