/*
 * Wraps a packed 1, 2 or 4 bit image, using the default black-and-white model at 1 bit and an
 * evenly spaced gray palette at 2 and 4 bits. get and set read and write pixel values as bit
 * fields in the raster's backing bytes, with rows padded to whole bytes. getBufferedImage returns
 * that same image.
 */
package com.fenrevia.image.utility;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;

public class ToolBinary implements Tooler{
   
    private final byte[] pixels;
    private final int bpp; //bits per pixel
    private final int paddedWidth;
    private final int mask;
    private BufferedImage img;
    
    public ToolBinary(final int width, final int height, final int bpp){
        switch(bpp){
            case 1:
                img = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
                break;
            case 2: {
                // Gray steps of 0x55 spread 4 levels over 0 to 255.
                final byte[] pal = {0, (byte)0x55, (byte)0xaa, (byte)0xff};
                final IndexColorModel icm = new IndexColorModel(2, 4, pal, pal, pal);
                img = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY, icm);
                break;
            }
            case 4: {
                final byte[] pal = {0, (byte)0x11, (byte)0x22, (byte)0x33, (byte)0x44, (byte)0x55, (byte)0x66, (byte)0x77,
                        (byte)0x88, (byte)0x99, (byte)0xaa, (byte)0xbb, (byte)0xcc, (byte)0xdd, (byte)0xee, (byte)0xff};
                final IndexColorModel icm = new IndexColorModel(4, 16, pal, pal, pal);
                img = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY, icm);
                break;
            }
            // Any other bpp leaves img null, so the raster lookup below throws
            // NullPointerException.
            default:
                break;
        }
        this.bpp = bpp;
        // Row length in bits (width * bpp) is rounded up to a multiple of 8, so each row starts on
        // a byte boundary. For example, width 10 at bpp 1 gives 16.
        this.paddedWidth = ((width * bpp + 7) >> 3) << 3;
        // Low bpp bits, e.g. 3 for 2 bits.
        this.mask = (1 << bpp) - 1;
        pixels = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
    }

    
    @Override
    public int get(final int x, final int y){
        // Bit offset of the pixel; values are packed from the most significant bit. Because bpp
        // divides 8 and rows start on byte boundaries, a value never spans two bytes. Example: bpp
        // 2, x 5, y 0 gives bit 10, so byte 1, bit 2, and a shift of 4.
        final int id = y * paddedWidth + x * bpp;
        return ((pixels[id >> 3] & 0xff) >> 8 - (id & 7) - bpp) & mask;
    }

    @Override
    public void set(final int x, final int y, final int v){
        // Values wider than bpp are cut to their low bits.
        final int val = v & mask;
        
        final int id = y * paddedWidth + x * bpp;
        final int byteNo = id >> 3;
        final int bitNo = id & 7;
        final int temp = pixels[byteNo] & 0xff;
        final int shift = 8 - bitNo - bpp;
        
        // This local mask shadows the field and keeps every bit of the byte except this pixel's.
        // Example: bpp 1 at bit 0 gives shift 7 and 0x7f.
        final int mask = ~(0xffffff00 | this.mask << shift);
        
        final int v2 = (val << shift) | (temp & mask);
        
        pixels[byteNo] = (byte)v2;
    }

    @Override
    public BufferedImage getBufferedImage(){
        return img;
    }
    
    @Override
    public void setData(byte[] data){
        // Raw copy in the padded packed layout; data must not be longer than the raster array.
        System.arraycopy(data, 0, pixels, 0, data.length);
    }
    
    @Override
    public void setStrips(final int p, final byte[] x) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    
}
