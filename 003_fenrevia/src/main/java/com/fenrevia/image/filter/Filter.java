package com.fenrevia.image.filter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;

/**
 * Compresses (encodes) and decompresses (decodes) data
 */
public interface Filter {

    byte[] encode(byte[] data) throws Exception;

    byte[] decode(byte[] data) throws Exception;

    void encode(BufferedInputStream in, BufferedOutputStream out) throws Exception;

    void decode(BufferedInputStream in, BufferedOutputStream out, Object first, Object second) throws Exception;
}
