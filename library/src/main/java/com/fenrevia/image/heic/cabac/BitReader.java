package com.fenrevia.image.heic.cabac;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;


/**
 * BitIO-input stream for reading individual bits and bytes from an HEIC file
 */
public class BitReader {
    /* read position, bit count and bit input buffer */
    public int pos, bitCount, bitBuffer;
    /* wrapped input data */
      final byte[] data;

    /** Keep track of last two bytes (required for 0x03 removal). */
    private int prevPrevByte = -1, prevByte = -1;

    /**
     * Creates a reader over the given bytes
     * @param data data to read
     */
    BitReader(final byte[] data) {
        this.data = data;
    }

    /**
     * Bit input from bit source
     *
     * @return current bit
     */
    public final byte readBit() {
        return (byte) readBits(1);
    }

    /**
     * byte input from byte source
     *
     * @return current byte
     */
    public final int readByte() {
        return readBits(8);
    }


    /**
     * short input from byte source
     *
     * @return current byte
     */
    final int readShort() {
        return (readBits(8) << 8) | readBits(8);
    }

    /**
     * int input from byte source
     *
     * @return current byte
     */
    final int readInt() {
        return (readShort() << 16) | readShort();
    }

    /**
     * General bit reader
     *
     * @param count the number of the bits to read
     * @return the integer value of the block of bits read
     */
    final int readBits(final int count) {


        /* NAL 0x03 removal */
        while (bitCount < count) {

            // get next byte to process
            int data;

                data = this.data[pos++]&255;

            if (prevPrevByte == 0 && prevByte == 0 && data == 3) {

                data = this.data[pos++]&255;


            }
            // Save previous bytes in case of 0x03
            prevPrevByte = prevByte;
            prevByte = data;

            bitBuffer = (bitBuffer << 8) | data;
            bitCount += 8;
        }

        bitCount -= count;
        return (bitBuffer >>> bitCount) & ((1 << count) - 1);
    }

    public final int readUnsignedExpGolomb() {
        int leadingZeroBits = 0;

        while ((byte) readBits(1) == 0) {

            leadingZeroBits++;
            if(leadingZeroBits>31){
                return 0;
            }
        }
        if (leadingZeroBits != 0) {

            final int codeNum;
            return (codeNum = readBits(leadingZeroBits)) + (1 << leadingZeroBits) - 1;
        }

        return 0;
    }

    final int readSignedExpGolomb() {
        final int sNum;

        if ((sNum = readUnsignedExpGolomb()) == 0) {
            return 0;
        }

        if ((sNum & 0x01) == 0) {
            return -sNum / 2;
        } else {
            return (sNum + 1) / 2;
        }
    }

    /** Return the number of bytes left in the stream */
    final int bytesRemaining() {
        return data.length - pos;
    }

    final boolean hasMoreData() {
        final int dataAvailable;
        if ((dataAvailable = bytesRemaining() << 3) + bitCount != 0) {
            final int startPos = pos;
            final int curBitCount = bitCount;
            final int bitBuff = bitBuffer;
            final int startPrevPrevByte = prevPrevByte;
            final int startPrevByte = prevByte;
            final byte val;

            val = (byte) readBits(1);

            pos = startPos;
            bitCount = curBitCount;
            bitBuffer = bitBuff;
            prevPrevByte = startPrevPrevByte;
            prevByte = startPrevByte;

            return val == 1;
        }

        return true;
    }

    final void skipTrailingBits() {

        final byte unused;
        unused = (byte) readBits(1);

        while (bitCount!=0) {
            final byte padding;
            padding = (byte) readBits(1);

        }

    }

    final void alignToByte() {

        if (pos < data.length) {

            final byte aligned;
            aligned = (byte) readBits(1);

            if (aligned != 1) {
                System.out.println("aligned bit is not 1");
            }

            bitCount = 0;
            bitBuffer=0;

        }
    }

    static int clipRange(final int minN, final int maxN, final int input) {
        if (input < minN) {
            return minN;
        } else {
            return Math.min(input, maxN);
        }
    }
    /**
     * Clip input value to given range
     *
     * @param input value to clip
     * @param numBits the number of bts to clip data to
     * @return clipped value
     */
    public static int clampToBits(final int input, final int numBits) {
        return Math.max(0, Math.min(input, (1 << numBits) - 1));
    }

    //
    // Math library
    //

    /**
     * Return log of base 2 rounded down (no floating point)
     *
     * @param input value to take the log of
     * @return N, such that N = log(base2)input rounded down
     */
    public static int log2Floor(int input) {
        int i = 0;

        if ((input & 0xFFFF0000) != 0) { // 16
            i += 16;
            input >>>= 16;
        }
        if (input > 255) {
            i += 8;
            input >>>= 8;
        }
        if (input > 15) {
            i += 4;
            input >>>= 4;
        }
        if (input > 3) {
            i += 2;
            input >>>= 2;
        }
        return i + (input >>> 1);
    }

    /**
     * Return log of base 2 rounded up (no floating point)
     *
     * @param x value to take the log of
     * @return N, such that N = log(base2)input rounded up
     */
    static int ceilLog2(final int x) {

        int i = 0;
        while (x > (1 << i)) {
            i++;
        }

        return i;
    }

    /**
     * Return a bufferedImage from a input buffer
     */
    static BufferedImage yuvToImage(final PictureDecoder picture) {

        int[] y = picture.planes[0];
        int[] cb = picture.planes[1];
        int[] cr = picture.planes[2];

        final int width = picture.getDecodedWidth(0);
        final int height = picture.height;

        final BufferedImage output = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        final byte[] data = ((DataBufferByte) output.getRaster().getDataBuffer()).getData();

        int count = 0;
        final int loops = y.length;
        int yValue, cbVal, crVal;

        for (int ii = 0; ii < loops; ii++) {

            yValue = (y[ii]&255) << 8;

            yValue += 128;

            cbVal = (cb[ii]&255) - 128;
            crVal = (cr[ii]&255) - 128;

            int red = (yValue + 359 * crVal)>> 8;
            int blue = (yValue + 454 * cbVal)>> 8;
            int green = (yValue - 88 * cbVal - 183 * crVal) >> 8;

            data[count++] = (byte) Math.max(0, Math.min(255, blue));
            data[count++] = (byte) Math.max(0, Math.min(255, green));
            data[count++] = (byte) Math.max(0, Math.min(255, red));
        }

        return output;
    }

    /**
     * Return a bufferedImage from a input buffer
     */
    static BufferedImage yuv420ToImage(final PictureDecoder picture) {

        int[] y = picture.planes[0];
        int[] cb = picture.planes[1];
        int[] cr = picture.planes[2];

        final int width = picture.getDecodedWidth(0);
        final int height = picture.height;
        final int chromaWidth = picture.getDecodedWidth(1);

        final BufferedImage output = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        final byte[] data = ((DataBufferByte) output.getRaster().getDataBuffer()).getData();

        int count = 0;
        int ySub = 0;

        for (int j = 0; j < height; j++) {
            final int chromaStartJ = (j >> 1) * chromaWidth;

            for (int i = 0; i < width; i++, ySub++) {
                final int ccind = chromaStartJ + (i >> 1);

                int yVal = y[ySub]&255;

                yVal <<= 8;
                yVal += 128;

                int cbVal = (cb[ccind]&255) - 128,
                        crVal = (cr[ccind]&255) - 128;

                int red = (yVal + 359 * crVal) >> 8;
                int blue = (yVal + 454 * cbVal) >> 8;
                int green = (yVal - 88 * cbVal - 183 * crVal) >> 8;

                out:
                {
                    red = Math.max(0, Math.min(255, red));
                    green = Math.max(0, Math.min(255, green));
                    blue = Math.max(0, Math.min(255, blue));
                }
                data[count++] = (byte) blue;
                data[count++] = (byte) green;
                data[count++] = (byte) red;

            }
        }
        return output;
    }

    /**
     * Return a bufferedImage from a input buffer
     */
    public static BufferedImage yuv422ToImage(final PictureDecoder picture) {

        int[] y = picture.planes[0];
        int[] cb = picture.planes[1];
        int[] cr = picture.planes[2];

        final int width = picture.getDecodedWidth(0);
        final int height = picture.height;
        final int chromaWidth = picture.getDecodedWidth(1);

        final BufferedImage output = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        final byte[] data = ((DataBufferByte) output.getRaster().getDataBuffer()).getData();

        int count = 0;
        int ySub = 0;

        for (int j = 0; j < height; j++) {
            final int chromaStartJ = (j) * chromaWidth;

            for (int i = 0; i < width; i++, ySub++) {
                final int ccind = chromaStartJ + (i >> 1);



                // full swing BT.601 conversion
                int yVal = y[ySub];
                int cbVal = cb[ccind],
                        crVal = cr[ccind];

                int red = (int)(yVal + 1.402*(crVal-128));
                int green = (int)(yVal - (0.34414)*(cbVal-128) - (0.71414)*(crVal-128));
                int blue = (int)(yVal + (1.772)*(cbVal-128));

                out:
                {
                    red = Math.max(0, Math.min(255, red));
                    green = Math.max(0, Math.min(255, green));
                    blue = Math.max(0, Math.min(255, blue));
                }

                data[count++] = (byte) blue;
                data[count++] = (byte) green;
                data[count++] = (byte) red;

            }
        }
        return output;
    }


    /**
     * Convert image into YUV array.
     *
     */
    public static PictureDecoder fromImage(final BufferedImage image) {

        final PictureDecoder result;
        result = new PictureDecoder();

        result.width = image.getWidth();
        result.height = image.getHeight();
        result.planeWidth = (result.width + 1) >> 1;
        result.planeHeight = (result.height + 1) >> 1;
        result.chromaFormat = 1;

        final int[] y = new int[result.height * result.width];
        final int[] cb = new int[result.planeWidth*result.planeHeight];
        final int[] cr = new int[result.planeWidth*result.planeHeight];
       
        final int inWidth=result.width, outWidth=result.planeWidth;

        for (int holder = 0; holder < result.height; holder++) {

            final int inLine=holder*inWidth;
            final int outLine=(holder/2)*outWidth;

            for (int w = 0; w < result.width; w++) {

                int rgb = image.getRGB(w, holder);

                // extract blue, green and red values
                final int blue = (rgb >> 0) & 255;
                final int green = (rgb >> 8) & 255;
                final int red = (rgb >> 16) & 255;

                int yVal = ((red * 76 + green * 150 + blue * 29 + 128) >> 8);

                y[inLine+w] = yVal;

                if ((holder%2)==0 && (w%2)==0){
                    cb[outLine+(w>>1)] = (((blue * 127 - green * 84 - red * 43 + 128) >> 8)) + 128;
                    cr[outLine+(w>>1)] = (((red * 127 - green * 106 - blue * 21 + 128) >> 8)) + 128;
                }

            }
        }
        result.planes = new int[3][];
        result.planes[0] = y;
        result.planes[1] = cb;
        result.planes[2] = cr;
        return result;
    }

}
