package com.fenrevia.image.tiff;

import com.fenrevia.image.Decoder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;

/**
 * PLACEHOLDER until the decoders are written: declared so that the library compiles
 */
public class TiffDecoder implements Decoder {

    @Override
    public BufferedImage read(final File file) throws Exception {
        throw new UnsupportedOperationException("not built yet");
    }

    @Override
    public BufferedImage read(final byte[] bytes) throws Exception {
        throw new UnsupportedOperationException("not built yet");
    }

    public void read(final RandomAccessFile raf) throws Exception {
        throw new UnsupportedOperationException("not built yet");
    }

    public int getPageCount() {
        throw new UnsupportedOperationException("not built yet");
    }

    public BufferedImage read(final int page) throws Exception {
        throw new UnsupportedOperationException("not built yet");
    }
}
