package com.fenrevia.image.jpegxl;

import com.fenrevia.image.Decoder;

import java.awt.image.BufferedImage;
import java.io.File;

/**
 * STAND-IN: JPEG XL pixel decoding is not built. No served package decodes JPEG XL and an own decoder would outgrow
 * all its callers, so this plain stand-in lets the library detect the format and route it here; every read throws
 * UnsupportedOperationException.
 */
public class JpegXLDecoder implements Decoder {

    @Override
    public BufferedImage read(final File file) {
        throw new UnsupportedOperationException("JPEG XL decoding is not available in this build");
    }

    @Override
    public BufferedImage read(final byte[] bytes) {
        throw new UnsupportedOperationException("JPEG XL decoding is not available in this build");
    }
}
