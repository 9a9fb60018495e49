/*
 * Wraps a RandomAccessFile with a logical cursor and a window of file bytes cached in tempBuffer.
 * Every read goes through getU8, which serves bytes from the window and reloads it from the cursor
 * when the cursor falls outside. skip and moveTo only move the cursor, so I/O waits until the next
 * read. close also closes the RandomAccessFile, including one passed in by the caller.
 */
package com.fenrevia.image.utility;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * big endian data reader backed by a file, reading through a small temporary buffer
 */
public class DataFileBig implements DataReader {

    private final RandomAccessFile raf;
    private int pos;
    private final int length;

    byte[] tempBuffer;
    int tempSize = 8192;
    /**
     * tempBuffer holds file bytes from tempStart up to but excluding tempEnd.
     */
    int tempStart;
    int tempEnd;

    public DataFileBig(final File file) throws IOException {
        final RandomAccessFile raf = new RandomAccessFile(file, "r");
        this.raf = raf;
        length = (int) file.length();
        // The buffer shrinks to the file length for small files.
        tempSize = Math.min(tempSize, length);
        tempBuffer = new byte[tempSize];
        tempEnd = tempSize;
        raf.read(tempBuffer);
    }

    public DataFileBig(final RandomAccessFile raf) throws IOException {
        this.raf = raf;
        this.length = (int) raf.length();
        tempSize = Math.min(tempSize, length);
        tempBuffer = new byte[tempSize];
        tempEnd = tempSize;
        this.raf.read(tempBuffer);
    }

    @Override
    public int getU8() throws IOException {
        final int v;

        // Cursor inside the window: no I/O.
        if (pos >= tempStart && pos < tempEnd) {
            v = tempBuffer[(pos++) - tempStart] & 0xff;
        } else {
            if (pos >= length) {
                throw new EOFException();
            }
            // Reloads the window at the cursor. Example: after moveTo(9000) with an 8192-byte
            // buffer, the window starts at 9000 and runs up to 8192 bytes or the file end.
            tempStart = pos;
            raf.seek(pos);
            final int readLen = Math.min(length - pos, tempSize);
            final int n = raf.read(tempBuffer, 0, readLen);
            if (n <= 0) {
                // Empties the window so the next call tries the read again.
                tempEnd = tempStart;
                throw new EOFException();
            }
            tempEnd = tempStart + n;
            v = tempBuffer[0] & 0xff;
            pos++;
        }

        return v;
    }

    @Override
    public int getU16() throws IOException {
        // Left-to-right evaluation puts the first byte in the high position.
        return getU8() << 8 | getU8();
    }

    @Override
    public int getU24() throws IOException {
        return getU8() << 16 | getU8() << 8 | getU8();
    }

    @Override
    public int getU32() throws IOException {
        return getU8() << 24 | getU8() << 16 | getU8() << 8 | getU8();
    }

    @Override
    public long getU64() throws IOException {
        // Each byte is widened to long before shifting, since int shifts of 32 or more would wrap.
        final long i = (long) getU8() << 56 |
                (long) getU8() << 48 |
                (long) getU8() << 40 |
                (long) getU8() << 32 |
                (long) getU8() << 24 |
                (long) getU8() << 16 |
                (long) getU8() << 8 |
                getU8();
        return i;
    }

    @Override
    public void read(final byte[] buf) throws IOException {
        // Copies at most the bytes left in the file; any remaining tail of buf keeps its old
        // contents.
        final int l = Math.min(buf.length, length - pos);
        for (int i = 0; i < l; ++i) {
            buf[i] = (byte) getU8();
        }
    }

    @Override
    public int getPosition() {
        return pos;
    }

    @Override
    public void skip(final int n) {
        pos += n;
    }

    @Override
    public void moveTo(final int p) {
        pos = p;
    }

    @Override
    public int getLength() {
        return length;
    }

    @Override
    public void close() throws IOException {
        raf.close();
    }
}
