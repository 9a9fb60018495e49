/*
 * Writes a two-colour checkerboard as GIF through JDeli.write, reads it back with the JDK GIF
 * reader, and checks that every pixel matches exactly and that the image descriptor's interlace
 * flag is false.
 */
package com.fenrevia.image.gif;

import static com.fenrevia.image.TestImages.assertPixels;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenrevia.image.JDeli;
import com.fenrevia.image.encoder.OutputFormat;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import org.junit.jupiter.api.Test;

class GifEncoderTest {

    /**
     * An image of few colours comes back exact, not interlaced (the program's GifDecoder reads only those)
     */
    @Test
    void writesExactColoursNotInterlaced() throws Exception {
        final BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 40; x++) {
                // Squares are 8 pixels wide: (0,0) gives 0 + 0 = 0, which is even, so 0xffcc00,
                // while (9,0) gives 1 + 0 = 1, which is odd, so 0x003366.
                img.setRGB(x, y, (x / 8 + y / 8) % 2 == 0 ? 0xffcc00 : 0x003366);
            }
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        JDeli.write(img, OutputFormat.GIF, out);

        final ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(out.toByteArray())));
        assertPixels(img, reader.read(0), 0);
        // The JDK's native GIF image metadata format exposes the ImageDescriptor node, which
        // carries the interlaceFlag attribute.
        final IIOMetadataNode tree = (IIOMetadataNode) reader.getImageMetadata(0).getAsTree("javax_imageio_gif_image_1.0");
        assertEquals("FALSE", ((IIOMetadataNode) tree.getElementsByTagName("ImageDescriptor").item(0)).getAttribute("interlaceFlag"));
    }
}
