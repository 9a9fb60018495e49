package org.jpedal.io.filter;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

/**
 * The Flate (zlib) filter of PDF streams
 */
public class Flate {

    /**
     * @param data  the bytes to compress
     * @param level the zlib level, 0 to 9
     * @return the data in zlib form
     */
    public static byte[] encode(final byte[] data, final int level) {
        final Deflater deflater = new Deflater(level);
        deflater.setInput(data);
        deflater.finish();
        final ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 64);
        final byte[] buffer = new byte[65536];
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return out.toByteArray();
    }
}
