package com.fenrevia.image.heic;

import com.fenrevia.image.Decoder;
import com.fenrevia.image.JDeliImage;
import com.fenrevia.image.JDeliImageSupport;
import com.fenrevia.image.heic.cabac.HeicCodec;
import com.fenrevia.image.utility.DataByteBig;
import com.fenrevia.image.utility.DataFileBig;
import com.fenrevia.image.utility.DataReader;

import java.awt.Rectangle;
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
        final BufferedImage image;
        try {
            image = grabImage(reader);
        } finally {
            reader.close();
        }
        return JDeliImageSupport.optimiseImage(image);
    }

    private static BufferedImage grabImage(DataReader reader) throws IOException {
        return HeicCodec.decode(reader);
    }

    @Override
    public Rectangle readDimension(final byte[] data) throws Exception {
        return HeicCodec.readDimension(new DataByteBig(data));
    }

    @Override
    public Rectangle readDimension(final File file) throws Exception {
        final DataFileBig reader = new DataFileBig(file);
        final Rectangle size;
        try {
            size = HeicCodec.readDimension(reader);
        } finally {
            reader.close();
        }
        return size;
    }

    /**
     * Decode the thumbnail of the image.
     *
     * @param fileData file that contains the HEIC data to be decoded
     * @return image object in ImageIO compatible form, or null if the file holds none
     * @throws Exception Thumbnail could not be decoded
     */
    @Override
    public BufferedImage readEmbeddedThumbnail(final File fileData) throws Exception {
        final DataFileBig reader = new DataFileBig(fileData);
        final BufferedImage image;
        try {
            image = HeicCodec.decodeThumbnail(reader);
        } finally {
            reader.close();
        }
        return image;
    }

    /**
     * Decode the thumbnail of the image.
     *
     * @param fileData array that contains the HEIC data to be decoded
     * @return image object in ImageIO compatible form, or null if the data holds none
     * @throws Exception Thumbnail could not be decoded
     */
    @Override
    public BufferedImage readEmbeddedThumbnail(final byte[] fileData) throws Exception {
        return HeicCodec.decodeThumbnail(new DataByteBig(fileData));
    }

    public static void main(final String[] args) throws Exception {
        final File file = new File("C:\\Users\\example-user\\OneDrive\\Pictures\\heif\\red.heic");
        final HeicDecoder dec = new HeicDecoder();
        dec.read(file);
    }
}
