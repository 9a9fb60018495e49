/*
 * Writes a 21x13 RGB pattern as BMP with ImageIO and passes it to check, which requires exact
 * samples (tolerance 0) and BMP metadata.
 */
package com.fenrevia.image.bmp;

import static com.fenrevia.image.TestImages.*;

import com.fenrevia.image.ImageFormat;
import com.fenrevia.image.bmp.options.BmpMetadata;

import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;

class BmpDecoderTest {

    @Test
    void readsRgb() throws Exception {
        final BufferedImage src = pattern(BufferedImage.TYPE_INT_RGB, 21, 13);
        check(write(src, "bmp"), src, 0, BmpMetadata.class, ImageFormat.BMP_IMAGE);
    }
}
