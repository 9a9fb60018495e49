package com.fenrevia.image.png.quantize;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * One PNG chunk: its length, type, data and CRC, each as the bytes written to the file
 */
public final class Chunk {

    /**
     * The eight bytes every PNG file starts with
     */
    public static final byte[] SIGNATURE = {(byte) 137, 80, 78, 71, 13, 10, 26, 10};

    private final byte[] type;
    private final byte[] data;

    private Chunk(final String type, final byte[] data) {
        this.type = type.getBytes(StandardCharsets.US_ASCII);
        this.data = data;
    }

    public static Chunk ihdr(final int width, final int height, final byte bitDepth, final byte colorType,
                             final byte compression, final byte filter, final byte interlace) {
        return new Chunk("IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height)
                .put(bitDepth).put(colorType).put(compression).put(filter).put(interlace).array());
    }

    public static Chunk plte(final byte[] rgbTriplets) {
        return new Chunk("PLTE", rgbTriplets);
    }

    public static Chunk trns(final byte[] alphas) {
        return new Chunk("tRNS", alphas);
    }

    public static Chunk idat(final byte[] compressedData) {
        return new Chunk("IDAT", compressedData);
    }

    public static Chunk iend() {
        return new Chunk("IEND", new byte[0]);
    }

    /**
     * @return the colour as the bytes alpha, red, green, blue
     */
    public static byte[] argbBytes(final int argb) {
        return ByteBuffer.allocate(4).putInt(argb).array();
    }

    public byte[] length() {
        return ByteBuffer.allocate(4).putInt(data.length).array();
    }

    public byte[] type() {
        return type;
    }

    public byte[] data() {
        return data;
    }

    /**
     * @return the CRC-32 of the type and data
     */
    public byte[] crc() {
        final CRC32 crc = new CRC32();
        crc.update(type);
        crc.update(data);
        return ByteBuffer.allocate(4).putInt((int) crc.getValue()).array();
    }
}
