package com.fenrevia.image.heic;

import com.fenrevia.image.pixelio.ByteArrayWriter;

import java.awt.image.BufferedImage;

/**
 * PLACEHOLDER until the HEIC encoder is joined: declared so that the library compiles
 */
final class HeicImageWriter {

    private HeicImageWriter() {
    }

    static void encode(final BufferedImage image, final ByteArrayWriter out) {
        throw new UnsupportedOperationException("HEIC encoding is not built yet");
    }
}
