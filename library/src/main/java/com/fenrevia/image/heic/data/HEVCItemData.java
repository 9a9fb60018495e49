/*
 * Walks item data of a known size, reading each big-endian length prefix, copying that many bytes
 * and wrapping them in a Nal. The reader must be positioned at the start of the item, and it
 * advances by exactly item_size bytes when no error occurs.
 */
package com.fenrevia.image.heic.data;

import com.fenrevia.image.heic.common.Bitstream;
import com.fenrevia.image.utility.DataReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits HEVC item data into its length-prefixed NAL units.
 */
class HEVCItemData {

    final List<Nal> nalList = new ArrayList<>();

    public HEVCItemData(DataReader reader, HeicBox.HVCC hvcc, int item_size) throws IOException {
        int i = 0;
        while (i < item_size) {
            // The prefix width comes from the hvcC box, so lengthSizeMinusOne = 3 gives 4-byte
            // lengths.
            final int toRead = hvcc.lengthSizeMinusOne + 1;
            int nal_unit_length = 0;
            for (int j = 0; j < toRead; j++) {
                nal_unit_length = (nal_unit_length << 8) | reader.getU8();
            }
            // A 4-byte prefix of 0x80000000 or more overflows to a negative int, so both that case
            // and a length running past the item end are rejected.
            if (nal_unit_length < 0 || nal_unit_length > item_size - i - toRead) {
                throw new IOException("Invalid NAL unit length: " + nal_unit_length);
            }
            final byte[] nalUnit = new byte[nal_unit_length];
            reader.read(nalUnit);
            i += toRead + nal_unit_length;

            Bitstream br = new Bitstream(nalUnit);
            final Nal nal = new Nal(br, nal_unit_length);
            nalList.add(nal);
        }
    }
}
