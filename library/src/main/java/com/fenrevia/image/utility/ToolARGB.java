/*
 * Keeps pixels as packed ARGB ints inside the backing array of an ARGB image, so get, set and
 * setData act on the returned image directly.
 */
package com.fenrevia.image.utility;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

public class ToolARGB implements Tooler{
   
    private final int w;//width
    private final BufferedImage img;
    /**
     * The raster's own array, shared with img.
     */
    private final int[] pixels;
    
    public ToolARGB(final int w, final int h){
        img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        pixels = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
        this.w = w;
    }

    @Override
    public int get(final int x, final int y){
        return pixels[y * w + x];
    }

    @Override
    public void set(final int x, final int y, final int v){
        pixels[(y * w) + x] = v;
    }

    @Override
    public BufferedImage getBufferedImage(){
        return img;
    }

    @Override
    public void setData(final byte[] data){
        // Four bytes per pixel in R, G, B, A order; a trailing partial group is ignored. Example:
        // 10, 20, 30, 255 gives 0xFF0A141E.
        int count = 0, n = data.length / 4;
        int ptr = 0;
        while (count < n) {
            final int r = (data[ptr++] & 0xff) << 16;
            final int g = (data[ptr++] & 0xff) << 8;
            final int b = data[ptr++] & 0xff;
            final int a = (data[ptr++] & 0xff) << 24;
            
            final int rgb = r | g | b | a;
            pixels[count++] = rgb;
        }
    }
    
    @Override
    public void setStrips(final int p, final byte[] x) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
}
