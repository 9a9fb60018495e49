package com.fenrevia.image;

/**
 * An interface used to represent a byte sized reader used for reading image
 * formatted byte data
 *
 */
public interface PixelReader {

    int getUINT8();

    int getUINT16();

    int getUINT24();

    /**
     * Returned as an int, so values of 2^31 or more come out negative.
     */
    int getUINT32();

    void read(byte[] bytes);

    int getPosition();

    void skip(int bytes);

    void moveTo(int newPosition);

    int getLength();

    void close();
}
