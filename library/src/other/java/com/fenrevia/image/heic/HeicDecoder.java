package com.fenrevia.image.heic;

import com.fenrevia.image.ImageReader;
import com.fenrevia.image.Watermark;
import com.fenrevia.image.heic.cabac.ArgumentParser;
import com.fenrevia.image.pixelio.BigEndianArrayReader;
import com.fenrevia.image.pixelio.BigEndianFileReader;

import java.awt.image.BufferedImage;
import java.io.File;

public class HeicDecoder extends Watermark implements ImageReader {

    /**
     * DeCompress a HEIC image with the File contained in the array.
     *
     * @param fileData array that contains the HEIC data to be decoded
     * @return image object in ImageIO compatible form
     * @throws Exception Image could not be decoded
     */
    @Override
    public BufferedImage read(final byte[] fileData) throws Exception {
        final BigEndianArrayReader reader = new BigEndianArrayReader(fileData);
        final BufferedImage image = ArgumentParser.decode(reader);
        
        reader.close();

        return optimiseImage(image);
    }

    /**
     * DeCompress a HEIC image with the File contained.
     *
     * @param fileData file that contains the HEIC data to be decoded
     * @return image object in ImageIO compatible form
     * @throws Exception Image could not be decoded
     */
    @Override
    public BufferedImage read(final File fileData) throws Exception {
        final BigEndianFileReader reader = new BigEndianFileReader(fileData);
        final BufferedImage image;
        try {
            image = ArgumentParser.decode(reader);
        } finally {
            reader.close();
        }

        return optimiseImage(image);
    }

    /**
     * Decode the thumbnail of the image.
     *
     * @param fileData file that contains the HEIC data to be decoded
     * @return image object in ImageIO compatible form
     * @throws Exception Thumbnail could not be decoded
     */
    public BufferedImage readThumbnail(final File fileData) throws Exception{
        final BigEndianFileReader reader = new BigEndianFileReader(fileData);
        final BufferedImage image;
        try {
            image = ArgumentParser.decodeThumbnail(reader);
        } finally {
            reader.close();
        }

        return image;
    }
    
    /**
     * Decode the thumbnail of the image.
     *
     * @param fileData array that contains the HEIC data to be decoded
     * @return image object in ImageIO compatible form
     * @throws Exception Thumbnail could not be decoded
     */
    public BufferedImage readThumbnail(final byte[] fileData) throws Exception{
        final BigEndianArrayReader reader = new BigEndianArrayReader(fileData);
        final BufferedImage image = ArgumentParser.decodeThumbnail(reader);

        reader.close();

        return image;
    }
    
}
