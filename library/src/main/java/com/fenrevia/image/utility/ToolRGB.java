/*
 * Keeps pixels as packed 0xRRGGBB ints in the backing array of an RGB image, so get, set and
 * setData act on the returned image directly.
 */
package com.fenrevia.image.utility;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

public class ToolRGB implements Tooler{
   
    private final int w;//width
    private final BufferedImage img;
    private final int[] pixels;
    
    public ToolRGB(final int w, final int h){
        img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        pixels = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
        this.w = w;
    }

    @Override
    public int get(final int x, final int y){
        return pixels[y * w + x];
    }

    @Override
    public void set(final int x, final int y, final int v){
        // v is stored as given; this image type ignores the top byte.
        pixels[(y * w) + x] = v;
    }

    @Override
    public BufferedImage getBufferedImage(){
        return img;
    }

    @Override
    public void setData(final byte[] data){
        // Three bytes per pixel in R, G, B order; a trailing partial group is ignored. Example: 1,
        // 2, 3 gives 0x010203.
        int count = 0, n = data.length / 3;
        int ptr = 0;
        while (count < n) {
            final int r = (data[ptr++] & 0xff) << 16;
            final int g = (data[ptr++] & 0xff) << 8;
            final int b = data[ptr++] & 0xff;

            pixels[count++] = r | g | b;
        }
    }
    
    @Override
    public void setStrips(final int p, final byte[] x) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
}
