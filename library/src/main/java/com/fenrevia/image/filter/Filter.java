package com.fenrevia.image.filter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;

/**
 * A data filter that compresses (encodes) and decompresses (decodes) bytes, run by
 * {@code JDeli.filter} as {@code FilterOptions} select
 */
public interface Filter {

    /**
     * @param data bytes to encode
     *
     * @return the encoded bytes
     */
    byte[] encode(byte[] data) throws Exception;

    /**
     * @param data encoded bytes
     *
     * @return the decoded bytes
     */
    byte[] decode(byte[] data) throws Exception;

    /**
     * Encode all of the input stream into the output stream, which is flushed but left open
     */
    void encode(BufferedInputStream in, BufferedOutputStream out) throws Exception;

    /**
     * Decode all of the input stream into the output stream, which is flushed but left open
     *
     * @param params filter-specific decode parameters, may be null
     * @param extra  filter-specific setting, may be null
     */
    void decode(BufferedInputStream in, BufferedOutputStream out, Object params, Object extra) throws Exception;
}
