/*
 * Maps a rectangle of a CoefBuffer onto picture coordinates and copies its rows to or from a
 * PictureDecoder plane. The constructor sets base so that sampleAt(y, x) at the view's origin
 * (offsetX, offsetY) reads buffer.coefs[buffer.offset], with rows buffer.stride apart. readBlock
 * copies the buffer's width-by-height area into the component plane at (offsetX, offsetY).
 * writeBlock copies the same plane area back into the buffer. Both step through the plane by its
 * output width, not by the buffer stride.
 */
package com.fenrevia.image.heic.encoder;

import com.fenrevia.image.heic.cabac.PictureDecoder;

final class BlockView {

    private CoefBuffer buffer;
    private int stride,offsetX,offsetY,width,height,base;

    /**
     * The view is placed so that sampleAt takes picture coordinates (row, column); the buffer is not changed.
     */
    BlockView(final CoefBuffer buffer, final int x, final int y) {
        this.buffer=buffer;
        this.stride=buffer.stride;
        this.offsetX = x;
        this.offsetY = y;
        this.width=buffer.width;
        this.height=buffer.height;

        // Example: offset 100, stride 16, x 8, y 2 gives base 100 - 40 = 60, and sampleAt(2, 8)
        // reads coefs[60 + 8 + 32], which is coefs[100].
        base = buffer.offset - (offsetX + offsetY * stride);
    }

    private BlockView() {
        buffer=null;
        height=width=offsetX=offsetY=stride =0;
    }
    
    final int sampleAt(final int y, final int x) {
        return buffer.coefs[base + x + y * stride];
    }

    /**
     * Copy samples back TODO make nicer
     */
    final void readBlock(final PictureDecoder pic,final int comp) {

        final int[] plane=pic.getPlane(comp);
        final int stride=pic.getOutWidth(comp);
        // The plane position starts at the view origin and advances by the plane's output width
        // per row, independent of the buffer stride.
        int dstPos=this.offsetX+this.offsetY*stride;
        for(int h=0;h<this.height;h++) {

            // This source index reduces to buffer.offset + h * stride, so buffer row h lands on
            // plane row offsetY + h.
            System.arraycopy(this.buffer.coefs,
                    base+(this.offsetX+(h+this.offsetY)*this.stride),
                    plane,dstPos,this.width);

            dstPos+=stride;
        }
    }

    final void writeBlock(final PictureDecoder pic,final int comp) {

        final int[] plane=pic.getPlane(comp);
        final int stride=pic.getOutWidth(comp);
        int srcPos=this.offsetX+this.offsetY*stride;
        for(int h=0;h<this.height;h++) {

            System.arraycopy(plane,srcPos,
                    this.buffer.coefs,
                    base+(this.offsetX+(h+this.offsetY)*this.stride),this.width);

            srcPos+=stride;
        }
    }
}
