package com.fenrevia.image.heic.common;

import com.fenrevia.image.heic.data.HeicBox;
import com.fenrevia.image.metadata.Exif;
import com.fenrevia.image.utility.DataReader;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Arrays;

/**
 * HEIF structure of an AVIF file: dimensions (ispe) and the Exif item are read from the container.
 * STAND-IN for the pixels: decoding AV1 data is not part of this library, so read reports it as unsupported.
 */
public final class HStruct {

    private HStruct() {
    }

    /**
     * STAND-IN: finds the primary AV1 item, then reports that its pixels cannot be decoded here
     */
    public static BufferedImage read(final DataReader reader) throws IOException {
        final HeicBox file = HeicBox.readBoxes(reader);
        throw new UnsupportedOperationException("AV1 pixel decoding is not supported (item type "
                + file.getItemType(file.getPrimaryItem()) + ')');
    }

    public static Rectangle readDimension(final DataReader reader) throws IOException {
        final HeicBox file = HeicBox.readBoxes(reader);
        final int[] size = file.getSize(file.getPrimaryItem());
        return size == null ? null : new Rectangle(size[0], size[1]);
    }

    /**
     * The Exif item of the file, or null when it has none
     */
    public static Exif readExif(final DataReader reader) throws IOException {
        final HeicBox file = HeicBox.readBoxes(reader);
        final int item = file.findItem("Exif");
        if (item < 0) {
            return null;
        }
        final byte[] data = file.getItemData(item);
        final int tiffOffset = 4 + ((data[0] & 255) << 24 | (data[1] & 255) << 16 | (data[2] & 255) << 8 | data[3] & 255);
        return new Exif(Arrays.copyOfRange(data, tiffOffset, data.length));
    }
}
