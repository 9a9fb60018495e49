/*
 * Wraps a Sound stream's decoded bytes as a big-endian AudioInputStream, using the format its
 * dictionary gives.
 */
package org.jpedal.pdf.forms.media;

import java.io.ByteArrayInputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

import org.jpedal.pdf.objects.PdfObject;

/**
 * The samples of a Sound stream (/R rate, /C channels, /B bits, /E Raw or Signed) as audio.
 */
public final class SoundDecoder {

    private SoundDecoder() {
    }

    public static AudioInputStream decode(final PdfObject sound) {
        final byte[] data = sound.getDecodedStream();
        // Missing or non-positive entries fall back to a rate of at least 1, one channel and 8
        // bits. Only /E Signed gives signed samples.
        final int rate = Math.max(1, sound.getInt(PdfObject.getKey("R")));
        final int channels = sound.getInt(PdfObject.getKey("C")) > 0 ? sound.getInt(PdfObject.getKey("C")) : 1;
        final int bits = sound.getInt(PdfObject.getKey("B")) > 0 ? sound.getInt(PdfObject.getKey("B")) : 8;
        final boolean signed = sound.getNameId(PdfObject.getKey("E")) == PdfObject.getKey("Signed");
        final AudioFormat format = new AudioFormat(rate, bits, channels, signed, true);
        // The length is in frames: 16-bit stereo has 4-byte frames, so 8000 bytes make 2000
        // frames. Math.max keeps a zero frame size from dividing by zero.
        return new AudioInputStream(new ByteArrayInputStream(data), format, data.length / Math.max(1, format.getFrameSize()));
    }
}
