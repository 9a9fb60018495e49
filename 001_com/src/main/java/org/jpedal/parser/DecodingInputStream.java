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
        decoder.skip(l);
        return i;

    }

    @Override
    public final int read(final byte[] bytes) throws IOException {

        // The whole array is decrypted. The returned count comes from the cipher's length, not
        // from the underlying read.
        this.in.read(bytes);
        final byte[] input = decoder.decrypt(bytes);
        System.arraycopy(input, 0, bytes, 0, bytes.length);
        return decoder.getLength();
    }

    @Override
    public final int read(final byte[] byte_array, final int offset, final int size) throws IOException {
        final int ii = this.in.read(byte_array, offset, size);

        //grab data and convert
        final byte[] chunk = new byte[size];
        // Only the requested window, offset to offset+size, is copied out and decrypted.
        System.arraycopy(byte_array, offset, chunk, 0, size);
        final byte[] output = decoder.decrypt(chunk);

        //feed results back to caller
        System.arraycopy(output, 0, byte_array, 0, byte_array.length);

        return ii;
    }

}
