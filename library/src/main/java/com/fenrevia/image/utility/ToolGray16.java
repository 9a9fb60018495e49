/*
 * Gives direct access to a 16-bit gray image's backing shorts, one per pixel, and fills them from
 * big-endian byte pairs.
 */
package com.fenrevia.image.utility;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;

public class ToolGray16 implements Tooler {

    private final int w;
    private final short[] pixels;
    private final BufferedImage img;
    
    public ToolGray16(final int w, final int h){
        img = new BufferedImage(w, h, BufferedImage.TYPE_USHORT_GRAY);
        this.w = w;
        pixels = ((DataBufferUShort) img.getRaster().getDataBuffer()).getData();
    }

    @Override
    public int get(int x, int y) {
        // Masked so values read as 0..65535.
        return pixels[(y * w) + x] & 0xffff;
    }

    @Override
    public void set(int x, int y, int v) {
        // Keeps only the low 16 bits of v.
        pixels[(y * w) + x] = (short) v;
    }

    @Override
    public BufferedImage getBufferedImage() {
        return img;
    }

    @Override
    public void setData(byte[] data) {
        
        int count = 0, n = data.length >> 1;
        int ptr = 0;
        while(count<n){
            // The first byte is the high byte, e.g. 0x12, 0x34 gives 0x1234. An odd trailing byte
            // is ignored.
            short g = (short) (((data[ptr++] & 0xff) << 8) | (data[ptr++] & 0xff));
            pixels[count++] = g;
        }
    }
    
    @Override
    public void setStrips(final int p, final byte[] x) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
