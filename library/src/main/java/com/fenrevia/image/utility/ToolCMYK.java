/*
 * Stores four-channel pixels packed into the ints of an RGB image, then converts them to RGB in
 * place through EnumeratedSpace.getRGB when getBufferedImage is called. Until that call the image
 * holds the packed channel bytes rather than colours. After it, get returns the converted values.
 */
package com.fenrevia.image.utility;

import com.fenrevia.image.jpeg2000.EnumeratedSpace;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

public class ToolCMYK implements Tooler{
   
    private final int w;//width
    private final BufferedImage img;
    private final int[] pixels;
    
    public ToolCMYK(final int w, final int h){
        img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        pixels = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
        this.w = w;
    }
    

    @Override
    public int get(int x, int y) {
        return pixels[(y * w) + x];
    }

    @Override
    public void set(int x, int y, int v) {
        pixels[(y * w) + x] = v;
    }

    @Override
    public BufferedImage getBufferedImage() {
 
        final EnumeratedSpace es = new EnumeratedSpace();
        
        for(int i = 0, h = pixels.length; i < h; ++i){
            final int v = pixels[i];
            // Unpacks from the top byte as the first argument down to the low byte as the last,
            // matching the order in which setData packs them.
            pixels[i] = es.getRGB((v >> 24) & 0xff, (v >> 16) & 0xff, (v >> 8) & 0xff, v & 0xff);
        }
        
        return img;
    }
    
    @Override
    public void setData(byte[] data){
        // Four bytes per pixel, with the first byte going to the top of the int; a trailing
        // partial group is ignored.
        int count = 0, n = data.length / 4, ptr=0;
        while(count<n){
            
            int r = (data[ptr++] & 0xff) << 24,
                g = (data[ptr++] & 0xff) << 16,
                b = (data[ptr++] & 0xff) << 8,
                a = (data[ptr++] & 0xff);

            pixels[count++] = r | g | b | a;
        }
    }
    
    @Override
    public void setStrips(final int p, final byte[] x) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    
}
