package com.fenrevia.image;

import static com.fenrevia.image.TestImages.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fenrevia.image.metadata.Metadata;
import com.fenrevia.image.png.options.PngMetadata;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import org.junit.jupiter.api.Test;

class JDeliReadTest {

    @Test
    void pngInfoAndUnknownBytes() throws Exception {
        final Metadata info = JDeli.getImageInfo(write(pattern(BufferedImage.TYPE_INT_RGB, 12, 7), "png"));
        assertEquals(PngMetadata.class, info.getClass());
        assertEquals(ImageFormat.PNG_IMAGE, info.getType());
        assertEquals(12, info.getWidth());
        assertEquals(7, info.getHeight());

        assertNull(JDeli.read("no image format starts like this".repeat(8).getBytes()));
    }

    @Test
    void dimensionFromAStreamThatReportsFewerBytesAvailable() throws Exception {
        final byte[] png = write(pattern(BufferedImage.TYPE_INT_RGB, 12, 7), "png");
        // available() counts only the first 20 bytes
        final SequenceInputStream in = new SequenceInputStream(new ByteArrayInputStream(png, 0, 20), new ByteArrayInputStream(png, 20, png.length - 20));
        assertEquals(new Rectangle(12, 7), JDeli.readDimension(in));
    }
}
