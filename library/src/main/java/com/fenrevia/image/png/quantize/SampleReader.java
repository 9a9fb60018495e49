package com.fenrevia.image.png.quantize;

/**
 * Reads packed samples of 1 to 8 bits from a byte array, in order
 */
public final class SampleReader {

    private final byte[] data;
    private final boolean msbFirst;
    private int bitPosition;

    /**
     * @param data     the packed samples
     * @param msbFirst true when the first sample of a byte is in its highest bits, as in PNG and BufferedImage rasters
     */
    public SampleReader(final byte[] data, final boolean msbFirst) {
        this.data = data;
        this.msbFirst = msbFirst;
    }

    /**
     * @param bits the size of the sample, a divisor of 8
     * @return the next sample
     */
    public int read(final int bits) {
        final int value = data[bitPosition >> 3] & 0xff;
        final int inByte = bitPosition & 7;
        bitPosition += bits;
        final int shift = msbFirst ? 8 - bits - inByte : inByte;
        return value >> shift & (1 << bits) - 1;
    }
}
