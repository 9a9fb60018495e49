/*
 * Tests JDeli's format detection and header reading on images written by ImageIO. It covers PNG
 * metadata, a null result for bytes of no known format, a dimension read from a stream whose
 * available() reports too little, and detection of an animated GIF.
 */
package com.fenrevia.image;

import static com.fenrevia.image.TestImages.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fenrevia.image.metadata.Metadata;
import com.fenrevia.image.png.options.PngMetadata;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.SequenceInputStream;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.stream.ImageOutputStream;
import org.junit.jupiter.api.Test;

class JDeliReadTest {

    @Test
    void pngInfoAndUnknownBytes() throws Exception {
        final Metadata info = JDeli.getImageInfo(write(pattern(BufferedImage.TYPE_INT_RGB, 12, 7), "png"));
        assertEquals(PngMetadata.class, info.getClass());
        assertEquals(ImageFormat.PNG_IMAGE, info.getType());
        assertEquals(12, info.getWidth());
        assertEquals(7, info.getHeight());

        // The sentence repeated eight times gives 256 bytes with no image signature, and read
        // returns null rather than throwing.
        assertNull(JDeli.read("no image format starts like this".repeat(8).getBytes()));
    }

    @Test
    void dimensionFromAStreamThatReportsFewerBytesAvailable() throws Exception {
        final byte[] png = write(pattern(BufferedImage.TYPE_INT_RGB, 12, 7), "png");
        // available() counts only the first 20 bytes
        final SequenceInputStream in = new SequenceInputStream(new ByteArrayInputStream(png, 0, 20), new ByteArrayInputStream(png, 20, png.length - 20));
        // PNG keeps the height at bytes 20 to 23, past the 20 bytes available() reports, so
        // readDimension must read on into the second stream.
        assertEquals(new Rectangle(12, 7), JDeli.readDimension(in));
    }

    @Test
    void detectsAnimatedGif() throws Exception {
        final javax.imageio.ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            writer.prepareWriteSequence(null);
            // Two frames written into one sequence make the GIF animated.
            for (int i = 0; i < 2; i++) {
                writer.writeToSequence(new IIOImage(pattern(BufferedImage.TYPE_INT_RGB, 10, 7), null, null), null);
            }
            writer.endWriteSequence();
        }
        final byte[] gif = out.toByteArray();
        gif[10] |= 8; // the global colour table's sort flag
        // Detection must still report an animated GIF after the header flag was changed.
        assertEquals(ImageFormat.ANIMATED_GIF, ImageTypeFinder.getImageType(gif));
    }
}
