/*
 * Reads packed values from a byte array for mesh shadings and supplies shared helpers: cubic
 * Bezier evaluation, filling a pixel buffer with a background colour, and concatenating colour
 * function outputs. With msbFirst2 set, readBitsImpl and readLongBits draw from one 64-bit buffer
 * refilled a byte at a time from bytePos, so reads of different widths can be interleaved;
 * otherwise they read whole bytes from the byte holding bit msbFirst. In both modes msbFirst
 * counts consumed bits and is what getBitPosition reports, for comparison with getBitLength.
 */
package com.fenrevia.shading;

import java.awt.Color;
import java.awt.geom.Point2D;

import org.jpedal.color.ColorConverter;
import org.jpedal.function.ColorTransform;

public class ShadingDecoder {


    //private vars
    private int msbFirst;
    /**
     * Its low bufferedBits bits are not yet consumed; older bits are shifted out of the top as
     * bytes are appended.
     */
    private long longBuffer;
    private int bytePos;
    private int bufferedBits;

    private final byte[] data;
    private final int bitLength;
    private final boolean msbFirst2;

    /**
     * Bernstein form of a cubic Bezier: t=0 gives p1, t=1 gives p4, and t=0.5 gives (p1 + 3*p2 +
     * 3*p3 + p4)/8.
     */
    public static Point2D bezierPoint(double t, Point2D p1, Point2D p2, Point2D p3, Point2D p4) {
        double tt = t * t;
        double ttt = tt * t;
        double u = 1.0 - t;
        double uu = u * u;
        double uuu = uu * u;
        double x = uuu * p1.getX();
        x += 3 * t * uu * p2.getX();
        x += 3 * tt * u * p3.getX();
        x += ttt * p4.getX();

        double y = uuu * p1.getY();
        y += 3 * t * uu * p2.getY();
        y += 3 * tt * u * p3.getY();
        y += ttt * p4.getY();

        return new Point2D.Double(x, y);
    }

    /**
     * Writes four ints per pixel, red, green, blue and a fixed 255 alpha, so destination needs at
     * least 4*w*h entries.
     */
    static void fillRgbaSamples(final int w, final int h, final int[] destination, final ColorConverter pdfColorSpace, final float[] background) {
        pdfColorSpace.setColor(background);

        final int idx = pdfColorSpace.getColor().getRGB();
        final Color col = new Color(idx);

        //for each pixel, plot the colour value
        for (int row = 0; row < h; row++) {
            for (int col2 = 0; col2 < w; col2++) {
                int i = ((row * w + col2) << 2);
                destination[i] = col.getRed();
                destination[i + 1] = col.getGreen();
                destination[i + 2] = col.getBlue();
                destination[i + 3] = 255;
            }
        }
    }

    /**
     * One packed ARGB int per pixel, kept from getRGB with its alpha, so destination needs at
     * least w*h entries.
     */
    public static void fillArgbSamples(final int w, final int h, final int[] destination, final ColorConverter pdfColorSpace, final float[] background) {
        pdfColorSpace.setColor(background);

        final int idx = pdfColorSpace.getColor().getRGB();

        //for each pixel, plot the colour value
        for (int row = 0; row < h; row++) {
            for (int col2 = 0; col2 < w; col2++) {
                int i = row * w + col2;
                destination[i] = idx;

            }
        }
    }

    public ShadingDecoder(final byte[] data, final boolean msbFirst) {

        this.msbFirst2 = msbFirst;
        this.data = data;
        // Bits available, e.g. 100 bytes give 800.
        bitLength = data.length << 3;
    }

    /**
     * In the buffered mode bytes are appended big-endian to the 64-bit buffer that readLongBits
     * shares, so the two can be mixed and results are exact for len up to 32.
     */
    private int readBitsImpl(final int len) {
        //read bytes and shift right
        if (this.msbFirst2) {
            // Reading 4 then 4 bits of the byte 0xAB loads it once, returns 0xAB>>>4 = 10, then
            // 0xAB & 0xF = 11 without loading again.
            while (bufferedBits < len) {

                //bytes are signed so mask with 0xff
                //to get an unsigned value.
                final int v = ((int) data[bytePos]) & 0xff;

                bytePos++;
                longBuffer = longBuffer << 8 | v;
                bufferedBits += 8;
            }

            bufferedBits -= len;
            msbFirst += len;

            // Once len is subtracted, the wanted bits sit just above the remaining bufferedBits
            // bits; shifting and masking keeps exactly len of them.
            final long res = longBuffer >>> (bufferedBits);

            return (int) (res & ((1L << len) - 1));
        } else {

            // Reads len/8 whole bytes big-endian; a len below 8 reads nothing and returns 0, and
            // bits beyond a multiple of 8 are not read or counted.
            int ID = 0;
            int len2 = len >> 3;

            for (int ii = 0; ii < len2; ii++) {
                ID = ID << 8;
                ID = ID | (int) data[msbFirst / 8] & 255;

                msbFirst = msbFirst + 8;
            }
            return ID;
        }
    }

    public long readLongBits(final int len) {

        // Same scheme and buffer as readBitsImpl, so it is exact for len up to 57.
        if (this.msbFirst2) {

            while (bufferedBits < len) {

                //bytes are signed so mask with 0xff
                //to get an unsigned value.
                final int v = ((int) data[bytePos]) & 0xff;

                bytePos++;
                longBuffer = longBuffer << 8 | v;
                bufferedBits += 8;
            }

            bufferedBits -= len;
            msbFirst += len;

            final long res = longBuffer >>> (bufferedBits);

            return res & ((1L << len) - 1);
        } else {

            long ID = 0;
            final int len2 = len >> 3;

            for (int ii = 0; ii < len2; ii++) {
                ID = ID << 8;
                ID = ID | (int) data[msbFirst / 8] & 255;

                msbFirst = msbFirst + 8;
            }

            return ID;
        }
    }

    public int readBits(final int len) {
        return readBitsImpl(len);
    }
    /**
     * Scales the bits by summing each byte over the matching power of 256, so 16 bits of 0x8000
     * give 0.5 and 8 bits of 255 give 255/256.
     */
    public float readFraction(final int len) {

        final int ID2 = readBitsImpl(len);

        final byte[] b = new byte[4];

        b[0] = (byte) (ID2 >>> 24);
        b[1] = (byte) (ID2 >>> 16);
        b[2] = (byte) (ID2 >>> 8);
        b[3] = (byte) ID2;

        float fraction = 0;

        switch (len) {
            case 32:
                fraction = (b[0] & 255) / (float) 256 + (b[1] & 255) / (float) 65536 + (b[2] & 255) / (float) 16777216;
                fraction = fraction + (b[3] & 255) / 4294967296f;
                break;

            case 24:
                fraction = (b[1] & 255) / (float) 256 + (b[2] & 255) / (float) 65536 + (b[3] & 255) / (float) 16777216;
                break;

            case 16:
                fraction = (b[2] & 255) / (float) 256 + (b[3] & 255) / (float) 65536;
                break;

            case 1:
            case 2:
            case 4:
                // For 1, 2 and 4 bits the raw value is divided by 15, so a 4-bit 15 gives 1.0.
                fraction = b[3] / (float) 15;
                break;

            case 8:
                fraction = (b[3] & 255) / (float) 256;
                break;

            // Any other length yields 0.
            default:
                break;
        }

        return fraction;
    }

    public int getBitPosition() {
        return msbFirst;
    }

    public int getBitLength() {
        return bitLength;
    }

    /**
     * With one function its output array is returned as is; with several, their outputs are
     * concatenated in function order, e.g. three one-value functions give a three-component
     * colour. Every function receives the same input values.
     */
    public static float[] evaluateFunctions(final ColorTransform[] functions, final float[] values) {
        float[] color;

        final int functionCount = functions.length;

        if (functionCount == 1) {
            color = functions[0].compute(values);
        } else {
            // Outputs are held first so the result can be sized to their exact total before
            // copying.
            final Object[] results = new Object[functionCount];

            //work out size of returned color array
            int total = 0;

            for (int i = 0; i < functionCount; i++) {
                final float[] components = functions[i].compute(values);

                total += components.length;

                results[i] = components;
            }

            color = new float[total];

            //and copy result back          
            int ii = 0;

            for (int i = 0; i < functionCount; i++) {
                for (final float obj : (float[]) results[i]) {
                    color[ii] = obj;
                    ii++;
                }
            }
        }
        return color;
    }

}
