/*
 * Checks that Tika's DefaultDetector finds ImageDetector among its service-loaded detectors, that
 * a PNG written by ImageIO is reported as image/png, and that text still comes out as text/plain.
 */
package com.fenrevia.image.tika;

import org.apache.tika.detect.DefaultDetector;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.junit.jupiter.api.Test;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ImageDetectorTest {

    @Test
    void defaultDetectorFindsTheServiceAndDetectsPngAndOtherTypes() throws Exception {
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 4 by 3 RGB image; only its format matters here.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        final DefaultDetector detector = new DefaultDetector();
        assertTrue(detector.getDetectors().stream().anyMatch(d -> d instanceof ImageDetector));
        assertEquals(MediaType.image("png"), detector.detect(TikaInputStream.get(png.toByteArray()), new Metadata()));
        // other data is left to the detectors that follow, unread
        assertEquals(MediaType.TEXT_PLAIN, detector.detect(TikaInputStream.get("plain text, not an image\n".getBytes()), new Metadata()));
    }

    @Test
    void shortInputIsLeftToTheOtherDetectors() throws Exception {
        // Input of only three bytes must still pass to the later detectors and be reported as
        // text/plain.
        assertEquals(MediaType.TEXT_PLAIN, new DefaultDetector().detect(TikaInputStream.get("hi\n".getBytes()), new Metadata()));
    }
}
