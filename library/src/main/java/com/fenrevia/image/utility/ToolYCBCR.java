/*
 * Collects pixels packed as Y, Cb, Cr in the low three bytes of an RGB image's ints, then converts
 * them to RGB in place when getBufferedImage is called. Until then the image shows the raw channel
 * values. Afterwards get returns RGB.
 */
package com.fenrevia.image.utility;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

public class ToolYCBCR implements Tooler{
   
    private final int w;//width
    private final BufferedImage img;
    private final int[] pixels;
    
    public ToolYCBCR(final int w, final int h){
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
        pixels[(y * w) + x] = v;
    }

    @Override
    public BufferedImage getBufferedImage(){
        //convert to RGB
        for(int i = 0, lim = pixels.length; i < lim; ++i){
            
            final int v = pixels[i];
            int Y = (v >> 16) & 0xff,
                cb = (v >> 8) & 0xff,
                cr = v & 0xff,
                temp = (Y << 8) + 128;
            // Chroma is centred on 128, so 128 means no colour offset.
            cb -= 128;
            cr -= 128;
            
            // Fixed-point factors over 256: 359 ≈ 1.402, 88 ≈ 0.344, 183 ≈ 0.715, 454 ≈ 1.773.
            // Example: Y 100, Cb 128, Cr 200 gives r 201, g 49, b 100.
            int r = (temp + 359 * cr) >> 8;
            int g = (temp - 88 * cb - 183 * cr) >> 8;
            int b = (temp + 454 * cb) >> 8;
            
            // Each channel is clamped to 0..255 before packing.
            if (r < 0) {
                r = 0;
            } else if (r > 255) {
                r = 255;
            }
            
            if (g < 0) {
                g = 0;
            } else if (g > 255) {
                g = 255;
            }
            
            if (b < 0) {
                b = 0;
            } else if (b > 255) {
                b = 255;
            }

            pixels[i] = (r << 16) | (g << 8) | b;
        }
        
        return img;
    }

    @Override
    public void setData(final byte[] data){
        // Three bytes per pixel, Y then Cb then Cr, packed from high to low; a trailing partial
        // group is ignored.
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
