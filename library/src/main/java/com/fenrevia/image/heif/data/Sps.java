/*
 * Parses an HEVC sequence parameter set in one constructor pass, reading each syntax element in
 * bitstream order from the BitReader. As it reads, it writes derived values into the shared D
 * object: chroma array type, bit depths, QP offsets, block and picture sizes in CTBs and minimum
 * coding blocks, subsampling factors and coefficient ranges. Later parsing reads both those D
 * values and this object's package-visible fields. Optional elements are read only when their
 * controlling flag is set, so skipped fields keep Java's zero or null defaults. The range and
 * screen-content extensions are parsed by two private helpers after the extension flags.
 */
package com.fenrevia.image.heif.data;

import com.fenrevia.image.utility.BitReader;

class Sps {

    private final int sps_video_parameter_set_id;//u(4);
    final int sps_max_sub_layers_minus1;//u(3);
    private final byte sps_temporal_id_nesting_flag;//u(1);
    private final ProfileTierLevel profileTilerLevel;
    private final int sps_seq_parameter_set_id;//ue(v);
    private final int chroma_format_idc;//ue(v);
    /**
     * Read only when chroma_format_idc is 3, so it stays 0 for every other format; slice header
     * parsing reads it to decide whether to read colour_plane_id.
     */
    byte separate_colour_plane_flag;
    //if( chroma_format_idc  = =  3 )
    final int pic_width_in_luma_samples;//ue(v);
    final int pic_height_in_luma_samples;//ue(v);
    private final byte conformance_window_flag;//u (1);
    private int conf_win_left_offset;//ue(v);
    private int conf_win_right_offset;//ue(v);
    private int conf_win_top_offset;//ue(v);
    private int conf_win_bottom_offset;//ue(v);
    private final int bit_depth_luma_minus8;//ue(v);
    private final int bit_depth_chroma_minus8;//ue(v);
    final int log2_max_pic_order_cnt_lsb_minus4;//ue(v);
    private final byte sps_sub_layer_ordering_info_present_flag;//u(1);
    /**
     * These three arrays are sized by len below, but only indexes start..sps_max_sub_layers_minus1
     * are filled, and the rest stay 0.
     */
    private final int[] sps_max_dec_pic_buffering_minus1;//[ i ];//ue(v);
    private final int[] sps_max_num_reorder_pics;//[ i ];//ue(v);
    private final int[] sps_max_latency_increase_plus1;//[ i ];//ue(v);
    private final int log2_min_luma_coding_block_size_minus3;//ue(v);
    private final int log2_diff_max_min_luma_coding_block_size;//ue(v);
    private final int log2_min_luma_transform_block_size_minus2;//ue(v);
    private final int log2_diff_max_min_luma_transform_block_size;//ue(v);
    private final int max_transform_hierarchy_depth_inter;//ue(v);
    private final int max_transform_hierarchy_depth_intra;//ue(v);
    private final byte scaling_list_enabled_flag;//u(1);
    private byte sps_scaling_list_data_present_flag;//u(1);
    private ScalingListData scalingListData;
    private final byte amp_enabled_flag;//u(1);
    final byte sample_adaptive_offset_enabled_flag;//u(1);
    private final byte pcm_enabled_flag;//u(1);
    //if( pcm_enabled_flag ) {
    private int pcm_sample_bit_depth_luma_minus1;//u(4);
    private int pcm_sample_bit_depth_chroma_minus1;//u(4);
    private int log2_min_pcm_luma_coding_block_size_minus3;//ue(v);
    private int log2_diff_max_min_pcm_luma_coding_block_size;//ue(v);
    private byte pcm_loop_filter_disabled_flag;//u(1);
    final int num_short_term_ref_pic_sets;//ue(v);
    final byte long_term_ref_pics_present_flag;//u(1);
    //if( long_term_ref_pics_present_flag ) {
    int num_long_term_ref_pics_sps;//ue(v);
    private int[] lt_ref_pic_poc_lsb_sps; //[ i ];//u(v);
    private byte[] used_by_curr_pic_lt_sps_flag;//[ i ];//u(1);
    //}
    final byte sps_temporal_mvp_enabled_flag;//u(1);
    private final byte strong_intra_smoothing_enabled_flag;//u(1);
    private final byte vui_parameters_present_flag;//u(1);
    private final byte sps_extension_present_flag;//u(1);
    private byte sps_range_extension_flag;//u(1);
    private byte sps_multilayer_extension_flag;//u(1);
    private byte sps_3d_extension_flag;//u(1);
    private byte sps_scc_extension_flag;//u(1);
    private int sps_extension_4bits;//u(4);
    private byte sps_extension_data_flag;//u(1);

    private final RbspTrailingBits rbspTrailingBits;
    private Vui vui;
    private final StRefPic[] stRefPicSet;
    private byte transform_skip_rotation_enabled_flag;
    private byte transform_skip_context_enabled_flag;
    private byte implicit_rdpcm_enabled_flag;
    private byte explicit_rdpcm_enabled_flag;
    private byte extended_precision_processing_flag;
    private byte intra_smoothing_disabled_flag;
    private byte high_precision_offsets_enabled_flag;
    private byte persistent_rice_adaptation_enabled_flag;
    private byte cabac_bypass_alignment_enabled_flag;
    private byte sps_curr_pic_ref_enabled_flag;
    private byte palette_mode_enabled_flag;
    private int palette_max_size;
    private int delta_palette_max_predictor_size;
    private byte sps_palette_predictor_initializer_present_flag;
    private int sps_num_palette_predictor_initializer_minus1;
    private int[][] sps_palette_predictor_initializers;
    int motion_vector_resolution_control_idc;
    private byte ntra_boundary_filtering_disabled_flag;

    /**
     * Every read must follow the exact bitstream order, because each element's bit position
     * depends on all earlier reads. Out-of-range counts throw IllegalArgumentException through
     * checkRange.
     */
    public Sps(BitReader b, D d) {

        sps_video_parameter_set_id = b.readBits(4);
        sps_max_sub_layers_minus1 = b.readBits(3);
        sps_temporal_id_nesting_flag = b.readBit();

        // ProfileTierLevel consumes its own bits here, so the reader must be positioned right
        // after the temporal nesting flag.
        profileTilerLevel = new ProfileTierLevel(b, 1, sps_max_sub_layers_minus1);
        sps_seq_parameter_set_id = b.ue();
        chroma_format_idc = b.ue();
        if (chroma_format_idc == 3) {
            separate_colour_plane_flag = b.readBit();
        }
        // Example: chroma_format_idc 3 with separate planes gives chromaArrayType 0, while 4:2:0
        // (idc 1) gives 1.
        d.chromaArrayType = separate_colour_plane_flag == 0 ? chroma_format_idc : 0;
        pic_width_in_luma_samples = b.ue();
        pic_height_in_luma_samples = b.ue();

        conformance_window_flag = b.readBit();
        if (conformance_window_flag != 0) {
            conf_win_left_offset = b.ue();
            conf_win_right_offset = b.ue();
            conf_win_top_offset = b.ue();
            conf_win_bottom_offset = b.ue();
        }
        bit_depth_luma_minus8 = b.ue();
        // Example: bit_depth_luma_minus8 of 2 gives bitDepthY 10 and qpBdOffsetY 12.
        d.bitDepthY = 8 + bit_depth_luma_minus8;
        d.qpBdOffsetY = 6 * bit_depth_luma_minus8;
        bit_depth_chroma_minus8 = b.ue();
        d.bitDepthC = 8 + bit_depth_chroma_minus8;
        d.qpBdOffsetC = 6 * bit_depth_chroma_minus8;

        log2_max_pic_order_cnt_lsb_minus4 = b.ue();
        // Example: log2_max_pic_order_cnt_lsb_minus4 of 4 gives 2^8 = 256; the double from
        // Math.pow is cast back to int.
        d.maxPicOrderCntLsb = (int) (Math.pow(2, log2_max_pic_order_cnt_lsb_minus4 + 4));
        sps_sub_layer_ordering_info_present_flag = b.readBit();
        // With the flag clear, only the highest sub-layer's entry is read. Example:
        // sps_max_sub_layers_minus1 = 2 gives start 2 and len 5, and only index 2 is filled. With
        // the flag set, start is 0 and indexes 0..2 are filled.
        int start = sps_sub_layer_ordering_info_present_flag != 0 ? 0 : sps_max_sub_layers_minus1;
        int len = sps_max_sub_layers_minus1 + start + 1;

        sps_max_dec_pic_buffering_minus1 = new int[len];
        sps_max_num_reorder_pics = new int[len];
        sps_max_latency_increase_plus1 = new int[len];

        for (int i = start; i <= sps_max_sub_layers_minus1; i++) {
            sps_max_dec_pic_buffering_minus1[i] = b.ue();
            sps_max_num_reorder_pics[i] = b.ue();
            sps_max_latency_increase_plus1[i] = b.ue();
        }
        log2_min_luma_coding_block_size_minus3 = b.ue();
        log2_diff_max_min_luma_coding_block_size = b.ue();
        log2_min_luma_transform_block_size_minus2 = b.ue();
        log2_diff_max_min_luma_transform_block_size = b.ue();
        // Example: minus3 = 0 and diff = 3 give 8-sample minimum coding blocks and 64-sample CTBs.
        d.minCbLog2SizeY = log2_min_luma_coding_block_size_minus3 + 3;
        d.ctbLog2SizeY = d.minCbLog2SizeY + log2_diff_max_min_luma_coding_block_size;
        d.minCbSizeY = 1 << d.minCbLog2SizeY;
        d.ctbSizeY = 1 << d.ctbLog2SizeY;
        // For 1920x1080 with these sizes: 240x135 minimum blocks by truncating division, and 30x17
        // CTBs, because ceil rounds the partial bottom row (16.875) up.
        d.picWidthInMinCbsY = pic_width_in_luma_samples / d.minCbSizeY;
        d.picWidthInCtbsY = (int) Math.ceil(pic_width_in_luma_samples * 1.0 / d.ctbSizeY);
        d.picHeightInMinCbsY = pic_height_in_luma_samples / d.minCbSizeY;
        d.picHeightInCtbsY = (int) Math.ceil(pic_height_in_luma_samples * 1.0 / d.ctbSizeY);
        d.picSizeInMinCbsY = d.picWidthInMinCbsY * d.picHeightInMinCbsY;
        d.picSizeInCtbsY = d.picWidthInCtbsY * d.picHeightInCtbsY;
        d.picSizeInSamplesY = pic_width_in_luma_samples * pic_height_in_luma_samples;
        // 4:2:0 (idc 1) gives 2x2, 4:2:2 (idc 2) gives 2x1, and monochrome or 4:4:4 gives 1x1; so
        // 1920x1080 at 4:2:0 has 960x540 chroma samples.
        d.subWidthC = getSubWidthC(chroma_format_idc);
        d.subHeightC = getSubHeightC(chroma_format_idc);
        d.picWidthInSamplesC = pic_width_in_luma_samples / d.subWidthC;
        d.picHeightInSamplesC = pic_height_in_luma_samples / d.subHeightC;
        // No chroma CTB exists for monochrome or separately coded planes. Otherwise, a 64-sample
        // CTB at 4:2:0 gives a 32x32 chroma CTB.
        if (chroma_format_idc == 0 || separate_colour_plane_flag == 1) {
            d.ctbWidthC = 0;
            d.ctbHeightC = 0;
        } else {
            d.ctbWidthC = d.ctbSizeY / d.subWidthC;
            d.ctbHeightC = d.ctbSizeY / d.subHeightC;
        }
        // Example: minus2 = 0 and diff = 3 allow luma transform blocks from 4 (log2 2) to 32 (log2
        // 5).
        d.minTbLog2SizeY = log2_min_luma_transform_block_size_minus2 + 2;
        d.maxTbLog2SizeY = d.minTbLog2SizeY + log2_diff_max_min_luma_transform_block_size;

        max_transform_hierarchy_depth_inter = b.ue();
        max_transform_hierarchy_depth_intra = b.ue();
        scaling_list_enabled_flag = b.readBit();
        if (scaling_list_enabled_flag != 0) {
            sps_scaling_list_data_present_flag = b.readBit();
            if (sps_scaling_list_data_present_flag != 0) {
                scalingListData = new ScalingListData(b);
            }
        }

        amp_enabled_flag = b.readBit();
        sample_adaptive_offset_enabled_flag = b.readBit();
        pcm_enabled_flag = b.readBit();
        if (pcm_enabled_flag != 0) {
            pcm_sample_bit_depth_luma_minus1 = b.readBits(4);
            pcm_sample_bit_depth_chroma_minus1 = b.readBits(4);
            log2_min_pcm_luma_coding_block_size_minus3 = b.ue();
            log2_diff_max_min_pcm_luma_coding_block_size = b.ue();
            pcm_loop_filter_disabled_flag = b.readBit();
        }
        // These are computed even when PCM is off; the fields then default to 0, so both depths
        // come out as 1.
        d.pcmBitDepthY = pcm_sample_bit_depth_luma_minus1 + 1;
        d.pcmBitDepthC = pcm_sample_bit_depth_chroma_minus1 + 1;
        // At most 64 sets are accepted. Each set is parsed in order with its index, the total
        // count and D, because each consumes the bits that follow the previous one.
        num_short_term_ref_pic_sets = checkRange(b.ue(), 64, "num_short_term_ref_pic_sets");
        stRefPicSet = new StRefPic[num_short_term_ref_pic_sets];
        for (int i = 0; i < num_short_term_ref_pic_sets; i++) {
            stRefPicSet[i] = new StRefPic(b, i, num_short_term_ref_pic_sets, d);
        }
        long_term_ref_pics_present_flag = b.readBit();
        if (long_term_ref_pics_present_flag != 0) {
            // Capped at 32 entries; this count is later used by slice headers to size long-term
            // indices.
            num_long_term_ref_pics_sps = checkRange(b.ue(), 32, "num_long_term_ref_pics_sps");
            lt_ref_pic_poc_lsb_sps = new int[num_long_term_ref_pics_sps];
            used_by_curr_pic_lt_sps_flag = new byte[num_long_term_ref_pics_sps];
            for (int i = 0; i < num_long_term_ref_pics_sps; i++) {
                // Each LSB is as wide as the POC LSB field, for example 8 bits when
                // log2_max_pic_order_cnt_lsb_minus4 is 4.
                lt_ref_pic_poc_lsb_sps[i] = b.readBits(log2_max_pic_order_cnt_lsb_minus4 + 4);
                used_by_curr_pic_lt_sps_flag[i] = b.readBit();
            }
        }
        sps_temporal_mvp_enabled_flag = b.readBit();
        strong_intra_smoothing_enabled_flag = b.readBit();
        vui_parameters_present_flag = b.readBit();
        if (vui_parameters_present_flag != 0) {
            // Vui receives this partly built object, so only fields assigned above this line hold
            // their final values while it runs.
            vui = new Vui(b, this);
        }
        sps_extension_present_flag = b.readBit();
        if (sps_extension_present_flag != 0) {
            sps_range_extension_flag = b.readBit();
            sps_multilayer_extension_flag = b.readBit();
            sps_3d_extension_flag = b.readBit();
            sps_scc_extension_flag = b.readBit();
            sps_extension_4bits = b.readBits(4);
        }
        // This flag stays 0 when no extension is present, so the coefficient and
        // weighted-prediction ranges in D are set only when a range extension is signalled.
        if (sps_range_extension_flag != 0) {
            updateSpsRange(b, d);
        }

        if (sps_multilayer_extension_flag != 0) {
            //TODO - implement this
        }
        if (sps_3d_extension_flag != 0) {
            //TODO - implement this
        }
        if (sps_scc_extension_flag != 0) {
            updateSpsScc(b);
        }
        if (sps_extension_4bits != 0) {
            // Consumes the remaining extension bits while more RBSP data is reported, keeping only
            // the last flag read.
            while (BitReader.moreRbspData()) {
                sps_extension_data_flag = b.readBit();
            }
        }
        // Trailing bits are read last, after all payload bits.
        rbspTrailingBits = new RbspTrailingBits(b);
    }

    /**
     * Reads the range extension fields and derives coefficient and weighted-prediction limits into
     * D. It relies on bitDepthY and bitDepthC having already been stored by the constructor.
     * Coefficient example: without extended precision, the limits are -32768..32767. With it and a
     * 12-bit luma depth, max(15, 18) = 18 gives -262144..262143.
     */
    private void updateSpsRange(BitReader b, D d) {
        transform_skip_rotation_enabled_flag = b.readBit();
        transform_skip_context_enabled_flag = b.readBit();
        implicit_rdpcm_enabled_flag = b.readBit();
        explicit_rdpcm_enabled_flag = b.readBit();
        extended_precision_processing_flag = b.readBit();
        d.coeffMinY = -(1 << (extended_precision_processing_flag != 0 ? Math.max(15, d.bitDepthY + 6) : 15));
        d.coeffMinC = -(1 << (extended_precision_processing_flag != 0 ? Math.max(15, d.bitDepthC + 6) : 15));
        d.coeffMaxY = (1 << (extended_precision_processing_flag != 0 ? Math.max(15, d.bitDepthY + 6) : 15)) - 1;
        d.coeffMaxC = (1 << (extended_precision_processing_flag != 0 ? Math.max(15, d.bitDepthC + 6) : 15)) - 1;
        intra_smoothing_disabled_flag = b.readBit();
        high_precision_offsets_enabled_flag = b.readBit();

        // Example with 10-bit luma: high precision off gives shift 2 and half range 128 (1<<7).
        // High precision on gives shift 0 and half range 512 (1<<9).
        d.wpOffsetBdShiftY = high_precision_offsets_enabled_flag != 0 ? 0 : d.bitDepthY - 8;
        d.wpOffsetBdShiftC = high_precision_offsets_enabled_flag != 0 ? 0 : d.bitDepthC - 8;
        d.wpOffsetHalfRangeY = 1 << (high_precision_offsets_enabled_flag != 0 ? (d.bitDepthY - 1) : 7);
        d.wpOffsetHalfRangeC = 1 << (high_precision_offsets_enabled_flag != 0 ? (d.bitDepthC - 1) : 7);
        persistent_rice_adaptation_enabled_flag = b.readBit();
        cabac_bypass_alignment_enabled_flag = b.readBit();
    }

    /**
     * Reads the screen-content extension; palette data is read only when palette mode is enabled.
     * The initializer count is bounded by palette_max_size + delta - 1; for example, 64 and 0
     * allow at most 64 initializers. Monochrome uses one component, and every other format uses
     * three. Each entry is as wide as its component's bit depth, e.g. 8 bits for luma and 10 bits
     * for chroma.
     */
    private void updateSpsScc(BitReader b) {
        sps_curr_pic_ref_enabled_flag = b.readBit();
        palette_mode_enabled_flag = b.readBit();
        if (palette_mode_enabled_flag != 0) {
            palette_max_size = checkRange(b.ue(), 64, "palette_max_size");
            delta_palette_max_predictor_size = checkRange(b.ue(), 128, "delta_palette_max_predictor_size");
            sps_palette_predictor_initializer_present_flag = b.readBit();
            if (sps_palette_predictor_initializer_present_flag != 0) {
                sps_num_palette_predictor_initializer_minus1 = checkRange(b.ue(),
                        palette_max_size + delta_palette_max_predictor_size - 1, "sps_num_palette_predictor_initializer_minus1");
                int numComps = (chroma_format_idc == 0) ? 1 : 3;
                sps_palette_predictor_initializers = new int[numComps][sps_num_palette_predictor_initializer_minus1 + 1];
                for (int comp = 0; comp < numComps; comp++) {
                    for (int i = 0; i <= sps_num_palette_predictor_initializer_minus1; i++) {
                        sps_palette_predictor_initializers[comp][i] = b.readBits(comp == 0 ? bit_depth_luma_minus8 + 8 : bit_depth_chroma_minus8 + 8);
                    }
                }
            }
        }
        // Read whether or not palette mode is on; a value of 2 makes the slice header read
        // use_integer_mv_flag.
        motion_vector_resolution_control_idc = b.readBits(2);
        ntra_boundary_filtering_disabled_flag = b.readBit();
    }

    /**
     * Accepts 0..max inclusive and returns the value unchanged so it can wrap a read inline; a
     * negative value, as from an overflowing ue read, also throws.
     */
    private static int checkRange(int value, int max, String name) {
        if (value < 0 || value > max) {
            throw new IllegalArgumentException(name + " out of range: " + value);
        }
        return value;
    }

    /**
     * Any chroma_format_idc other than 1 or 2, including out-of-range values, falls to the default
     * of 1.
     */
    private static int getSubWidthC(int chroma_format_idc) {
        int SubWidthC;
        switch (chroma_format_idc) {
            case 1:
            case 2:
                SubWidthC = 2;
                break;
            case 0: //mono
            case 3: //444
            default:
                SubWidthC = 1;
        }
        return SubWidthC;
    }

    /**
     * Only 4:2:0 (idc 1) halves the vertical chroma resolution; every other value, including
     * unknown ones, gives 1.
     */
    private static int getSubHeightC(int chroma_format_idc) {
        int SubHeightC;
        switch (chroma_format_idc) {
            case 1:
                SubHeightC = 2;
                break;
            case 2:
            case 3:
            default:
                SubHeightC = 1;
        }
        return SubHeightC;
    }
}
