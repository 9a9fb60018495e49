package com.fenrevia.image.bmp;

import com.fenrevia.image.utility.ServedDecoder;

/**
 * Reads BMP images through the JDK's javax.imageio BMP reader
 */
public class BmpDecoder extends ServedDecoder {

    public BmpDecoder() {
        super("bmp", "com.sun.imageio.");
    }
}
