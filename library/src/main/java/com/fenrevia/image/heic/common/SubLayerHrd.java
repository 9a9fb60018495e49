/*
 * Reads the per-CPB bit rate, buffer size and CBR flag values for one HRD sub-layer from an
 * Exp-Golomb-coded bitstream.
 */
package com.fenrevia.image.heic.common;

import com.fenrevia.image.heic.cabac.BitReader;

class SubLayerHrd {

    private final int[] bit_rate_value_minus1;
    private final int[] cpb_size_value_minus1;
    private final byte[] cbr_flag;

    private final int[] cpb_size_du_value_minus1;
    private final int[] bit_rate_du_value_minus1;

    /**
     * Constructor.
     *
     * @param reader data reader
     * @param subLayerId sub-layer index
     * @param cpbCnt CPB count
     * @param sub_pic_hrd_params_present_flag whether sub-picture HRD parameters are present
     */
    public SubLayerHrd(final BitReader reader, int subLayerId, int cpbCnt, byte sub_pic_hrd_params_present_flag) {
        // Each array holds one entry per CPB, so a cpbCnt of zero gives empty arrays and reads
        // nothing.
        bit_rate_value_minus1 = new int[cpbCnt];
        cpb_size_value_minus1 = new int[cpbCnt];

        cpb_size_du_value_minus1 = new int[cpbCnt];
        bit_rate_du_value_minus1 = new int[cpbCnt];
        cbr_flag = new byte[cpbCnt];

        for (int i = 0; i < cpbCnt; i++) {
            bit_rate_value_minus1[i] = reader.readUnsignedExpGolomb();
            cpb_size_value_minus1[i] = reader.readUnsignedExpGolomb();

            // When sub-picture parameters are absent, the DU arrays keep their zero defaults and
            // no bits are consumed for them.
            if (sub_pic_hrd_params_present_flag != 0) {
                cpb_size_du_value_minus1[i] = reader.readUnsignedExpGolomb();
                bit_rate_du_value_minus1[i] = reader.readUnsignedExpGolomb();
            }
            // The flag is read last for each CPB to match the order of the syntax elements.
            cbr_flag[i] = reader.readBit();
        }
    }
}
