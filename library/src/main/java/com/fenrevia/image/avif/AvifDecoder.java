package com.fenrevia.image.avif;

import com.fenrevia.image.Decoder;
import com.fenrevia.image.JDeliImage;
import com.fenrevia.image.avif.options.AvifMetadata;
import com.fenrevia.image.heic.common.HStruct;
import com.fenrevia.image.metadata.Exif;
import com.fenrevia.image.metadata.Metadata;
import com.fenrevia.image.utility.DataByteBig;
import com.fenrevia.image.utility.DataFileBig;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;

/**
 * Read in AVIF files and build a BufferedImage
 *
 */
public class AvifDecoder extends JDeliImage implements Decoder {

    /**
     * Parsing is delegated to HStruct through a big-endian reader over the whole array.
     */
    @Override
    public BufferedImage read(final byte[] data) throws Exception {
        final DataByteBig reader = new DataByteBig(data);
        
        final BufferedImage image = HStruct.read(reader);

        return image;
    }

    @Override
    public BufferedImage read(final File file) throws Exception {
        final DataFileBig reader = new DataFileBig(file);
        try {
            final BufferedImage image = HStruct.read(reader);

            return image;
        } finally {
            reader.close();
        }
    }

    @Override
    public Rectangle readDimension(final File file) throws Exception {
        final DataFileBig reader = new DataFileBig(file);
        try {
            final Rectangle rect = HStruct.readDimension(reader);
            return rect;
        } finally {
            reader.close();
        }
    }

    @Override
    public Rectangle readDimension(final byte[] data) throws Exception {
        final DataByteBig reader = new DataByteBig(data);
        final Rectangle rect = HStruct.readDimension(reader);
        reader.close();
        return rect;
    }

    /**
     * Read the Exif metadata of an Avif from a File
     * @param avif The Avif file to be processed
     * @return The Exif metadata for the Avif file provided
     * @throws Exception if the Exif could not be extracted
     */
    public Exif readExif(final File avif) throws Exception {
        // Opens the file afresh on every call, independent of any reader used by read.
        final DataFileBig reader = new DataFileBig(avif);
        try {
            final Exif exif = HStruct.readExif(reader);

            return exif;
        } finally {
            reader.close();
        }
    }

    /**
     * Read the Exif metadata of an Avif from a byte array
     * @param avif The Avif file in byte array form
     * @return The Exif metadata for the Avif file provided 
     * @throws Exception if the Exif could not be extracted
     */
    public Exif readExif(final byte[] avif) throws Exception {
        final DataByteBig reader = new DataByteBig(avif);          
        final Exif exif = HStruct.readExif(reader);
        
        return exif;
    }

    @Override
    public void readImageSpecificMetaData(final File imgFile, final Metadata meta) throws Exception {
        // meta must be an AvifMetadata; any other Metadata type raises ClassCastException, after
        // the Exif has already been read.
        final Exif ifd = readExif(imgFile);
        ((AvifMetadata)meta).setExif(ifd);
    }

    @Override
    public void readImageSpecificMetaData(byte[] imgData, final Metadata meta) throws Exception {
        // Same cast rule as the File overload; the whole array is parsed again for the Exif.
        final Exif ifd = readExif(imgData);
        ((AvifMetadata)meta).setExif(ifd);
    }
}
