/*
 * Resolves indexed colour values through a transform function into a base converter, caching the
 * resulting RGB for each input. setColor leaves its result in base.color, not in this converter's
 * own color, and both image methods read it from there after each pixel. Single-component inputs
 * use a fixed 256-entry array keyed by value*255. Multi-component inputs are packed into a long
 * key for ColorCache. convertToImage and convertToRgb walk the data numComponents bytes at a time
 * and write three RGB bytes per pixel.
 */
package org.jpedal.color;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * Colour(s) on the page in PDF format
 */
public final class IndexedConverter extends LookupConverter {

    //cache values
    private final int[] cache = new int[256];

    /**
     * components is the number of values each pixel holds in the image data.
     */
    IndexedConverter(final int components, final TransformHolder transform, final float[] range, final ColorConverter cs) {

        initTag(960981604);

        numComponents = components;

        this.transform = transform;
        this.range = range;

        base = cs;
    }

    /**
     * Keyed by packed component values; a 0 result is treated as absent.
     */
    private final ColorCache colorCache = new ColorCache();

    @Override
    public final void setColor(float[] vals) {

        if (lookupTable() != null && !decoded) { //perform any lookup we have
            vals = lookup(vals);
        }

        if (vals.length == 1) {

            // Worked: 0.5 gives index 127. Values outside 0..1 give an index outside the array and
            // bypass the cache.
            final int index = (int) (vals[0] * 255);

            if (index < 0 || index >= cache.length) {
                vals = transform.convert(vals);
                base.setColor(vals);
            } else if (cache[index] == 0) {
                vals = transform.convert(vals);
                base.setColor(vals);

                cache[index] = base.getColor().getRGB();
            } else {
                final int value = cache[index];
                // The cached RGB is split back into its three 8-bit channels.
                base.color = new RgbColor((value >> 16) & 255, (value >> 8) & 255, value & 255);
            }
        } else {
            // Each component takes 8 bits of the key, so (1, 0.5) packs to (255 << 8) | 127 =
            // 65407.
            long pos = 0;
            for (final float v : vals) {
                pos = (pos << 8) | (int) (v * 255);
            }

            int val = colorCache.get(pos);
            if (val != 0) {
                base.color = new RgbColor((val >> 16) & 255, (val >> 8) & 255, val & 255);
            } else {
                vals = transform.convert(vals);
                base.setColor(vals);
                val = base.getColor().getRGB();
                colorCache.put(pos, val);
            }
        }
    }

    @Override
    public final BufferedImage toImage(final byte[] data, final int width, final int height) {
        return convertToImage(width, height, data);
    }

    @Override
    final BufferedImage convertToImage(final int width, final int height, final byte[] data) {
        // allocate space for image data
        final byte[] out = new byte[width * height * 3];

        final int length = data.length;

        // Trailing bytes that do not make a whole pixel are ignored, and pixels beyond the data
        // stay zero, i.e. black, in out.
        final int pixelCount = data.length / numComponents;

        int outOffset = 0;
        int dataOffset = 0;
        final int[] decValues = new int[numComponents];

        for (int i = 0; i < pixelCount; i++) {
            if (dataOffset >= length) {
                break;
            }

            //read decode array and calculate value
            for (int c = 0; c < numComponents; c++, dataOffset++) {
                decValues[c] = data[dataOffset] & 255;
            }

            // The raw 0..255 bytes go to setColor(int[]), and the resulting colour is read from
            // base.color.
            setColor(decValues);
            int id = base.color.getRGB();

            // Red comes from bits 16-23, green from 8-15 and blue from 0-7.
            out[outOffset] = (byte) (id >> 16);
            out[outOffset + 1] = (byte) (id >> 8);
            out[outOffset + 2] = (byte) (id);

            outOffset += 3;
        }

        // Bit masks to read the RGB values correctly
        final int[] bands = {0, 1, 2};
        final DataBuffer dataBuffer = new DataBufferByte(out, out.length);

        // Calculate the scanline stride
        final int scanlineStride = width * 3;

        // Three interleaved bytes per pixel with stride width*3, matching how out was filled.
        final WritableRaster raster = Raster.createInterleavedRaster(dataBuffer,
                width, height, scanlineStride, 3, bands, null);

        final BufferedImage rawImage = new BufferedImage(width, height,
                BufferedImage.TYPE_INT_RGB);

        rawImage.setData(raster);

        return rawImage;
    }

    /**
     * convert Indexed image to RGB - must only be used for rendering (ie clip) NOT time critical
     *
     * @param data byte data of image
     * @param w    int image width
     * @param h    int image height
     * @return converted RGB image
     */
    public final byte[] convertToRgb(final byte[] data, final int w, final int h) {

        // The output is sized from w*h, not from the length of data.
        final int rawLength = w * h;

        // allocate space for image data
        final byte[] out = new byte[rawLength * 3];

        final int length = data.length;

        final int pixelCount = data.length / numComponents;

        int outOffset = 0;
        int dataOffset = 0;
        final int[] decValues = new int[numComponents];

        for (int i = 0; i < pixelCount; i++) {
            if (dataOffset >= length) {
                break;
            }

            //read decode array and calculate value
            for (int c = 0; c < numComponents; c++, dataOffset++) {
                decValues[c] = data[dataOffset] & 255;
            }

            setColor(decValues);
            final int id = base.color.getRGB();

            out[outOffset] = (byte) (id >> 16);
            out[outOffset + 1] = (byte) (id >> 8);
            out[outOffset + 2] = (byte) id;

            outOffset += 3;
        }

        return out;
    }
}
