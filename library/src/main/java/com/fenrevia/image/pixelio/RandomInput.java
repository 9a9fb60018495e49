/*
 * Common read interface of the big- and little-endian array and file readers, so callers can read,
 * seek and skip without knowing the byte order or the backing store.
 */
package com.fenrevia.image.pixelio;

import java.io.IOException;

public interface RandomInput {
    int readUnsignedByte() throws IOException;

    int readUnsignedShort() throws IOException;

    int readUnsigned24() throws IOException;

    int readInt() throws IOException;

    void readFully(byte[] bytes) throws IOException;

    int getPosition();

    void skip(int bytes);

    void seek(int position);

    int length();

    void close() throws IOException;
}
