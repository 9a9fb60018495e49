package com.fenrevia.image.heic;

import com.fenrevia.image.Decoder;
import com.fenrevia.image.JDeliImage;
import com.fenrevia.image.JDeliImageSupport;
import com.fenrevia.image.heic.data.HeicBox;
import com.fenrevia.image.utility.DataByteBig;
import com.fenrevia.image.utility.DataFileBig;
import com.fenrevia.image.utility.DataReader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

/**
 * Decodes HEIC formatted images.
 *
 * Reads the HEIC image into a BufferedImage
 */
public class HeicDecoder extends JDeliImage implements Decoder {

    @Override
    public BufferedImage read(final byte[] data) throws Exception {
        final DataByteBig reader = new DataByteBig(data);
        return JDeliImageSupport.optimiseImage(grabImage(reader));
    }

    @Override
    public BufferedImage read(final File file) throws Exception {
        DataFileBig reader = new DataFileBig(file);
        final BufferedImage image = grabImage(reader);
        reader.close();
        return JDeliImageSupport.optimiseImage(image);
    }

    private static BufferedImage grabImage(DataReader reader) throws IOException {
        return HeicBox.readBoxes(reader);
    }

    public static void main(final String[] args) throws Exception {
        final File file = new File("C:\\Users\\example-user\\OneDrive\\Pictures\\heif\\red.heic");
        final HeicDecoder dec = new HeicDecoder();
        dec.read(file);
    }
}
