package com.fenrevia.image.gif;

import com.fenrevia.image.ImageReader;
import com.fenrevia.image.Watermark;
import com.fenrevia.image.pixelio.LittleEndianArrayReader;
import com.fenrevia.image.pixelio.LittleEndianFileReader;
import com.fenrevia.image.pixelio.RandomInput;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.IOException;

/**
 * DeCompresses GIF images
 */
public class GifDecoder extends Watermark implements ImageReader {

    /**
     * DeCompress a GIF image with the File contained in the array - only decodes
     * the first image.
     *
     * @param fileData array that contains the GIF data to be decoded
     * @return image object in ImageIO compatible form
     * @throws IOException No data is present or data not suitable to decompress
     * as image
     */
    @Override
    public BufferedImage read(final byte[] fileData) throws IOException {
        return optimiseImage(readImage(new LittleEndianArrayReader(fileData)));
    }

    /**
     * DeCompress a GIF image with the File contained - only decodes the first
     * image.
     *
     * @param fileData GIF file object to be decoded
     * @return image object in ImageIO compatible form
     * @throws IOException If no data is present or data not suitable to decompress
     * as image
     */
    @Override
    public BufferedImage read(final File fileData) throws IOException {
        return optimiseImage(readImage(new LittleEndianFileReader(fileData)));
    }

    /**
     * Decodes and returns a buffered image from the given PixelIO data source
     * data (using the compressed bytes in the array as input).
     *
     * @return buffered Image or null if not found
     */
    private static BufferedImage readImage(final RandomInput reader) throws IOException {

        final byte[] GIF = new byte[6];

        reader.readFully(GIF);
        if (GIF[0] != 'G' || GIF[1] != 'I' || GIF[2] != 'F' || GIF[3] != '8' || (GIF[4] != '7' & GIF[4] != '9') || GIF[5] != 'a') {
            throw new IOException("Invalid gif file format");
        }

        final int w = reader.readUnsignedShort();
        final int h = reader.readUnsignedShort();

        if ((long) w * h > Integer.MAX_VALUE) {
            throw new IOException("Invalid gif file format");
        }

        final int globalInfo = reader.readUnsignedByte();

        reader.readUnsignedByte(); // skip background and aspect

        reader.readUnsignedByte();

        int i;

        byte[] r = new byte[256], g = new byte[256], b = new byte[256];

        if (globalInfo >> 7 == 1) {
            int localColourTable = 1 << (globalInfo & 7) + 1;

            for (i = 0; i < localColourTable; i++) {
                r[i] = (byte) reader.readUnsignedByte();
                g[i] = (byte) reader.readUnsignedByte();
                b[i] = (byte) reader.readUnsignedByte();
            }
        }

        int count, type;
        boolean run = true;

        while (run && reader.getPosition() < reader.length()) {

            switch (type = reader.readUnsignedByte()) {
                case '!':
                    reader.skip(1);
                    do {
                        count = reader.readUnsignedByte();
                        reader.skip(count);
                    } while (count != 0);
                    break;

                case 44:
                    // skip image left, top, width and height
                    reader.readUnsignedShort();
                    reader.readUnsignedShort();
                    reader.readUnsignedShort();
                    reader.readUnsignedShort();
                    final int localInfo = reader.readUnsignedByte();

                    // read local table
                    if (localInfo >> 7 > 0) {
                        final int localTableSize = 1 << (localInfo & 7) + 1;
                        for (i = 0; i < localTableSize; i++) {
                            r[i] = (byte) reader.readUnsignedByte();
                            g[i] = (byte) reader.readUnsignedByte();
                            b[i] = (byte) reader.readUnsignedByte();
                        }
                    }

                    final IndexColorModel model = new IndexColorModel(8, 256, r, g, b);

                    final BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, model);
                    final byte[] data = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();

                    decodeLzw(reader,w,h,data);

                    if ((localInfo & 0x40) != 0) {
                        deinterlace(data, w, h);
                    }

                    return image; // return Image

                case ';':
                    run = false;
                    break;
            }
        }

        return null;
    }

    /**
     * reorders rows of an interlaced image into sequential order
     */
    private static void deinterlace(final byte[] data, final int w, final int h) {
        final byte[] src = data.clone();
        final int[] start = {0, 4, 2, 1};
        final int[] step = {8, 8, 4, 2};
        int row = 0;
        for (int pass = 0; pass < 4; pass++) {
            for (int y = start[pass]; y < h; y += step[pass]) {
                System.arraycopy(src, row * w, data, y * w, w);
                row++;
            }
        }
    }

    /**
     * decodes the LZW
     */
    private static void decodeLzw(final RandomInput reader, final int w, final int h, final byte[] data) throws IOException {

        final int minCodeSize = reader.readUnsignedByte();
        if (minCodeSize > 11) {
            throw new IOException("Invalid gif file format");
        }
        final int maxData = w * h;

        int clearCode = 1 << minCodeSize;
        final int dataSize = clearCode + 1;

        int inputPosition = clearCode + 2, outputPosition, resetCodeTable = -1, currentSize = minCodeSize + 1, currentMask = (1 << currentSize) - 1;

        final int[] prefix = new int[4096];
        final byte[] suffix = new byte[4096];
        final byte[] pixelStack = new byte[4097];
        final byte[] buf = new byte[256];

        // Initialise table
        for (int code = 0; code < clearCode; code++) {
            suffix[code] = (byte) code;
        }

        outputPosition = 0;
        int i = 0;
        int datum, first = 0, top, pi, bi = datum = pi = top = 0;
        int bits = 0, pixel;
        while (i < maxData) {

            if (top == 0) {

                if (bits < currentSize) {

                    // Load bytes until there are enough bits for a code.
                    if (pi == 0) {

                        // Read a new data block.
                        byte[] bytes = buf;
                        int localBi = pi;
                        RandomInput pixels = reader;

                        int blockLen = pixels.readUnsignedByte();
                        int position = 0;

                        if (blockLen > 0) {
                            while (position < blockLen) {
                                final int byteCount = blockLen - position;
                                pixels.seek(pixels.getPosition() + position);
                                for (int lp = 0; lp < byteCount; lp++) {
                                    bytes[lp] = (byte) pixels.readUnsignedByte();
                                }
                                position += byteCount;
                            }
                        }
                        pi = position;
                        localBi = 0;

                        if (position <= 0) {
                            break;
                        }

                        bi = localBi;
                    }
                    datum += (buf[bi] & 255) << bits;
                    bits += 8;
                    bi++;
                    pi--;
                    continue;
                }

                // Get the next code.
                int code = datum & currentMask;
                datum >>= currentSize;
                bits -= currentSize;

                if (code > inputPosition || code == dataSize) {
                    break;
                }

                if (code == clearCode) {
                    // Reset decoder.
                    currentSize = minCodeSize + 1;
                    currentMask = (1 << currentSize) - 1;
                    inputPosition = clearCode + 2;
                    resetCodeTable = -1;
                    continue;
                }

                if (resetCodeTable == -1) {
                    pixelStack[top++] = suffix[code];
                    resetCodeTable = code;
                    first = code;
                    continue;
                }

                final int lastCode = code;

                if (code == inputPosition) {
                    pixelStack[top++] = (byte) first;
                    code = resetCodeTable;
                }

                while (code > clearCode) {
                    pixelStack[top++] = suffix[code];
                    code = prefix[code];
                }

                first = suffix[code] & 255;

                // Add a new string to the string table,

                if (inputPosition >= 4096) {
                    break;
                }

                pixelStack[top++] = (byte) first;
                prefix[inputPosition] = resetCodeTable;
                suffix[inputPosition] = (byte) first;
                inputPosition++;

                if ((inputPosition & currentMask) == 0 && inputPosition < 4096) {
                    currentSize++;
                    currentMask += inputPosition;
                }

                resetCodeTable = lastCode;
            }

            // Pop a pixel off the pixel stack.
            pixel = pixelStack[--top];

            data[outputPosition++] = (byte) pixel;

            i++;
        }

        for (i = outputPosition; i < maxData; i++) {
            data[i] = 0;
        }
    }
}
