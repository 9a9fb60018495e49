package com.fenrevia.image.jpeg;

import com.fenrevia.image.jpeg.options.JpegMetadata;
import com.fenrevia.image.metadata.Exif;
import com.fenrevia.image.metadata.Metadata;
import com.fenrevia.image.utility.ServedDecoder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Reads JPEG images (baseline, progressive, grey, RGB, CMYK/YCCK, lossless) through the TwelveMonkeys javax.imageio
 * JPEG reader, or the JDK's where that one is missing
 */
public class JpegDecoder extends ServedDecoder {

    static final String FORMAT = "jpeg";
    static final String SERVED = "com.twelvemonkeys.";

    public JpegDecoder() {
        super(FORMAT, SERVED);
    }

    @Override
    public void readImageSpecificMetaData(final File file, final Metadata metadata) throws Exception {
        readImageSpecificMetaData(Files.readAllBytes(file.toPath()), metadata);
    }

    /**
     * An Exif APP1 segment becomes the Exif of the JpegMetadata
     */
    @Override
    public void readImageSpecificMetaData(final byte[] bytes, final Metadata metadata) throws Exception {
        final byte[] exif = getSegment(bytes, 0xE1, "Exif");
        if (exif != null && metadata instanceof JpegMetadata) {
            ((JpegMetadata) metadata).setExif(new Exif(Arrays.copyOfRange(exif, 6, exif.length)));
        }
    }

    /**
     * @return the data of the first marker segment of that type whose data starts with the name, or null
     */
    static byte[] getSegment(final byte[] jpeg, final int marker, final String name) {
        int p = 2;
        while (p + 4 <= jpeg.length && (jpeg[p] & 0xff) == 0xff) {
            final int type = jpeg[p + 1] & 0xff;
            final int len = (jpeg[p + 2] & 0xff) << 8 | jpeg[p + 3] & 0xff;
            if (type == 0xDA || p + 2 + len > jpeg.length) {
                break;
            }
            if (type == marker && new String(jpeg, p + 4, Math.min(name.length(), len - 2)).equals(name)) {
                return Arrays.copyOfRange(jpeg, p + 4, p + 2 + len);
            }
            p += 2 + len;
        }
        return null;
    }
}
