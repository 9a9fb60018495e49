/*
 * Round-trips repeated ASCII text through JDeli.filter with a Flate filter, once as byte arrays
 * and once as buffered streams. Both paths must shrink the data below a tenth of its size, and
 * decompressing must return exactly the original bytes.
 */
package com.fenrevia.image.filter;

import com.fenrevia.image.JDeli;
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
 * JDeli.filter with Flate compresses and decompresses back to the same bytes
 */
class FilterTest {

    /**
     * 9 bytes repeated 500 times gives 4500 bytes; the repetition is what makes the below-450-byte
     * checks reachable.
     */
    private static final byte[] DATA = "fenrevia ".repeat(500).getBytes(StandardCharsets.US_ASCII);

    private static FilterOptions flate(final FilterOptions.FilterMode mode) {
        return new FilterOptions(new Flate(), mode);
    }

    /**
     * Runs the stream form of JDeli.filter from an in-memory source into a BufferedOutputStream
     * over an in-memory sink, and returns whatever reached the sink.
     */
    private static byte[] stream(final FilterOptions.FilterMode mode, final byte[] data) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final BufferedOutputStream bos = new BufferedOutputStream(out);
        JDeli.filter(new BufferedInputStream(new ByteArrayInputStream(data)), flate(mode), bos);
        return out.toByteArray();
    }

    @Test
    void bytesRoundTrip() throws Exception {
        final byte[] packed = JDeli.filter(DATA, flate(FilterOptions.FilterMode.COMPRESS));
        // DATA.length / 10 is integer division, so the compressed size must be at most 449 bytes.
        assertTrue(packed.length < DATA.length / 10);
        assertArrayEquals(DATA, JDeli.filter(packed, flate(FilterOptions.FilterMode.DECOMPRESS)));
        // What PdfEncoder writes reads back through the filter too.
        assertArrayEquals(DATA, JDeli.filter(Flate.encode(DATA, 9), flate(FilterOptions.FilterMode.DECOMPRESS)));
    }

    @Test
    void streamsRoundTrip() throws Exception {
        final byte[] packed = stream(FilterOptions.FilterMode.COMPRESS, DATA);
        // The stream path is held to the same ratio as the byte-array path.
        assertTrue(packed.length < DATA.length / 10);
        assertArrayEquals(DATA, stream(FilterOptions.FilterMode.DECOMPRESS, packed));
    }
}
