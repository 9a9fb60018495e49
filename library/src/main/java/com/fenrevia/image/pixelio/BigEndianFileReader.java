package com.fenrevia.image.pixelio;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A class for reading from files in the big-endian order using a
 * RandomAccessFile and buffer.
 * Supports reading an unsigned byte, readUnsignedShort(),
 * readUnsigned24(), and int primitive data types,
 * reading an array of bytes, skipping bytes, seeking a certain position and
 * obtaining the length of the wrapper.
 * <p>
 * No bounds checks are made; reading past the length of the file is undefined behaviour.
 *
 */
public final class BigEndianFileReader implements RandomInput {
    /**
     * The range bufferStart up to bufferEnd is the part of the file mirrored in buffer. position
     * may lie outside it.
     */
    private final RandomAccessFile file;
    private final byte[] buffer;
    private final int bufferSize;
    private final int length;
    private int bufferStart;
    private int bufferEnd;

    private int position;

    /**
     * A wrapper for reading from a given file in the big-endian order.
     * A buffer is loaded from the file and updated as required to improve
     * performance.
     *
     * @param file file to be read from
     * @throws IOException if the file cannot be accessed as a RandomAccessFile
     */
    public BigEndianFileReader(final File file) throws IOException {
        this.file = new RandomAccessFile(file, "r");
        this.length = (int) file.length();
        // The buffer holds at most 8192 bytes, or the whole file if it is smaller. The first
        // window covers the bytes from 0 to bufferSize.
        this.bufferSize = Math.min(8192, this.length);
        this.buffer = new byte[this.bufferSize];
        this.bufferEnd = this.bufferSize;
        this.file.read(this.buffer);
    }

    /**
     * A wrapper for reading from a given RandomAccessFile file in the big-endian
     * order. A buffer is loaded from the file and updated as required to improve
     * performance.
     *
     * @param file file to be read from
     * @throws IOException
     */
    public BigEndianFileReader(final RandomAccessFile file) throws IOException {
        this.file = file;
        this.length = (int) file.length();
        this.bufferSize = Math.min(8192, this.length);
        this.buffer = new byte[this.bufferSize];
        this.bufferEnd = this.bufferSize;
        this.file.read(this.buffer);
    }

    /**
     * Read next byte, regardless of sign.
     *
     * @return the next byte as a value from 0 to 255
     * @throws IOException
     */
    @Override
    public final int readUnsignedByte() throws IOException {
        // When the position falls inside the window, the byte is served from the buffer without
        // touching the file.
        if (this.position >= this.bufferStart && this.position < this.bufferEnd) {
            final int result = this.buffer[this.position - this.bufferStart] & 0xff;
            ++this.position;
            return result;
        } else {
            // On a miss the window moves to start at the requested byte, so a seek backwards also
            // causes a refill.
            this.bufferStart = this.position;
            this.bufferEnd = this.bufferStart + this.bufferSize;
            this.file.seek(this.position);
            // The read is capped at the bytes left in the file. For example, length 10000 at
            // position 8192 reads 1808 bytes.
            final int read = Math.min(this.length - this.position, this.bufferSize);
            this.file.read(this.buffer, 0, read);
            ++this.position;
            return this.buffer[0] & 0xff;
        }
    }

    /**
     * Returns an int from the next two bytes, ignoring the sign of the bytes.
     *
     * @return the next 2 bytes, ignoring sign.
     * @throws IOException
     */
    @Override
    public final int readUnsignedShort() throws IOException {
        // The left operand is evaluated first, so the first byte read is the high byte.
        return this.readUnsignedByte() << 8 | this.readUnsignedByte();
    }

    /**
     * Returns an int from the next three bytes, ignoring the sign of the bytes.
     *
     * @return the next 3 bytes, ignoring sign.
     * @throws IOException
     */
    @Override
    public final int readUnsigned24() throws IOException {
        return this.readUnsignedByte() << 16 | this.readUnsignedByte() << 8 | this.readUnsignedByte();
    }

    /**
     * Returns an int from the next four bytes.
     *
     * @return the next 4 bytes as an int.
     * @throws IOException
     */
    @Override
    public final int readInt() throws IOException {
        return this.readUnsignedByte() << 24 | this.readUnsignedByte() << 16 | this.readUnsignedByte() << 8 | this.readUnsignedByte();
    }

    /**
     * Copies bytes from the file into the param byte array, position is
     * incremented as needed.
     * If given byte array is larger than the remaining bytes only the remaining
     * bytes are read.
     *
     * @param b byte array to be filled
     * @throws IOException
     */
    @Override
    public final void readFully(final byte[] b) throws IOException {
        // Every byte goes through readUnsignedByte, so the window refills as needed. Elements of b
        // past the end of the file are left unchanged.
        final int end = Math.min(b.length, this.length - this.position);
        for (int i = 0; i < end; i++) {
            b[i] = (byte) this.readUnsignedByte();
        }
    }

    /**
     * Return current position in the file.
     *
     * @return
     */
    @Override
    public final int getPosition() {
        return this.position;
    }

    /**
     * Increments the position by param bytes, no bounds check is made.
     *
     * @param bytes
     */
    @Override
    public final void skip(final int bytes) {
        this.position += bytes;
    }

    /**
     * Sets current position to param position
     *
     * @param position
     */
    @Override
    public final void seek(final int position) {
        // Only the position changes here. The buffer is refilled lazily on the next read that
        // falls outside the window.
        this.position = position;
    }

    /**
     * Return the length of the file.
     *
     * @return
     */
    @Override
    public final int length() {
        return this.length;
    }

    /**
     * Close the wrapped RandomAccessFile.
     *
     * @throws IOException
     */
    @Override
    public final void close() throws IOException {
        // When the RandomAccessFile constructor was used, this closes the caller's file as well.
        this.file.close();
    }
}
