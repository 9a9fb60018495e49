package org.jpedal.io.filter;

import com.fenrevia.image.filter.Filter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * The Flate (zlib/deflate) filter, as used for PDF streams
 */
public class Flate implements Filter {

    /**
     * Compress with zlib at the given level
     *
     * @param data  bytes to compress
     * @param level 0 (none) to 9 (best), or -1 for the default
     *
     * @return the zlib stream
     */
    public static byte[] encode(final byte[] data, final int level) {
        final Deflater deflater = new Deflater(level);
        deflater.setInput(data);
        deflater.finish();
        final ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 64);
        final byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            out.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        return out.toByteArray();
    }

    @Override
    public byte[] encode(final byte[] data) {
        return encode(data, Deflater.DEFAULT_COMPRESSION);
    }

    @Override
    public byte[] decode(final byte[] data) throws IOException {
        try (InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(data))) {
            return in.readAllBytes();
        }
    }

    @Override
    public void encode(final BufferedInputStream in, final BufferedOutputStream out) throws IOException {
        final Deflater deflater = new Deflater();
        try {
            final DeflaterOutputStream zip = new DeflaterOutputStream(out, deflater);
            in.transferTo(zip);
            zip.finish();
            out.flush();
        } finally {
            deflater.end();
        }
    }

    /**
     * Flate reads neither params nor extra
     */
    @Override
    public void decode(final BufferedInputStream in, final BufferedOutputStream out, final Object params, final Object extra) throws IOException {
        final Inflater inflater = new Inflater();
        try {
            // Not closed: that would close the caller's input stream.
            new InflaterInputStream(in, inflater).transferTo(out);
            out.flush();
        } finally {
            inflater.end();
        }
    }
}
