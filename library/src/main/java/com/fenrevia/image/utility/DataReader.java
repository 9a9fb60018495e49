package com.fenrevia.image.utility;

import java.io.IOException;

/**
 * Reads unsigned values from image data held in memory or in a file, at a movable position
 */
public interface DataReader {

    int getU8() throws IOException;

    int getU16() throws IOException;

    int getU24() throws IOException;

    int getU32() throws IOException;

    long getU64() throws IOException;

    /**
     * Fills buf from the current position
     */
    void read(byte[] buf) throws IOException;

    void skip(int n);

    void moveTo(int p);

    int getLength();

    int getPosition();

    void close() throws IOException;
}
