package org.jpedal.parser;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jpedal.parser.crypt.StreamCipher;
import org.jpedal.utils.LogWriter;

/**
 * A stream that decrypts as it reads.
 */
public final class DecodingInputStream extends FilterInputStream {

    final private StreamCipher decoder;

    /**
     * @param source  The stream, most likely a BufferedInputStream, that we read from;
     * @param decoder The cipher that decodes the stream as it is read.
     */
    public DecodingInputStream(final InputStream source, final StreamCipher decoder) {
        super(source);
        this.in = source;
        this.decoder = decoder;

        if (LogWriter.debugEnabled) {
            LogWriter.writeLog(source + " " + this.decoder);
        }

    }

    @Override
    public final int read() throws IOException {

        // Single-byte reads always throw, so callers must use the array read methods.
        throw new IOException("Please use IdrInputStream::read(byte[]) method instead of read()");

    }

    @Override
    public final long skip(final long l) throws IOException {

        final long i = super.skip(l);
        // The cipher is advanced along with the stream, so that later bytes decrypt at the
        // matching position.
        decoder.skip(i);
        return i;

    }

    @Override
    public final int read(final byte[] bytes) throws IOException {

        // Only the bytes actually read are decrypted, and the count from the underlying read
        // is returned.
        final int n = this.in.read(bytes);
        if (n < 0) {
            return n;
        }
        final byte[] read = new byte[n];
        System.arraycopy(bytes, 0, read, 0, n);
        final byte[] input = decoder.decrypt(read);
        System.arraycopy(input, 0, bytes, 0, n);
        return n;
    }

    @Override
    public final int read(final byte[] byte_array, final int offset, final int size) throws IOException {
        final int ii = this.in.read(byte_array, offset, size);
        if (ii < 0) {
            return ii;
        }

        //grab data and convert
        final byte[] chunk = new byte[ii];
        // Only the bytes actually read, offset to offset+ii, are copied out and decrypted.
        System.arraycopy(byte_array, offset, chunk, 0, ii);
        final byte[] output = decoder.decrypt(chunk);

        //feed results back to caller
        System.arraycopy(output, 0, byte_array, offset, ii);

        return ii;
    }

}
