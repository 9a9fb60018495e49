/*
 * Writes a 30x20 patterned BGR image as JPEG 2000 with the shared helpers and checks the decoded
 * result, its metadata class and its format against the source.
 */
package com.fenrevia.image.jpeg2000;

import static com.fenrevia.image.TestImages.*;

import com.fenrevia.image.ImageFormat;
import com.fenrevia.image.jpeg2000.options.Jpeg2000Metadata;

import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;

class Jpeg2000DecoderTest {

    @Test
    void readsRgb() throws Exception {
        final BufferedImage src = pattern(BufferedImage.TYPE_3BYTE_BGR, 30, 20);
        check(write(src, "jpeg2000"), src, 0, Jpeg2000Metadata.class, ImageFormat.JPEG2000_IMAGE);
    }
}
