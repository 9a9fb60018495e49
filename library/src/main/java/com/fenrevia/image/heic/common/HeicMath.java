package com.fenrevia.image.heic.common;

/**
 * <p>
 * Math Utility Class for common math operations.
 */
public final class HeicMath
{

    /**
     * private constructor
     */
    private HeicMath()
    {
    }

    /**
     * @param x lower clip bound
     * @param y upper clip bound
     * @param z value to clip
     * @return value of z after clipping
     */
    static int clip3(int x, int y, int z)
    {

        // x is the lower bound and is checked first.
        if (z < x)
        {
            return x;
        }
        return Math.min(z, y);
    }

    /**
     * Clips a value to the range of the given bit depth.
     *
     * @param v value to clip
     * @param k number of bits
     *
     * @return clipped value
     */
    public static int clipBitDepth(int v, int k)
    {
        int x = 0;
        // For example, k=8 clips to 0..255.
        int y = (1 << k) - 1;
        int z = v;

        return Math.max(x, Math.min(z, y));
    }

    /**
     * Calculate the integer binary logarithm (rounded down)
     *
     * @param d input
     *
     * @return approximate log2() value
     */
    public static int log2(int d)
    {
        int r = 0;
        // Halving searches narrow d by 16, 8, 4 and 2 bits. For example, d=1000 gives 9. Inputs of
        // 0 and 1 both give 0.
        if ((d & 0xffff0000) != 0)
        {
            d >>>= 16;
            r = 16;
        }
        if (d > 0xff)
        {
            d >>>= 8;
            r += 8;
        }
        if (d > 0xf)
        {
            d >>>= 4;
            r += 4;
        }
        if (d > 0x3)
        {
            d >>>= 2;
            r += 2;
        }
        r += d >>> 1;
        return r;
    }


    static int log2Ceil(int x)
    {

        int ret = 0;
        // Smallest ret with 2^ret >= x. For example, x=5 gives 3. Any x of 1 or less gives 0.
        while (x > (1 << ret))
        {
            ret++;
        }

        return ret;
    }


    static int ceilDiv(int a, int b)
    {
        // Rounds up for positive a and b. For example, 10/4 gives 3.
        return (a + b - 1) / b;
    }

    /**
     * Sum of Squared Differences
     */
    public static int SSD(int[] orig, int origStride, int origOffset, int[] recon, int reconStride, int width, int height)
    {
        int ssd = 0;

        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                // origOffset applies only to orig. recon is read from index 0.
                int diff = orig[origOffset + y * origStride + x] - recon[y * reconStride + x];
                int prod = diff * diff;

                ssd += prod;
            }
        }

        return ssd;
    }
}
