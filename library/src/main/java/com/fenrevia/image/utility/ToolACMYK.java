/*
 * Buffers five bytes per pixel and builds a new ARGB image from them on each getBufferedImage
 * call. The colour comes from EnumeratedSpace.getRGB on the first four bytes, and the fifth
 * supplies the alpha byte.
 */
package com.fenrevia.image.utility;

import com.fenrevia.image.jpeg2000.EnumeratedSpace;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

public class ToolACMYK implements Tooler{

    private final byte[] raw;
    private final int w; //width
    private final int h;
    
    public ToolACMYK(final int w, final int h){
        this.w = w;
        this.h = h;
        // Five bytes per pixel: c, m, y, k, then alpha.
        this.raw = new byte[w * h * 5];
    }
    
    @Override
    public int get(int x, int y) {
        return 0;
    }

    @Override
    public void set(int x, int y, int v) {
    }

    @Override
    public BufferedImage getBufferedImage() {
        // A fresh image on each call; raw is left unchanged.
        final BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        final int[] d = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
        
        int t = 0;
        final EnumeratedSpace es = new EnumeratedSpace();
        int px;
        final int limit = w * h;
        for(int i = 0; i < limit; ++i) {
            final int c = raw[t++] & 0xff;
            final int m = raw[t++] & 0xff;
            final int y = raw[t++] & 0xff;
            final int k = raw[t++] & 0xff;
            // Alpha is moved to the top byte and ORed onto the converted colour.
            final int a = (raw[t++] & 0xff) << 24;
            
            px = es.getRGB(c, m, y, k) |a;
            
            d[i] = px;
        }
        
        return img;
    }

    @Override
    public void setData(byte[] data) {
        // Raw copy; data must not exceed w * h * 5 bytes.
        System.arraycopy(data, 0, raw, 0, data.length);
    }
    
    @Override
    public void setStrips(final int p, final byte[] x) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    
}
