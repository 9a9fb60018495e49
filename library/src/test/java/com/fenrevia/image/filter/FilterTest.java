package com.fenrevia.image.filter;

import org.jpedal.io.filter.Flate;
import org.junit.jupiter.api.Test;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Flate selected by FilterOptions compresses and decompresses back to the same bytes
 */
class FilterTest {

    private static final byte[] DATA = "fenrevia ".repeat(500).getBytes(StandardCharsets.US_ASCII);

    private static byte[] run(final FilterOptions.FilterMode mode, final byte[] data) throws Exception {
        final FilterOptions options = new FilterOptions(new Flate(), mode);
        if (options.getMode() == FilterOptions.FilterMode.COMPRESS) {
            return options.getFilter().encode(data);
        }
        return options.getFilter().decode(data);
    }

    private static byte[] stream(final FilterOptions.FilterMode mode, final byte[] data) throws Exception {
        final FilterOptions options = new FilterOptions(new Flate(), mode);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final BufferedInputStream bis = new BufferedInputStream(new ByteArrayInputStream(data));
        final BufferedOutputStream bos = new BufferedOutputStream(out);
        if (options.getMode() == FilterOptions.FilterMode.COMPRESS) {
            options.getFilter().encode(bis, bos);
        } else {
            options.getFilter().decode(bis, bos, null, null);
        }
        return out.toByteArray();
    }

    @Test
    void bytesRoundTrip() throws Exception {
        final byte[] packed = run(FilterOptions.FilterMode.COMPRESS, DATA);
        assertTrue(packed.length < DATA.length / 10);
        assertArrayEquals(DATA, run(FilterOptions.FilterMode.DECOMPRESS, packed));
        assertArrayEquals(DATA, run(FilterOptions.FilterMode.DECOMPRESS, Flate.encode(DATA, 9)));
    }

    @Test
    void streamsRoundTrip() throws Exception {
        final byte[] packed = stream(FilterOptions.FilterMode.COMPRESS, DATA);
        assertTrue(packed.length < DATA.length / 10);
        assertArrayEquals(DATA, stream(FilterOptions.FilterMode.DECOMPRESS, packed));
    }
}
