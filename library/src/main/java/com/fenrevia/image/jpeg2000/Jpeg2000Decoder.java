package com.fenrevia.image.jpeg2000;

import com.fenrevia.image.utility.ServedDecoder;

/**
 * Reads JPEG 2000 images, JP2 files and raw codestreams, through the jai-imageio javax.imageio JPEG 2000 reader
 */
public class Jpeg2000Decoder extends ServedDecoder {

    public Jpeg2000Decoder() {
        super("jpeg2000", "com.github.jaiimageio.");
    }
}
