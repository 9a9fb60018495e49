package com.fenrevia.image.jpeg2000;

/**
 * Converts CMYK colours, as enumerated colour spaces and PSD and TIFF files hold them, into RGB
 */
public class EnumeratedSpace {

    /**
     * @return the colour as an int 0xRRGGBB
     */
    public int getRGB(final int c, final int m, final int y, final int k) {
        return getStaticRGB(c, m, y, k);
    }

    /**
     * @return the colour as the bytes red, green, blue
     */
    public byte[] getRGB(final byte c, final byte m, final byte y, final byte k) {
        final int rgb = getStaticRGB(c & 0xff, m & 0xff, y & 0xff, k & 0xff);
        return new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb};
    }

    /**
     * Each ink, 0 to 255, takes its share of light away: red = (255 - c) * (255 - k) / 255
     *
     * @return the colour as an int 0xRRGGBB
     */
    public static int getStaticRGB(final int c, final int m, final int y, final int k) {
        final int white = 255 - k;
        final int r = (255 - c) * white / 255;
        final int g = (255 - m) * white / 255;
        final int b = (255 - y) * white / 255;
        return r << 16 | g << 8 | b;
    }
}
