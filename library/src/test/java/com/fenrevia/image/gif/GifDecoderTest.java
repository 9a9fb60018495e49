package com.fenrevia.image.gif;

import static com.fenrevia.image.TestImages.*;

import com.fenrevia.image.ImageFormat;
import com.fenrevia.image.gif.options.GifMetadata;

import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;

class GifDecoderTest {

    /**
     * The JDK writer writes interlaced rows by default
     */
    @Test
    void readsInterlaced() throws Exception {
        final BufferedImage src = pattern(BufferedImage.TYPE_BYTE_INDEXED, 23, 17);
        check(write(src, "gif"), src, 0, GifMetadata.class, ImageFormat.GIF_IMAGE);
    }
}
