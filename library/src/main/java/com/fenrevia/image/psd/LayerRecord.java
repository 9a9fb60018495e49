/*
 * Holds one layer's record as PsdDecoder.readLayerInfo parses it: bounding rectangle, per-channel
 * data lengths, blend code, opacity, clipping, flags, and the contents of the extra data block
 * (mask, blending ranges and name bytes).
 */
package com.fenrevia.image.psd;

import java.util.HashMap;

public class LayerRecord {

    public int[] bbox;
    public int nChannel;
    /**
     * Maps each channel id to that channel's data length; a repeated id keeps only the last length
     * read.
     */
    public HashMap<Integer, Integer> channelInfo = new HashMap<>();
    public int blend;
    public int opacity;
    public int clipping;
    public int flags;
    public int filler;
    /**
     * Byte length of the block that holds layerMask, layerBlend and pascalString; the reader
     * bounds all three by it.
     */
    public int extraDataLen;
    public LayerMask layerMask;
    public int[] layerBlend;
    public String pascalString;

    public LayerRecord() { }

    @Override
    public String toString() {
        // bbox must be set before this is called, since it is indexed directly.
        return "Rect:" + bbox[0] + "," + bbox[1] + "," + bbox[2] + "," + bbox[3] +
                " nChannel:" + nChannel +
                " blend:" + blend +
                " opacity:" + opacity +
                " clipping:" + clipping +
                " flags:" + flags +
                " filler:" + filler +
                " extraDataLen:" + extraDataLen;
    }
}
