package com.fenrevia.image.heic.cabac;

/**
 * Video parameter set (H.265 7.3.2.1) of a single-layer stream: the decoder reads what it needs to move past it,
 * the encoder writes it
 */
public final class VideoParams {

    private int id;
    private int maxSubLayers = 1;
    private int temporalIdNesting = 1;
    private final ContextSet profile = new ContextSet();

    void parseHeader(final BitReader reader) {
        id = reader.readBits(4);
        reader.readBits(2); // vps_base_layer_internal_flag, vps_base_layer_available_flag
        reader.readBits(6); // vps_max_layers_minus1
        maxSubLayers = reader.readBits(3) + 1;
        temporalIdNesting = reader.readBit();
        reader.readBits(16); // vps_reserved_0xffff_16bits
        profile.parse(reader, maxSubLayers);
    }

    /**
     * Defaults for a single-layer stream: profile level as ProbabilityState.reset takes it
     */
    public void setup(final int level, final int idxA, final int idxB) {
        id = 0;
        maxSubLayers = 1;
        temporalIdNesting = 1;
        profile.base.reset(level, idxA, idxB);
    }

    public void writeParams(final BitWriter writer) {
        writer.writeBits(id, 4);
        writer.writeBits(3, 2);
        writer.writeBits(0, 6);
        writer.writeBits(maxSubLayers - 1, 3);
        writer.writeBit(temporalIdNesting);
        writer.writeBits(0xffff, 16);
        profile.write(writer, maxSubLayers);
        writer.writeBit(1); // vps_sub_layer_ordering_info_present_flag
        for (int i = 0; i < maxSubLayers; i++) {
            writer.writeUnsignedExpGolomb(0); // vps_max_dec_pic_buffering_minus1
            writer.writeUnsignedExpGolomb(0); // vps_max_num_reorder_pics
            writer.writeUnsignedExpGolomb(0); // vps_max_latency_increase_plus1
        }
        writer.writeBits(0, 6); // vps_max_layer_id
        writer.writeUnsignedExpGolomb(0); // vps_num_layer_sets_minus1
        writer.writeBit(0); // vps_timing_info_present_flag
        writer.writeBit(0); // vps_extension_flag
    }
}
