package com.fenrevia.image.jpeglossless;

import com.fenrevia.image.jpeg.JpegDecoder;

/**
 * Reads lossless JPEG images (as DICOM holds them): the TwelveMonkeys JPEG reader behind {@link JpegDecoder} reads them
 */
public class JpegLosslessDecoder extends JpegDecoder {
}
