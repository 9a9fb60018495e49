package com.fenrevia.image.sgi;

import com.fenrevia.image.Decoder;
import com.fenrevia.image.JDeliImage;
import com.fenrevia.image.utility.DataByteBig;
import com.fenrevia.image.utility.DataFileBig;
import com.fenrevia.image.utility.DataReader;
import com.fenrevia.image.utility.ToolARGB;
import com.fenrevia.image.utility.ToolGray;
import com.fenrevia.image.utility.ToolRGB;
import com.fenrevia.image.utility.Tooler;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import org.jpedal.utils.LogWriter;

/**
 * This decodes the 'Silicon Graphics Image' formats.
 */
public class SgiDecoder extends JDeliImage implements Decoder {

    /**
     * Reader for the image data currently being decoded.
     */
    private DataReader reader;

    private static final int CMAP_NORMAL = 0;

    public SgiDecoder() {
    }

    @Override
    public BufferedImage read(final byte[] data) throws IOException {
        reader = new DataByteBig(data);

        final BufferedImage img = decodeData(reader);

        reader.close();

        return optimiseImage(img);
    }

    @Override
    public BufferedImage read(final File file) throws IOException {

        reader = new DataFileBig(file);

        BufferedImage image;
        try {
            image = decodeData(reader);
        } finally {
            reader.close();
        }

        return optimiseImage(image);
    }

    @Override
    public Rectangle readDimension(final File file) throws Exception {
        final DataReader reader = new DataFileBig(file);
        try {
            if (reader.getU16() != 474) {  //474 const for SGI
                throw new IOException("Invalid SGI Image");
            }

            reader.getU8();  //skip RLE/VERBATIM/What to do with the data
            reader.getU8();  //bytes per channel
            reader.getU16(); //dimension

            int width = reader.getU16();
            int height = reader.getU16();

            return new Rectangle(width, height);
        } finally {
            reader.close();
        }
    }

    @Override
    public Rectangle readDimension(final byte[] sgiRawData) throws Exception {
        final DataReader reader = new DataByteBig(sgiRawData);

        if (reader.getU16() != 474) {  //474 const for SGI
            throw new IOException("Invalid SGI Image");
        }

        reader.getU8();  //skip RLE/VERBATIM/What to do with the data
        reader.getU8();  //bytes per channel
        reader.getU16(); //dimension

        int width = reader.getU16();
        int height = reader.getU16();

        return new Rectangle(width, height);
    }

    private static BufferedImage decodeData(final DataReader reader) throws IOException {

        //Constructing the header
        if (reader.getU16() != 474) {  //474 const for SGI
            throw new IOException("Invalid SGI Image");
        }

        final int format = reader.getU8(); //format => 0=VERBATIM || 1=RLE_ENCODED
        final int bpc = reader.getU8();  //bytes per channel
        reader.getU16(); //number of dimension

        final int width = reader.getU16();
        final int height = reader.getU16();
        final int nComp = reader.getU16();

        //Min/Max pixel values are unused
        reader.getU32();
        reader.getU32();

        //dummy and name
        reader.skip(84);

        //Colormap ID
        final int colorMapID = reader.getU32();

        //dummy
        reader.skip(404);

        //data
        final long dataLen = (long) bpc * nComp * width * height;
        if (dataLen > Integer.MAX_VALUE) {
            throw new IOException("Invalid SGI Image dimensions");
        }
        byte[] data = new byte[(int) dataLen];

        final int scanLen = bpc * width;

        if (format == 1) {

            readFormatOneData(reader, height, nComp, data, scanLen);
        } else {
            reader.read(data);
        }

        /*
          *This decodes the Data into an image.
         */
        final BufferedImage result;
        if (colorMapID == CMAP_NORMAL) {
            switch (nComp) {
                case 1:
                    result = getImageForCase1(width, height, scanLen, data);
                    break;
                case 3:
                    result = getImageForCase3(width, height, scanLen, data);
                    break;
                case 4:
                    result = getImageForCase4(width, height, scanLen, data);
                    break;
                default:
                    throw new IOException("SGI image with " + nComp + " channels is not supported");
            }
        } else {
            throw new IOException("SGI colormap " + colorMapID + " support is not added yet");
        }

        return result;

    }

    /**
     * Creates an image using {@link ToolARGB} with 4 colour channels
     * @param width width of the image
     * @param height height of the image
     * @param scanLen line length
     * @param data byte array containing the data for the colour channels
     * @return BufferedImage containing the extracted image data
     */
    private static BufferedImage getImageForCase4(final int width, final int height, final int scanLen, final byte[] data) {
        int a, r, g, b, rgb, c2;
        final int cLen = scanLen * height;
        final int cLen2 = scanLen * height * 2;
        final int cLen3 = scanLen * height * 3;

        final Tooler tool = new ToolARGB(width, height);
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {

                c2 = scanLen * (height - i - 1) + j * (scanLen / width);
                r = data[c2] & 0xff;
                g = data[cLen + c2] & 0xff;
                b = data[cLen2 + c2] & 0xff;
                a = data[cLen3 + c2] & 0xff;

                rgb = a << 24 | r << 16 | g << 8 | b;
                tool.set(j, i, rgb);
            }
        }
        return tool.getBufferedImage();
    }

    /**
     * Creates an image using {@link ToolRGB} with 3 colour channels
     * @param width width of the image
     * @param height height of the image
     * @param scanLen line length
     * @param data byte array containing the data for the colour channels
     * @return BufferedImage containing the extracted image data
     */
    private static BufferedImage getImageForCase3(final int width, final int height, final int scanLen, final byte[] data) {
        int r, g, b, rgb, cLen, c2;
        cLen = scanLen * height;
        final int cLen2 = scanLen * height * 2;
        final Tooler tool = new ToolRGB(width, height);
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {

                c2 = scanLen * (height - i - 1) + j * (scanLen / width);
                r = data[c2] & 0xff;
                g = data[cLen + c2] & 0xff;
                b = data[cLen2 + c2] & 0xff;

                rgb = r << 16 | g << 8 | b;
                tool.set(j, i, rgb);
            }
        }
        return tool.getBufferedImage();
    }

    /**
     * Creates an image using {@link ToolGray} with 1 colour channels
     * @param width width of the image
     * @param height height of the image
     * @param scanLen line length
     * @param data byte array containing the data for the colour channels
     * @return BufferedImage containing the extracted image data
     */
    private static BufferedImage getImageForCase1(final int width, final int height, final int scanLen, final byte[] data) {
        int r, rgb, c2;
        final Tooler tool = new ToolGray(width, height);
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {

                c2 = scanLen * (height - i - 1) + j * (scanLen / width);
                r = data[c2] & 0xff;

                rgb = r;
                tool.set(j, i, rgb);
            }
        }
        return tool.getBufferedImage();
    }

    /**
     * Read RLE encoded data
     *
     * @param reader reader positioned after the header
     * @param data array to put the data in
     * @param scanLen length of a single "line" of pixel data
     */
    private static void readFormatOneData(final DataReader reader, final int height,
            final int nComp, final byte[] data, final int scanLen) throws IOException {
        int p;
        final int[][] offsets = new int[nComp][height];
        final int[][] lengths = new int[nComp][height];

        for (int i = 0; i < nComp; i++) {
            for (int j = 0; j < height; j++) {
                offsets[i][j] = reader.getU32();
            }
        }

        for (int i = 0; i < nComp; i++) {
            for (int j = 0; j < height; j++) {
                lengths[i][j]= reader.getU32();
            }
        }

        p=0;
        for (int n = 0; n < nComp; n++) {
            for (int h = 0; h < height; h++) {
                int off = offsets[n][h];
                if (off < 0 || lengths[n][h] < 0) {
                    throw new IOException("Invalid SGI RLE offsets");
                }
                // an encoded line never needs more than two bytes per output byte plus terminator
                int len = (int) Math.min(lengths[n][h], 2L * scanLen + 2);
                byte[] temp = new byte[len];

                reader.moveTo(off);
                reader.read(temp);
                byte[] t2 = new byte[scanLen];
                decodeRLE(temp, t2);
                System.arraycopy(t2, 0, data, p, scanLen);
                p += scanLen;
            }
        }
    }

    /**
     * Decode RLE compressed data
     *
     * @param input encoded data
     * @param output the decoded array
     */
    private static void decodeRLE(final byte[] input, final byte[] output) {
        int p, q, c;
        int pix;
        p = 0;
        q = 0;

        try {
            for (; ; ) {
                pix = input[p++] & 0xff;
                c = pix & 0x7f;
                if (c == 0) {
                    break;
                }
                if ((pix & 0x80) != 0) {
                    while (c-- != 0) {
                        output[q++] = input[p++];
                    }
                } else {
                    pix = input[p++] & 0xff;
                    while (c-- > 0) {
                        output[q++] = (byte) pix;
                    }
                }
            }
        } catch (final ArrayIndexOutOfBoundsException e) {
            LogWriter.writeLog("invalid run length encoding in SGI stream" + e.getMessage());
        }
    }
}
