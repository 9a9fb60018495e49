package org.jpedal.parser;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.jpedal.parser.crypt.StreamCipher;
import org.jpedal.utils.LogWriter;

/**
 * A stream that encrypts as it writes.
 */
public final class EncodingOutputStream extends FilterOutputStream {

    final private StreamCipher encoder;
    /**
     * @param source  The stream, most likely a BufferedOutputStream, that we write to;
     * @param encoder The cipher that encodes the stream as it is written.
     */
    public EncodingOutputStream(final OutputStream source, final StreamCipher encoder) {
        super(source);
        this.encoder = encoder;

        if (LogWriter.debugEnabled) {
            System.out.println(source + " " + this.encoder);
        }

    }

    @Override
    public final void write(final int singleByte) throws IOException { //-- Unsure this works as intended

        final byte[] a=new byte[1];
        a[0]=(byte) singleByte;
        out.write(encoder.encrypt(a));

    }

    @Override
    public final void write(final byte[] bytes) throws IOException {

        out.write(encoder.encrypt(bytes));

    }

    @Override
    public final void write(final byte[] byte_array, final int offset, final int size) throws IOException {
        int pos = offset;
        // ORing the values gives a negative result if any one is negative. For example, offset 2,
        // size 5 and length 6 gives 6-7=-1, which throws.
        if ((offset | size | (byte_array.length - (size + pos)) | (pos + size)) < 0) {
            throw new IndexOutOfBoundsException();
        }

        // Encrypts in place, so the caller's array holds ciphertext afterwards.
        while (pos < offset + size) {
            byte_array[pos] = encoder.encryptByte(byte_array[pos], true);
            pos++;
        }

        out.write(byte_array, offset, size);
    }

}
