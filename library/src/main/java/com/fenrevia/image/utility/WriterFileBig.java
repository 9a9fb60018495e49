package com.fenrevia.image.utility;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Buffered data writer to a file or stream that counts the bytes written
 */
public class WriterFileBig implements DataWriter {

    private final OutputStream out;
    private int length;

    public WriterFileBig(final File file) throws IOException {
        this(new FileOutputStream(file));
    }

    public WriterFileBig(final OutputStream out) {
        this.out = new BufferedOutputStream(out);
    }

    @Override
    public void write(final byte[] data) throws IOException {
        out.write(data);
        length += data.length;
    }

    @Override
    public int getLength() {
        return length;
    }

    /**
     * Flushes the bytes and closes the file or stream
     */
    @Override
    public void close() throws IOException {
        out.close();
    }
}
