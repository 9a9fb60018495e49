/*
 * Holds a palette image whose pixels are read and written as palette indices directly in the
 * raster's backing bytes. The constructor picks one byte per pixel for palettes over 4 bits and
 * packed bits otherwise. get and set then address a pixel either by byte or by bit offset within
 * padded rows. getBufferedImage hands out the same image, so earlier set and setData calls already
 * show in it.
 */
package com.fenrevia.image;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;

public class ToolIndex  implements Tooler{
   
    /**
     * Backing array of the image raster itself, not a copy. A row spans paddedWidth bytes at 8
     * bits per pixel, else paddedWidth bits.
     */
    private final byte[] pixels;
    /**
     * Storage bits per pixel: inputs above 4 become 8, an input of 3 becomes 4, and others are
     * kept.
     */
    private final int bpp; //bits per pixel
    private final int paddedWidth;
    /**
     * Low bits of the constructor's bpp argument, e.g. 3 for 2 bits. Every value read or written
     * is cut to this mask.
     */
    private final int mask;
    private final static int masks[] = new int[]{0, 1, 3, 7, 15, 37, 63, 127};
    
    private final BufferedImage img;
    
    public ToolIndex(final int width, final int height, final int bpp, final byte[] r, final byte[] g, final byte[] b){
        // Above 4 bits a byte-per-pixel indexed raster is used. Otherwise a packed binary raster
        // is used, which takes 1, 2 or 4 bits per pixel from the palette size, so a 3-bit palette
        // of 8 entries is stored in 4 bits.
        if(bpp > 4){
            final IndexColorModel icm = new IndexColorModel(bpp, 1<<bpp, r, g, b);
            img = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, icm);
        }else{
            final IndexColorModel icm = new IndexColorModel(bpp, 1<<bpp, r, g, b);
            img = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY, icm);
        }
        this.bpp = bpp > 4 ? 8 : (bpp == 3 ? 4 : bpp);
        // Row start offset is width in bytes at 8 bits, else the row's bit count rounded up to a
        // multiple of 8. For example, width 10 at 1 bit gives 16.
        paddedWidth = this.bpp == 8 ? width : ((width * this.bpp + 7) >> 3) << 3;
        mask = (1 << bpp) - 1;
        
        // Writes to this array change img directly; no copy is made.
        pixels = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
    }

    @Override
    public int get(final int x, final int y) {
        if(bpp==8) {
            // One byte per pixel, masked to 0..255.
            return pixels[(y * paddedWidth) + x] & 0xff;
        } else{
            
            // Bit offset of the pixel from the array start; pixels are packed from the most
            // significant bit. Example: 2 bits, x 3, y 0 gives bit 6 of byte 0 and a shift of 0,
            // so the lowest two bits.
            final int id = y * paddedWidth + x * bpp;
            final int bitNo = id & 7;
            final int temp = pixels[id >> 3] & 0xff;
            
            // The value fits in one byte when its last bit lies within that byte.
            if(bpp+bitNo<9){
                return (temp >> 8 - bitNo - bpp) & mask;                
            }else{
                // value straddles two bytes
                final int temp2 = (temp << 8) | (pixels[(id >> 3) + 1] & 0xff);
                return (temp2 >> 16 - bitNo - bpp) & mask;
            }
            
        }
    }

    @Override
    public void set(final int x, final int y, final int v) {
        if(bpp==8){
            pixels[(y * paddedWidth) + x] = (byte) v;
        }else{
            // Only the low bits that fit the pixel are stored.
            final int val = v & mask;
            
            final int id = y * paddedWidth + x * bpp;
            
            final int byteNo = id >> 3;
            final int bitNo = id & 7;
            final int temp = pixels[byteNo] & 0xff;
            final int shift = 8 - bitNo - bpp;
            
            if(shift>=0){
                // Clears just this pixel's bits in the byte and keeps the rest. Example: 1 bit at
                // bit 0 gives shift 7 and keep-mask 0x7f.
                int mask = ~(0xffffff00 | (this.mask << shift));
                final int v2 = (val << shift) | (temp & mask);
                pixels[byteNo] = (byte) v2;
            }else{
                // value straddles two bytes
                final int temp2 = (temp << 8) | (pixels[byteNo+1] & 0xff);
                final int shift2 = 16 - bitNo - bpp;
                // Same clear-and-insert on the two bytes taken as one 16-bit value, then written
                // back with the high byte first.
                final int v2 = (val << shift2) | (temp2 & ~(0xffff0000 | (this.mask << shift2)));
                pixels[byteNo] = (byte) (v2 >> 8);
                pixels[byteNo + 1] = (byte) (v2 & 0xff);
            }            
        }
    }

    @Override
    public BufferedImage getBufferedImage() {
        return img;
    }
    
    @Override
    public void setData(final byte[] data) {
        // Raw copy into the raster, so data must already be in the padded row layout and no longer
        // than the raster array.
        System.arraycopy(data, 0, pixels, 0, data.length);
    }

    @Override
    public void setStrips(final int p, final byte[] x) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
}
