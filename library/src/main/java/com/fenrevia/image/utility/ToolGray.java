/*
 * Gives direct access to an 8-bit gray image's backing bytes, one byte per pixel in row order.
 */
package com.fenrevia.image.utility;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

public class ToolGray implements Tooler{

    private final int w;//width
    private final int h;//height
    private final byte[] pixels;
    private final BufferedImage img;
    
    public ToolGray(final int w, final int h){
        img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        this.h = h;
        this.w = w;
        pixels = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
    }

    @Override
    public int get(int x, int y) {
        // Masked to 0..255.
        return pixels[(y * w) + x] & 0xff;
    }

    @Override
    public void set(int x, int y, int v) {
        // Keeps only the low 8 bits of v.
        pixels[(y * w) + x] = (byte) v;
    }

    @Override
    public BufferedImage getBufferedImage() {
        return img;
    }

    @Override
    public void setData(byte[] data) {
        
        // Copies at most w * h bytes; shorter data leaves later pixels as they were.
        final int min = Math.min(h * w, data.length);
        System.arraycopy(data, 0, pixels, 0, min);
    }

    
    @Override
    public void setStrips(final int p, final byte[] x) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    
}
