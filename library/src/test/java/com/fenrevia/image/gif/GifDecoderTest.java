package com.fenrevia.image.gif;

import static com.fenrevia.image.TestImages.*;

import com.fenrevia.image.ImageFormat;
import com.fenrevia.image.gif.options.GifMetadata;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import org.junit.jupiter.api.Test;

class GifDecoderTest {

    /**
     * A GIF with rows in order and a global colour table, the kind GifDecoder reads
     */
    @Test
    void readsFirstImage() throws Exception {
        final BufferedImage src = pattern(BufferedImage.TYPE_BYTE_INDEXED, 23, 17);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        final ImageWriteParam param = writer.getDefaultWriteParam();
        param.setProgressiveMode(ImageWriteParam.MODE_DISABLED);
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(src, null, null), param);
        }
        check(out.toByteArray(), src, 0, GifMetadata.class, ImageFormat.GIF_IMAGE);
    }
}
