/*
 * Plain holder: a byte window (offset, length, position), run and bit/byte counters, two
 * PictureDecoders and encoder state; no methods.
 */
package com.fenrevia.image.heic.encoder;

import com.fenrevia.image.heic.cabac.PictureDecoder;

/**
 * Holds slice data
 */
final class SliceData {
    byte[] data;

    int scale = 1;
    int offset;
    int length;
    int position;

    int skipCount = 0;
    int runLength = 0;
    int lastValue = 0;

    int total;
    int bitCount = 0;
    int byteCount = 0;

    PictureDecoder primary;
    PictureDecoder secondary;

    HeicEncoder2 state;
}
