/*
 * Reads and writes a two-byte header packing a type, index and flags; read then copies the
 * remaining bytes as payload, while write emits only the 16 header bits.
 */
package com.fenrevia.image.heic.cabac;

import com.fenrevia.image.pixelio.RandomInput;
import java.io.IOException;

public final class ParameterBlock {

    public int type;
    public int index;
    public int flags;
    byte[] payload;

    static ParameterBlock read(RandomInput stream, int length) throws IOException {
        if (length < 2) {
            throw new IOException("Invalid parameter block length: " + length);
        }
        // Big-endian; for example, bytes 0x40 0x09 give type 32, index 1 and flags 0.
        int header = (stream.readUnsignedByte() << 8) | (stream.readUnsignedByte() & 255);
        ParameterBlock block = new ParameterBlock();
        block.type = header >> 9;
        block.index = (header >> 3) & 63;
        // The low three bits hold flags plus one, so a stored 0 decodes to -1.
        block.flags = (header & 7) - 1;
        block.payload = new byte[length - 2];
        stream.readFully(block.payload);
        return block;
    }

    public static void write(BitWriter w, int type, int index, int flags) {
        w.writeBit(0);
        w.writeBits(type, 6);
        w.writeBits(index, 6);
        w.writeBits(flags + 1, 3);
    }

    /**
     * True for types 16 through 23 inclusive.
     */
    final boolean isIrap() {
        return type >= 16 && type <= 23;
    }
}
