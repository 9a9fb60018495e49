package com.fenrevia.image.avif;

import com.fenrevia.image.ImageFormat;
import com.fenrevia.image.JDeli;
import com.fenrevia.image.avif.options.AvifMetadata;
import com.fenrevia.image.metadata.Metadata;
import org.junit.jupiter.api.Test;

import java.awt.Rectangle;
import java.io.InputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AvifTest {

    /** grad.avif: a 64x48 image written by heif-enc -A -q 50 from a JPEG whose Exif names the camera make "Cam" */
    @Test
    void readsDimensionInfoAndExifFromTheContainer() throws Exception {
        final byte[] avif;
        try (InputStream in = AvifTest.class.getResourceAsStream("grad.avif")) {
            avif = in.readAllBytes();
        }
        assertEquals(new Rectangle(64, 48), JDeli.readDimension(avif));
        final Metadata info = JDeli.getImageInfo(avif);
        assertEquals(ImageFormat.AVIF_IMAGE, info.getType());
        assertEquals(64, info.getWidth());
        assertEquals("Cam", ((AvifMetadata) info).getExif().getTag(0x10F));
    }
}
