package com.fenrevia.image.tiff;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Inflates zlib (deflate) data, as held in PNG and deflate-compressed TIFF files
 */
public final class Deflate {

    private Deflate() {
    }

    /**
     * @param data zlib data
     * @return the inflated bytes; what was inflated before an error or the end of the data
     */
    public static byte[] decompress(final byte[] data) throws IOException {
        final Inflater inflater = new Inflater();
        inflater.setInput(data);
        final ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4 + 64);
        final byte[] buffer = new byte[65536];
        try {
            while (!inflater.finished()) {
                final int n = inflater.inflate(buffer);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buffer, 0, n);
            }
        } catch (final DataFormatException e) {
            throw new IOException("Invalid deflate data: " + e.getMessage(), e);
        } finally {
            inflater.end();
        }
        return out.toByteArray();
    }
}
