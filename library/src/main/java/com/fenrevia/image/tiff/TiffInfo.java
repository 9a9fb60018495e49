/*
 * Carries TIFF image properties in public mutable fields, some with preset defaults such as
 * compression 1 and bits per sample {1, 1, 1}, plus two helpers: a reflective text dump of the
 * non-array values and a static PackBits decoder that needs no instance.
 */
package com.fenrevia.image.tiff;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import org.jpedal.utils.LogWriter;

@SuppressWarnings({"unused", "CanBeFinal"})
public class TiffInfo {
    public int width;
    public int height;
    public int compression = 1;

    public int[] stripOffsets = {0};

    public int photometric = 1; // Default is 1
    public int samplesPerPixel;
    public int rowsPerStrip;
    public int[] stripByteCounts;

    public int[] tileOffsets;
    public int planarConfig = 1;
    public int fillOrder;

    public byte[] pixelData;
    public int predictor = 1;

    public int xResolution;
    public int yResolution;

    public int[] tileWidths;
    public int[] tileLengths;
    public int resolutionUnit = 1;

    public int[] bitsPerSampleValues = {1, 1, 1};

    public byte[] xmpData;

    // JPEG
    public int jpegProc;
    public int jpegInterchangeFormat;
    public byte[] jpegInterchangeFormatLength;

    public int sampleFormat = 1;

    public int[] stripCount;
    public int[] tileCount;

    // Other JPEG
    public int[] jpegRestartInterval;
    public byte[][] jpegQTables;
    public byte[][] jpegDCTables;
    public byte[][] jpegACTables;

    public final int[] yCbCrSubSampling = new int[]{2,1,1};

    public int extraSamples;

    // ICC profile
    public byte[] iccProfile;

    // Image description
    public String description;

    public int bitsPerSample;
    public int orientation;

    public boolean hasAlpha;

    @Override
    public final String toString() {

        final StringBuilder s = new StringBuilder();
        // For a TiffInfo instance every declared field is read; int fields come back boxed, so
        // they are never null and always printed.
        final Class cls = this.getClass();
        String name;
        Object obj;
        for(final Field f : cls.getDeclaredFields()){
            try{
                name = f.getName();
                obj = f.get(this);
                if(obj != null) {
                    // Arrays have a default toString starting with '[', so this test drops every
                    // array field; a String starting with '[' is dropped too.
                    if (!obj.toString().startsWith("[")) {
                        s.append(name).append(':').append(obj).append('\n');
                    }
                }
            }catch (final IllegalArgumentException | IllegalAccessException e){
                // A field that cannot be read is logged and skipped.
                LogWriter.writeLog(e);
            }
        }

        return s.toString();
    }

    /**
     * Returns an unpacked array of bytes used for compression
     *
     * @param input  compressed bytes
     * @param length the expected size of the image
     *
     * @return array of bytes that have been decompressed
     */
    public static byte[] unpackBits(final byte[] input, final int length) throws IOException {
        // Only the starting capacity; the stream grows as needed.
        final int len = input.length * 2;
        int pos = 0;
        int writePos = 0;
        try (final ByteArrayOutputStream outputStream = new ByteArrayOutputStream(len)) {
            // writePos counts bytes promised by headers already read, so a last run can overshoot
            // length; for input {2, a, b, c, -1, d} and length 5, the literal run gives a b c
            // (writePos 3), the repeat run gives d d (writePos 5), and the loop ends.
            while (writePos < length) {
                if (pos >= input.length) {
                    throw new IOException("Error in packbit decompression ");
                }

                final byte b = input[pos];
                pos++;
                int t;
                // A header n from 0 to 127 copies the next n + 1 bytes literally, rejecting a run
                // that reaches past the input.
                if (b >= 0) {
                    t = b + 1;
                    writePos += t;
                    if (pos + t > input.length) {
                        throw new IOException("Error in packbit decompression ");
                    }

                    for (int cc = 0; cc < t; cc++) {
                        outputStream.write(input[pos]);
                        pos++;
                    }
                } else if (b >= -127) {
                    t = (-b) + 1;
                    writePos += t;
                    if (pos >= input.length) {
                        throw new IOException("Error in packbit decompression ");
                    }

                    final byte value = input[pos];
                    pos++;

                    for (int cc = 0; cc < t; cc++) {
                        outputStream.write(value);
                    }
                } else {
                    // A header of -128 is a no-op and is skipped.
                    continue;
                }
            }

            return outputStream.toByteArray();
        }
    }
}
