package com.fenrevia.image.tiff;

import com.fenrevia.image.metadata.Exif;
import com.fenrevia.image.metadata.Metadata;
import com.fenrevia.image.tiff.options.TiffMetadata;
import com.fenrevia.image.utility.ImageIOReader;
import com.fenrevia.image.utility.ServedDecoder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

/**
 * Reads TIFF files, single or multi-page, through the JDK's javax.imageio TIFF reader. Two ways in: the Decoder
 * calls (pages 0-based, watermarked like the other decoders) and the page calls of the PDF output
 * (read(RandomAccessFile), getPageCount(), read(int page) with pages from 1; the caller watermarks).
 */
public class TiffDecoder extends ServedDecoder {

    private static final String FORMAT = "tiff";
    private static final String JDK = "com.sun.imageio.";

    private ImageIOReader pages;
    private int pageCount;

    public TiffDecoder() {
        super(FORMAT, JDK);
    }

    @Override
    public void readImageSpecificMetaData(final File file, final Metadata metadata) throws Exception {
        readImageSpecificMetaData(Files.readAllBytes(file.toPath()), metadata);
    }

    /**
     * The tags of the first IFD (and its Exif IFD) become the Exif of the TiffMetadata
     */
    @Override
    public void readImageSpecificMetaData(final byte[] bytes, final Metadata metadata) throws Exception {
        if (metadata instanceof TiffMetadata) {
            ((TiffMetadata) metadata).setExif(new Exif(bytes));
        }
    }

    /**
     * Opens the file for the page calls; the caller closes it when done
     */
    public void read(final RandomAccessFile raf) throws Exception {
        pages = new ImageIOReader(FORMAT, JDK, raf);
        pageCount = pages.getCount();
    }

    public int getPageCount() {
        return pageCount;
    }

    /**
     * @param page the page to read, from 1 to getPageCount()
     */
    public BufferedImage read(final int page) throws Exception {
        return pages.read(page - 1);
    }
}
