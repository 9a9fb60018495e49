/*
 * Parses a picture parameter set from a BitReader, reading every syntax element in stream order in
 * the constructor and keeping the values in fields. Optional groups (tiles, deblocking offsets,
 * scaling lists, range and screen-content extensions) are read only when the flag before them is
 * nonzero, so the order of reads must match the stream exactly. The shD argument is shared state:
 * its picture size in CTBs bounds the tile counts, and derived log2 sizes are written back into
 * it. checkRange rejects out-of-range counts by throwing, which aborts construction.
 */
package com.fenrevia.image.heif.data;

import com.fenrevia.image.utility.BitReader;

class Pps {

    final byte dependent_slice_segments_enabled_flag;
    final byte output_flag_present_flag;
    final int num_extra_slice_header_bits;
    final byte cabac_init_present_flag;
    final byte cu_qp_delta_enabled_flag;
    final byte pps_slice_chroma_qp_offsets_present_flag;
    final byte weighted_pred_flag;
    final byte weighted_bipred_flag;
    final byte tiles_enabled_flag;
    final byte entropy_coding_sync_enabled_flag;
    final byte pps_loop_filter_across_slices_enabled_flag;
    final byte lists_modification_present_flag;
    final byte slice_segment_header_extension_present_flag;
    /**
     * Non-final fields are set only under a flag or inside a helper, so they keep Java's default
     * of zero or null when their syntax element is absent.
     */
    byte chroma_qp_offset_list_enabled_flag;
    byte pps_slice_act_qp_offsets_present_flag;
    byte deblocking_filter_override_enabled_flag;
    int nTile_columns_minus1;
    int nTile_rows_minus1;
    byte uniform_spacing_flag;
    int[] column_width_minus1;
    int[] row_height_minus1;
    
    private final int pps_pic_parameter_set_id;
    private final int pps_seq_parameter_set_id;
    private final byte sign_data_hiding_enabled_flag;
    final int num_ref_idx_l0_default_active_minus1;
    final int num_ref_idx_l1_default_active_minus1;
    private final int init_qp_minus26;
    private final byte constrained_intra_pred_flag;
    private final byte transform_skip_enabled_flag;
    private int diff_cu_qp_delta_depth;
    private final int pps_cb_qp_offset;
    private final int pps_cr_qp_offset;
    private final byte transquant_bypass_enabled_flag;
    private byte loop_filter_across_tiles_enabled_flag;
    private final byte deblocking_filter_control_present_flag;
    byte pps_deblocking_filter_disabled_flag;
    int pps_beta_offset_div2;
    int pps_tc_offset_div2;
    private final byte pps_scaling_list_data_present_flag;
    private ScalingListData scaling_list_data;
    private final int log2_parallel_merge_level_minus2;
    private final byte pps_extension_present_flag;
    private byte pps_range_extension_flag;
    private byte pps_multilayer_extension_flag;
    private byte pps_3d_extension_flag;
    private byte pps_scc_extension_flag;
    private int pps_extension_4bits;
    private int log2_max_transform_skip_block_size_minus2;
    private byte cross_component_prediction_enabled_flag;
    private int diff_cu_chroma_qp_offset_depth;
    private int chroma_qp_offset_list_len_minus1;
    private int[] cb_qp_offset_list;
    private int[] cr_qp_offset_list;
    private int log2_sao_offset_scale_luma;
    private int log2_sao_offset_scale_chroma;
    
    private byte pps_curr_pic_ref_enabled_flag;
    private byte residual_adaptive_colour_transform_enabled_flag;
    private int pps_act_y_qp_offset_plus5;
    private int pps_act_cb_qp_offset_plus5;
    private int pps_act_cr_qp_offset_plus3;
    private byte pps_palette_predictor_initializer_present_flag;
    private int pps_num_palette_predictor_initializer;


    private byte monochrome_palette_flag;
    private int luma_bit_depth_entry_minus8;
    private int chroma_bit_depth_entry_minus8;
    
    private int[][] pps_palette_predictor_initializers;
    
    private byte pps_extension_data_flag;

    private final RbspTrailingBits rbspTrailingBits;

    /**
     * Every read advances the reader, so reordering any two statements would misalign every later
     * field.
     */
    public Pps(BitReader reader, D shD) {
        pps_pic_parameter_set_id = reader.ue();
        pps_seq_parameter_set_id = reader.ue();
        dependent_slice_segments_enabled_flag = reader.readBit();
        output_flag_present_flag = reader.readBit();
        num_extra_slice_header_bits = reader.readBits(3);
        sign_data_hiding_enabled_flag = reader.readBit();
        cabac_init_present_flag = reader.readBit();

        num_ref_idx_l0_default_active_minus1 = reader.ue();
        num_ref_idx_l1_default_active_minus1 = reader.ue();
        init_qp_minus26 = reader.se();
        constrained_intra_pred_flag = reader.readBit();
        transform_skip_enabled_flag = reader.readBit();
        cu_qp_delta_enabled_flag = reader.readBit();
        // With the flag at zero the depth stays 0, which makes log2MinCuQpDeltaSize below equal to
        // ctbLog2SizeY.
        if (cu_qp_delta_enabled_flag != 0) {
            diff_cu_qp_delta_depth = reader.ue();
        }
        pps_cb_qp_offset = reader.se();
        pps_cr_qp_offset = reader.se();
        pps_slice_chroma_qp_offsets_present_flag = reader.readBit();
        weighted_pred_flag = reader.readBit();
        weighted_bipred_flag = reader.readBit();
        transquant_bypass_enabled_flag = reader.readBit();

        tiles_enabled_flag = reader.readBit();
        entropy_coding_sync_enabled_flag = reader.readBit();
        if (tiles_enabled_flag != 0) {
            // Tile counts are bounded by the picture size in CTBs from shD; with picWidthInCtbsY
            // 10 the column value must lie in 0..9, otherwise checkRange throws.
            nTile_columns_minus1 = checkRange(reader.ue(), 0, shD.picWidthInCtbsY - 1);
            nTile_rows_minus1 = checkRange(reader.ue(), 0, shD.picHeightInCtbsY - 1);
            uniform_spacing_flag = reader.readBit();
            if (uniform_spacing_flag == 0) {
                // Widths and heights are read only for non-uniform spacing, and each array has
                // exactly the minus1 count of entries: a value of 3 allocates and reads 3 widths,
                // not 4. With uniform spacing both arrays stay null.
                column_width_minus1 = new int[nTile_columns_minus1];
                int i;
                for (i = 0; i < nTile_columns_minus1; ++i) {
                    column_width_minus1[i] = reader.ue();
                }
                row_height_minus1 = new int[nTile_rows_minus1];
                for (i = 0; i < nTile_rows_minus1; ++i) {
                    row_height_minus1[i] = reader.ue();
                }
            }
            // Read whenever tiles are enabled, whatever the spacing mode.
            loop_filter_across_tiles_enabled_flag = reader.readBit();
        }

        pps_loop_filter_across_slices_enabled_flag = reader.readBit();
        deblocking_filter_control_present_flag = reader.readBit();
        if (deblocking_filter_control_present_flag != 0) {
            deblocking_filter_override_enabled_flag = reader.readBit();
            pps_deblocking_filter_disabled_flag = reader.readBit();
            // The beta and tc offsets are present only when deblocking is not disabled here;
            // otherwise they stay 0.
            if (pps_deblocking_filter_disabled_flag == 0) {
                pps_beta_offset_div2 = reader.se();
                pps_tc_offset_div2 = reader.se();
            }
        }

        pps_scaling_list_data_present_flag = reader.readBit();
        if (pps_scaling_list_data_present_flag != 0) {
            scaling_list_data = new ScalingListData(reader);
        }

        lists_modification_present_flag = reader.readBit();
        log2_parallel_merge_level_minus2 = reader.ue();
        slice_segment_header_extension_present_flag = reader.readBit();
        pps_extension_present_flag = reader.readBit();

        // Derived values go into shD once all base fields are read; e.g. ctbLog2SizeY 6 with depth
        // 2 gives 4, and a merge level value of 0 gives log2ParMrgLevel 2.
        shD.log2MinCuQpDeltaSize = shD.ctbLog2SizeY - diff_cu_qp_delta_depth;
        shD.log2ParMrgLevel = log2_parallel_merge_level_minus2 + 2;

        // If the extension flag is zero, all four extension flags and the 4-bit field stay zero,
        // so none of the extension branches below run.
        if (pps_extension_present_flag != 0) {
            pps_range_extension_flag = reader.readBit();
            pps_multilayer_extension_flag = reader.readBit();
            pps_3d_extension_flag = reader.readBit();
            pps_scc_extension_flag = reader.readBit();
            pps_extension_4bits = reader.readBits(4);
        }

        if (pps_range_extension_flag != 0) {
            updatePpsRange(reader, shD);
        }
        
        if (pps_multilayer_extension_flag != 0) {
            // pps_multilayer_extension() is not parsed
        }
        
        if (pps_3d_extension_flag != 0) {
            // pps_3d_extension() is not parsed
        }
        
        if (pps_scc_extension_flag != 0) {
            updatePpsScc(reader);
        }
        
        // Remaining extension bits are consumed one at a time up to the trailing bits, each
        // overwriting the same field.
        if (pps_extension_4bits != 0) {
            while (BitReader.moreRbspData()) {
                pps_extension_data_flag = reader.readBit();
            }
        }

        // Trailing bits are parsed last, after every optional group has been consumed.
        rbspTrailingBits = new RbspTrailingBits(reader);
    }


    /**
     * Runs only when the range extension flag is set, so the two shD sizes it writes are not
     * touched by this class otherwise. With transform skip disabled the minus2 value stays 0,
     * giving log2MaxTransformSkipSize 2.
     */
    private void updatePpsRange(BitReader reader, D shD) {
        if (transform_skip_enabled_flag != 0) {
            log2_max_transform_skip_block_size_minus2 = reader.ue();
        }
        shD.log2MaxTransformSkipSize =  log2_max_transform_skip_block_size_minus2 + 2;
        
        cross_component_prediction_enabled_flag = reader.readBit();
        chroma_qp_offset_list_enabled_flag = reader.readBit();
        if (chroma_qp_offset_list_enabled_flag != 0) {
            diff_cu_chroma_qp_offset_depth = reader.ue();
            // The length value must be 0..5, so each list holds 1 to 6 entries; Cb and Cr values
            // alternate in the stream, which is why one loop fills both arrays.
            chroma_qp_offset_list_len_minus1 = checkRange(reader.ue(), 0, 5);
            cb_qp_offset_list = new int[chroma_qp_offset_list_len_minus1 + 1];
            cr_qp_offset_list = new int[chroma_qp_offset_list_len_minus1 + 1];
            for (int i = 0; i <= chroma_qp_offset_list_len_minus1; ++i) {
                cb_qp_offset_list[i] = reader.se();
                cr_qp_offset_list[i] = reader.se();
            }
        }
        // When the offset list is disabled the depth stays 0 and this size equals ctbLog2SizeY.
        shD.log2MinCuChromaQpOffsetSize =  shD.ctbLog2SizeY - diff_cu_chroma_qp_offset_depth;
        
        log2_sao_offset_scale_luma = reader.ue();
        log2_sao_offset_scale_chroma = reader.ue();
    }


    /**
     * Runs only when the screen-content extension flag is set; the fields it fills otherwise keep
     * their zero or null defaults.
     */
    private void updatePpsScc(BitReader reader) {
        pps_curr_pic_ref_enabled_flag = reader.readBit();
        residual_adaptive_colour_transform_enabled_flag = reader.readBit();
        // The three colour-transform offsets and the slice-level flag are read only when the
        // transform is enabled.
        if (residual_adaptive_colour_transform_enabled_flag != 0) {
            pps_slice_act_qp_offsets_present_flag = reader.readBit();
            pps_act_y_qp_offset_plus5 = reader.se();
            pps_act_cb_qp_offset_plus5 = reader.se();
            pps_act_cr_qp_offset_plus3 = reader.se();
        }
        pps_palette_predictor_initializer_present_flag = reader.readBit();
        if (pps_palette_predictor_initializer_present_flag != 0) {
            // At most 128 initializers; a count of 0 reads nothing further and leaves the
            // initializer array null.
            pps_num_palette_predictor_initializer = checkRange(reader.ue(), 0, 128);
            if (pps_num_palette_predictor_initializer > 0) {
                monochrome_palette_flag = reader.readBit();
                // The bit-depth values are limited to 0..8, so each entry is 8 to 16 bits wide.
                luma_bit_depth_entry_minus8 = checkRange(reader.ue(), 0, 8);
                if (monochrome_palette_flag == 0) {
                    chroma_bit_depth_entry_minus8 = checkRange(reader.ue(), 0, 8);
                }

                // Monochrome keeps only the luma row; otherwise rows 1 and 2 use the chroma depth.
                // Entries are read component by component: 2 entries with luma value 2 and chroma
                // value 0 read two 10-bit luma values, then four 8-bit chroma values, 52 bits in
                // all.
                int nComp = (monochrome_palette_flag != 0) ? 1 : 3;
                pps_palette_predictor_initializers = new int[nComp][pps_num_palette_predictor_initializer];
                for (int comp = 0; comp < nComp; ++comp) {
                    for (int i = 0; i < pps_num_palette_predictor_initializer; ++i) {
                        if (comp == 0) {
                            pps_palette_predictor_initializers[0][i] = reader.readBits(luma_bit_depth_entry_minus8 + 8);
                        } else {
                            pps_palette_predictor_initializers[comp][i] = reader.readBits(chroma_bit_depth_entry_minus8 + 8);
                        }
                    }
                }
            }
        }
    }

    /**
     * Bounds are inclusive, and the value is returned unchanged so a read can be wrapped inline
     * where it is assigned.
     */
    private static int checkRange(int value, int min, int max) {
        if (value < min || value > max) {
            throw new IllegalArgumentException("PPS value out of range: " + value);
        }
        return value;
    }
}
