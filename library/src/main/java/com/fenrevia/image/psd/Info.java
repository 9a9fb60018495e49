/*
 * Collects what PsdDecoder reads from the header, color mode data and image resources sections,
 * which its later steps use for dimensions, channel count, bit depth, color mode and palette.
 */
package com.fenrevia.image.psd;

import java.util.ArrayList;
import java.util.List;

public class Info {

    public int nComp;
    public int height;
    public int width;
    public int bps;
    public int colorMode;
    /**
     * For indexed images, readIndex splits this into three equal parts, which it uses as the red,
     * green and blue palettes in that order.
     */
    public byte[] colorData;

    public List<ImageResource> imageResources = new ArrayList<>();
    public List<LayerRecord> layerRecords = new ArrayList<>();

    public Info() { }

    @Override
    public String toString() {
        return "nComp:" + nComp +
                " width:" + width +
                " height:" + height +
                " bps:" + bps +
                " ColorMode:" + colorMode;
    }
}
