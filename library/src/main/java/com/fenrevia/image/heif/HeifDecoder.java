/*
 * Reads a HEIF container from a byte array or a file, walks its boxes into a HeifInfo, checks the
 * declared image size and the mdat byte range, then copies the mdat payload into memory. Both
 * public read methods go through grabImage and pass its result to JDeliImageSupport.optimiseImage.
 * grabImage returns null when no mdat box was seen.
 */
package com.fenrevia.image.heif;

import com.fenrevia.image.Decoder;
import com.fenrevia.image.JDeliImage;
import com.fenrevia.image.JDeliImageSupport;
import com.fenrevia.image.heif.data.BoxReader;
import com.fenrevia.image.heif.data.HeifInfo;
import com.fenrevia.image.heif.data.ISPE;
import com.fenrevia.image.utility.BitReader;
import com.fenrevia.image.utility.DataByteBig;
import com.fenrevia.image.utility.DataFileBig;
import com.fenrevia.image.utility.DataReader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

public class HeifDecoder extends JDeliImage implements Decoder {

    @Override
    public BufferedImage read(final byte[] data) throws Exception {

        DataReader reader = new DataByteBig(data);
        return JDeliImageSupport.optimiseImage(grabImage(reader));
    }

    public BufferedImage read(final File file) throws Exception {

        DataFileBig reader = new DataFileBig(file);
        BufferedImage image;
        try {
            // The finally block closes the file reader even when box parsing throws.
            image = grabImage(reader);
        } finally {
            reader.close();
        }

        return JDeliImageSupport.optimiseImage(image);
    }

    private static BufferedImage grabImage(DataReader reader) throws IOException {
        HeifInfo info = new HeifInfo();
        BoxReader.readBoxes(reader, info);
        if (info.mdat != null) {
            // Needs meta, its iprp, the ipco inside that and an ispe to have been parsed, because
            // the chain is followed without null checks.
            ISPE ispe = info.meta.iprp.ipco.ispe;
            // The product is taken in long so it cannot wrap. For example, 50000 x 50000 =
            // 2,500,000,000 is above Integer.MAX_VALUE (2,147,483,647) and is rejected.
            if (ispe.imageWidth <= 0 || ispe.imageHeight <= 0
                    || (long) ispe.imageWidth * ispe.imageHeight > Integer.MAX_VALUE) {
                throw new IOException("Invalid image dimensions: " + ispe.imageWidth + " x " + ispe.imageHeight);
            }
            info.imageWidth = ispe.imageWidth;
            info.imageHeight = ispe.imageHeight;
            BufferedImage image = new BufferedImage(ispe.imageWidth, ispe.imageHeight, BufferedImage.TYPE_INT_BGR);
            System.out.println("image is found offset: " + info.mdat.offset + " len: " + info.mdat.length);
            // Checked in long so a large offset plus length cannot wrap. For example, offset 100
            // with length 50 in a 120-byte source fails because 150 > 120.
            if (info.mdat.offset < 0 || info.mdat.length < 0
                    || (long) info.mdat.offset + info.mdat.length > reader.getLength()) {
                throw new IOException("Invalid mdat box offset: " + info.mdat.offset + " len: " + info.mdat.length);
            }
            // The allocation size comes from the box header and is only trusted after the range
            // check above.
            byte[] data = new byte[info.mdat.length];
            reader.moveTo(info.mdat.offset);
            reader.read(data);
            BitReader bits = new BitReader(data);
            return image;
        }
        return null;
    }

    /**
     * Decodes one fixed file path and discards the result.
     */
    public static void main(final String[] args) throws Exception {
        File file = new File("C:\\Users\\user\\Documents\\testimages\\heifImages\\c002.heic");
        HeifDecoder dec = new HeifDecoder();
        dec.read(file);
    }
}
