package com.fenrevia.image.heic.cabac;

import com.fenrevia.image.heic.encoder.CabacEncoder;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

class TileInfoTest {

    /**
     * A picture parameter set with the range extension (transform skip up to 8x8, cross-component prediction, a chroma
     * QP offset list of two entries, SAO offset scales 1 and 2), after deblocking offsets 1 and -1 and init QP 22, for
     * a 64x48 picture
     */
    @Test
    void writesThePictureParameterSetItReads() {
        final byte[] data = {(byte) 0xc1, (byte) 0xe2, (byte) 0x5a, (byte) 0xc0, (byte) 0xc4, (byte) 0xcb, (byte) 0x00,
                (byte) 0xb4, (byte) 0x8a, (byte) 0x64, (byte) 0xd3, (byte) 0x80};
        final SequenceParams sps = new SequenceParams();
        sps.setDefaults();
        sps.picWidth = 64;
        sps.picHeight = 48;
        sps.deriveValues();
        final TileInfo pps = new TileInfo();
        pps.parseHeader(new BitReader(data), new PictureDecoder(), sps);
        final CabacEncoder writer = new CabacEncoder();
        pps.writeHeader(writer);
        writer.alignOutput();
        writer.flush();
        assertArrayEquals(data, writer.getBytes());
    }
}
