/*
 * Checks the JDeli ImageIO plugin: registering it through ImageIOSupport puts JDeliImageReader and
 * JDeliImageWriter first for PNG, images read or written through ImageIO then keep every pixel,
 * and a reader made by JDeliImageReaderSpi keeps the ImageReader rules on new input, image types
 * and probing. image() gives a 30 by 20 pattern and pixels() its ARGB values as an int array. Each
 * registering test undoes its registration in finally, because the ImageIO registry is shared by
 * the whole test run.
 */
package com.fenrevia.imageio.plugin.jdeli;

import com.fenrevia.image.JDeli;
import com.fenrevia.image.encoder.OutputFormat;
import com.fenrevia.imageio.ImageIOSupport;
import com.fenrevia.imageio.ImageIOSupport.InputFormat;
import org.junit.jupiter.api.Test;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ImageIOPluginTest {

    static BufferedImage image() {
        final BufferedImage image = new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 600; i++) {
            // i * 40503 spreads the 600 pixels over many colours; the largest, 599 * 40503, stays
            // inside int.
            image.setRGB(i % 30, i / 30, i * 40503);
        }
        return image;
    }

    static int[] pixels(final BufferedImage image) {
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    static ImageInputStream stream(final byte[] data) throws Exception {
        return ImageIO.createImageInputStream(new ByteArrayInputStream(data));
    }

    @Test
    void readsRegisteredFormatsThroughThePlugin() throws Exception {
        final BufferedImage image = image();
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // Before registration another reader comes first, so the assertInstanceOf below shows that
        // registering changed the order.
        assertFalse(ImageIO.getImageReaders(stream(png.toByteArray())).next() instanceof JDeliImageReader);

        ImageIOSupport.registerReader(InputFormat.PNG);
        try {
            assertInstanceOf(JDeliImageReader.class, ImageIO.getImageReaders(stream(png.toByteArray())).next());
            // ImageIO.read uses the first reader it finds, now the plugin's, so this decodes
            // through JDeli.
            assertArrayEquals(pixels(image), pixels(ImageIO.read(new ByteArrayInputStream(png.toByteArray()))));
        } finally {
            ImageIOSupport.unregisterReader(InputFormat.PNG);
        }
    }

    @Test
    void writesRegisteredFormatsThroughThePlugin() throws Exception {
        final BufferedImage image = image();
        assertFalse(ImageIO.getImageWritersByFormatName("png").next() instanceof JDeliImageWriter);
        ImageIOSupport.registerWriter(OutputFormat.PNG);
        try {
            // Asks for a writer that accepts this image type as well as the format name.
            final ImageWriter writer = ImageIO.getImageWriters(ImageTypeSpecifier.createFromRenderedImage(image), "png").next();
            assertInstanceOf(JDeliImageWriter.class, writer);
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            assertTrue(ImageIO.write(image, "png", out));
            // the trial watermark is drawn on the image that is written
            assertArrayEquals(pixels(image), pixels(JDeli.read(out.toByteArray())));

            final ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            // setCompressionType throws if the param offers no compression type by this name, so
            // the call also checks that the plugin's param lists it.
            param.setCompressionType("ZLIB_BETTER_COMPRESSION");
            // The reset drops the first file so the second is read alone.
            out.reset();
            writer.setOutput(ImageIO.createImageOutputStream(out));
            // The stream from createImageOutputStream holds bytes until flushed, hence the flush
            // after this write before out is read.
            writer.write(null, new IIOImage(image, null, null), param);
            ((ImageOutputStream) writer.getOutput()).flush();
            assertArrayEquals(pixels(image), pixels(ImageIO.read(new ByteArrayInputStream(out.toByteArray()))));
        } finally {
            ImageIOSupport.unregisterWriter(OutputFormat.PNG);
        }
    }

    @Test
    void readerReadsEachInputItIsGiven() throws Exception {
        final ByteArrayOutputStream first = new ByteArrayOutputStream();
        ImageIO.write(image(), "png", first);
        final ByteArrayOutputStream second = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(12, 8, BufferedImage.TYPE_INT_RGB), "png", second);

        final ImageReader reader = new JDeliImageReaderSpi().createReaderInstance(null);
        reader.setInput(stream(first.toByteArray()));
        assertArrayEquals(pixels(image()), pixels(reader.read(0)));
        // Same reader instance: the 12-pixel width shows setInput replaced what the first read
        // loaded.
        reader.setInput(stream(second.toByteArray()));
        assertEquals(12, reader.read(0).getWidth());
    }

    @Test
    void imageTypesAreKnownBeforeAnyRead() throws Exception {
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image(), "png", png);
        final ImageReader reader = new JDeliImageReaderSpi().createReaderInstance(null);
        reader.setInput(stream(png.toByteArray()));
        // Asked before any read; the type must equal that of the image read(0) then returns.
        final int type = reader.getImageTypes(0).next().getBufferedImageType();
        assertEquals(reader.read(0).getType(), type);
    }

    @Test
    void probingLeavesTheStreamWhereItWas() throws Exception {
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image(), "png", png);
        final ImageInputStream in = stream(png.toByteArray());
        // The result is ignored; canDecodeInput must leave the position at 0 so the same stream
        // can go to the next reader.
        new JDeliImageReaderSpi().canDecodeInput(in);
        assertEquals(0, in.getStreamPosition());
    }
}
