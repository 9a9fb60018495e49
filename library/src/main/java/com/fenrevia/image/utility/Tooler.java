/*
 * Shared contract for pixel buffers that take raw bytes or single pixels and yield a
 * BufferedImage.
 */
package com.fenrevia.image.utility;

import java.awt.image.BufferedImage;

public interface Tooler {   
    int get(final int x, final int y);
    void set(final int x, final int y, final int value);
    BufferedImage getBufferedImage();
    void setData(final byte[] data);
    void setStrips(final int p, final byte[] x);
}
