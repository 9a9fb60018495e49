/*
 * Overrides only the multi-byte getters of DataFileBig, building each from inherited getU8 calls,
 * lowest byte first; everything else is inherited unchanged.
 */
package com.fenrevia.image.utility;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * little endian data reader backed by a file, reading through the buffer of {@link DataFileBig}
 */
public class DataFileLittle extends DataFileBig {

    public DataFileLittle(final File file) throws IOException {
        super(file);
    }

    public DataFileLittle(final RandomAccessFile raf) throws IOException {
        super(raf);
    }

    @Override
    public int getU16() throws IOException {
        return getU8() | getU8() << 8;
    }

    @Override
    public int getU24() throws IOException {
        return getU8() | getU8() << 8 | getU8() << 16;
    }

    @Override
    public int getU32() throws IOException {
        // A top byte of 0x80 or more makes the int negative, so getU64 masks it with 0xffffffffL
        // to use it unsigned.
        return getU8() | getU8() << 8 | getU8() << 16 | getU8() << 24;
    }

    @Override
    public long getU64() throws IOException {
        return getU32() & 0xffffffffL | (long) getU32() << 32;
    }
}
