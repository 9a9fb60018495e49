/*
 * Debug printers that write a blkSize-by-blkSize block from a flat array to standard output, one
 * tab-separated row per line, after a title line unless the title is null.
 */
package com.fenrevia.image.heif.data;

class Util {

    @SuppressWarnings("unused")
    public static void printBlk(final String title, final int[] data, final int blkSize, final int stride) {
        if (title != null) {
            System.out.println("Title : " + title);
        }
        for (int y = 0; y < blkSize; y++) {
            for (int x = 0; x < blkSize; x++) {
                // Element (x, y) is read at x + y * stride.
                System.out.print("\t" + data[x + y * stride]);
            }
            System.out.println();
        }
    }

    @SuppressWarnings("unused")
    public static void printBlk(final String title, final byte[] data, final int blkSize, final int stride) {
        if (title != null) {
            System.out.println("Title : " + title);
        }
        for (int y = 0; y < blkSize; y++) {
            for (int x = 0; x < blkSize; x++) {
                // Masking prints bytes as unsigned 0 to 255.
                System.out.print("\t" + (((int) data[x + y * stride]) & 0xff));
            }
            System.out.println();
        }
    }
}
