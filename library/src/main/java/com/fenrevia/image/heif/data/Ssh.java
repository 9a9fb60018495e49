package com.fenrevia.image.heif.data;

import com.fenrevia.image.utility.BitReader;

/*
 slice_segment_header( ) {
 General  Descriptor
 first_slice_segment_in_pic_flag // u(1)
 if(nal_unit_type>=BLA_W_LP  &&
 nal_unit_type<=RSV_IRAP_VCL23)
 no_output_of_prior_pics_flag // u(1)
 slice_pic_parameter_set_id // ue(v)
 if( !first_slice_segment_in_pic_flag ) {
 if( dependent_slice_segments_enabled_flag )
 dependent_slice_segment_flag // u(1)
 if(CtbAddrRsToTs[slice_segment_address]>=
 PicSizeInCtbsY)
 slice_segment_address // u(v)
 }
 * if( !dependent_slice_segment_flag ) {
 for( i = 0; i < num_extra_slice_header_bits; i++)
 slice_reserved_flag[ i ] // u(1)
 slice_type // ue(v)
 if(pps.output_flag_present_flag)
 pic_output_flag // u(1)
 if(separate_colour_plane_flag  = =  1)
 colour_plane_id // u(2)
 if( nal_unit_type  !=  IDR_W_RADL &&  nal_unit_type  !=  IDR_N_LP ) {
 slice_pic_order_cnt_lsb // u(v)
 short_term_ref_pic_set_sps_flag // u(1)
 if( !short_term_ref_pic_set_sps_flag )
 st_ref_pic_set( num_short_term_ref_pic_sets ) // u(1)
 else if( num_short_term_ref_pic_sets  >  1 )
 short_term_ref_pic_set_idx // u(v)
 if(long_term_ref_pics_present_flag) {
 if(num_long_term_ref_pics_sps > 0)
 num_long_term_sps // ue(v)
 num_long_term_pics // ue(v)
 for( i  =  0; i < num_long_term_sps + num_long_term_pics; i++ ) {
 if( i < num_long_term_sps ) {
 if(num_long_term_ref_pics_sps> 1)
 lt_idx_sps[ i ] // u(v)
 }
 else {
 poc_lsb_lt[ i ] // u(v)
 used_by_curr_pic_lt_flag[ i ] // u(1)
 }
 delta_poc_msb_present_flag[ i ] // u(1)
 if( delta_poc_msb_present_flag[ i ] )
 delta_poc_msb_cycle_lt[ i ] // ue(v)
 }
 }
 if(sps_temporal_mvp_enabled_flag)
 slice_temporal_mvp_enabled_flag // u(1)
 }
 if(sample_adaptive_offset_enabled_flag) {
 slice_sao_luma_flag // u(1)
 if(ChromaArrayType != 0)
 slice_sao_chroma_flag // u(1)
 }
 if( slice_type  = =  P || slice_type  = =  B ) {
 num_ref_idx_active_override_flag // u(1)
 if( num_ref_idx_active_override_flag ) {
 num_ref_idx_l0_active_minus1 // ue(v)
 if( slice_type  = =  B )
 num_ref_idx_l1_active_minus1 // ue(v)
 }
 if(lists_modification_present_flag && NumPicTotalCurr > 1)
 ref_pic_lists_modification( )//( slice_type, num_ref_idx_l0_active_minus1, num_ref_idx_l1_active_minus1 )
 if(slice_type==B)
 mvd_l1_zero_flag // u(1)
 if(cabac_init_present_flag)
 cabac_init_flag // u(1)
 if( slice_temporal_mvp_enabled_flag ) {
 if(slice_type== B)
 collocated_from_l0_flag // u(1)
 if((collocated_from_l0_flag && num_ref_idx_l0_active_minus1 > 0) {||(!collocated_from_l0_flag &&num_ref_idx_l1_active_minus1> 0))
 collocated_ref_idx // ue(v)
 }
 if((weighted_pred_flag &&slice_type==P) {||(weighted_bipred_flag&&slice_type==B))
 pred_weight_table( )
 five_minus_max_num_merge_cand // ue(v)
 if(motion_vector_resolution_control_idc ==2)
 use_integer_mv_flag // u(1)
 }
 slice_qp_delta // se(v)
 if(pps_slice_chroma_qp_offsets_present_flag) {
 slice_cb_qp_offset // se(v)
 slice_cr_qp_offset // se(v)
 }
 if(pps_slice_act_qp_offsets_present_flag) {
 slice_act_y_qp_offset // se(v)
 slice_act_cb_qp_offset // se(v)
 slice_act_cr_qp_offset // se(v)
 }
 if(chroma_qp_offset_list_enabled_flag)
 cu_chroma_qp_offset_enabled_flag // u(1)
 if(deblocking_filter_override_enabled_flag)
 deblocking_filter_override_flag // u(1)
 if(deblocking_filter_override_flag) {
 slice_deblocking_filter_disabled_flag // u(1)
 if(!slice_deblocking_filter_disabled_flag) {
 slice_beta_offset_div2 // se(v)
 slice_tc_offset_div2 // se(v)
 }
 }
 if( pps_loop_filter_across_slices_enabled_flag &&(slice_sao_luma_flag||slice_sao_chroma_flag|| !slice_deblocking_filter_disabled_flag))
 slice_loop_filter_across_slices_enabled_flag // u(1)
 }
 if( tiles_enabled_flag  ||  entropy_coding_sync_enabled_flag ) {
 num_entry_point_offsets // ue(v)
 if( num_entry_point_offsets > 0 ) {
 offset_len_minus1 // ue(v)
 for( i  =  0; i < num_entry_point_offsets; i++ )
 entry_point_offset_minus1[ i ] // u(v)
 }
 }
 if( slice_segment_header_extension_present_flag ) {
 slice_segment_header_extension_length // ue(v)
 for( i  =  0; i < slice_segment_header_extension_length; i++ )
 slice_segment_header_extension_data_byte[ i ] //u(8)
 }
 byte_alignment( )
 }
 *
 */
class Ssh {

    private final byte first_slice_segment_in_pic_flag;//u(1);
    //if( nal_unit_type  >=  BLA_W_LP  &&  nal_unit_type  <=  RSV_IRAP_VCL23 )
    private byte no_output_of_prior_pics_flag;//u(1);
    private final int slice_pic_parameter_set_id;//ue(v);
    //if( !first_slice_segment_in_pic_flag ) {
    //if( dependent_slice_segments_enabled_flag )
    private byte dependent_slice_segment_flag;//u(1);
    //if( CtbAddrRsToTs[ slice_segment_address ]  >= PicSizeInCtbsY )
    private int slice_segment_address;// u(v);
    //}
    //if( !dependent_slice_segment_flag ) {
    //for( i = 0; i < num_extra_slice_header_bits; i++ ) slice_reserved_flag[ i ] is skipped
    int slice_type;//ue(v);

    int num_ref_idx_l0_active_minus1;//ue(v);
    int num_ref_idx_l1_active_minus1;//ue(v);
    //if( output_flag_present_flag )
    private byte pic_output_flag;//u(1);
    //if( separate_colour_plane_flag  = =  1 )
    private int colour_plane_id;//u(2);
    //if( nal_unit_type  !=  IDR_W_RADL  &&  nal_unit_type  !=  IDR_N_LP ) {
    private int slice_pic_order_cnt_lsb;//u(v);
    private byte short_term_ref_pic_set_sps_flag;//u(1);
    //if( !short_term_ref_pic_set_sps_flag )
    private StRefPic st_ref_pic_set;
    //else if( num_short_term_ref_pic_sets  >  1 )
    private int short_term_ref_pic_set_idx;//u(v);
    //if( long_term_ref_pics_present_flag ) {
    private int num_long_term_sps;//ue(v);
    private int num_long_term_pics;//ue(v);
    //for( i = 0; i < num_long_term_sps + num_long_term_pics; i++ ) {
    //if( i < num_long_term_sps ) {
    //if( num_long_term_ref_pics_sps  >  1 )
    private int[] lt_idx_sps;//[ i ];//u(v);
    //} else {
    private int[] poc_lsb_lt;//[ i ];//u(v);
    private byte[] used_by_curr_pic_lt_flag;//[ i ];//u(1);
    //}
    private byte[] delta_poc_msb_present_flag;//[ i ];//u(1);
    //if( delta_poc_msb_present_flag[ i ] )
    private int[] delta_poc_msb_cycle_lt;//[ i ];//ue(v);
    //}
    //}
    private byte slice_temporal_mvp_enabled_flag;//u(1);
    //}
    //if( sample_adaptive_offset_enabled_flag ) {
    byte slice_sao_luma_flag;//u(1);
    //if( ChromaArrayType  !=  0 )
    byte slice_sao_chroma_flag;//u(1);
    //}
    //if( slice_type  = =  P  | |  slice_type  = =  B ) {
    private byte num_ref_idx_active_override_flag;//u(1);
    //if( num_ref_idx_active_override_flag ) {
    //if( slice_type  = =  B )
    //} ref_pic_lists_modification(  )
    //if( slice_type  = =  B )
    private byte mvd_l1_zero_flag;//u(1);
    private byte cabac_init_flag;//u(1);
    //if( slice_temporal_mvp_enabled_flag ) {
    //if( slice_type  = =  B )
    private byte collocated_from_l0_flag;//u(1);
    //if( ( collocated_from_l0_flag  &&  num_ref_idx_l0_active_minus1  >  0 )||(!collocated_from_l0_flag  &&  num_ref_idx_l1_active_minus1  >  0 ) )
    private int collocated_ref_idx;//ue(v);
    //}
    //if( ( weighted_pred_flag  &&  slice_type  = =  P )  | |( weighted_bipred_flag  &&  slice_type  = =  B ) )
    private PredWeightTable predWeightTable;
    private int five_minus_max_num_merge_cand;//ue(v);
    //if( motion_vector_resolution_control_idc  = =  2 )
    private byte use_integer_mv_flag;//u(1);
    //}
    private int slice_qp_delta;//se(v);
    //if( pps_slice_chroma_qp_offsets_present_flag ) {
    private int slice_cb_qp_offset;//se(v);
    private int slice_cr_qp_offset;//se(v);
    //}
    //if( pps_slice_act_qp_offsets_present_flag ) {
    private int slice_act_y_qp_offset;//se(v);
    private int slice_act_cb_qp_offset;//se(v);
    private int slice_act_cr_qp_offset;//se(v);
    //}
    //if( chroma_qp_offset_list_enabled_flag )
    int cu_chroma_qp_offset_enabled_flag;//u(1);
    private RefPicListMod refPicListMod;
    //if( deblocking_filter_override_enabled_flag )
    private byte deblocking_filter_override_flag;//u(1);
    //if( deblocking_filter_override_flag ) {
    private byte slice_deblocking_filter_disabled_flag;//u(1);
    //if( !slice_deblocking_filter_disabled_flag ) {
    private int slice_beta_offset_div2;//se(v);
    private int slice_tc_offset_div2;//se(v);
    //}
    //}
    private byte slice_loop_filter_across_slices_enabled_flag;//u(1);
    //}
    //if( tiles_enabled_flag  | |  entropy_coding_sync_enabled_flag ) {
    private int num_entry_point_offsets;//ue(v);
    //if( num_entry_point_offsets  >  0 ) {
    private int offset_len_minus1;//ue(v);
    //for( i = 0; i < num_entry_point_offsets; i++ ) entry_point_offset_minus1[ i ] is not read
    //}
    //}
    //if( slice_segment_header_extension_present_flag ) {
    private int slice_segment_header_extension_length;//ue(v);
    private int[] slice_segment_header_extension_data_byte;//[ i ];//u(8);
    //}
    //byte_alignment(  )
    //}
    public Ssh(BitReader b, int nalUnitType, int nuh_layer_id, Pps pps, Sps sps, D d) {

        first_slice_segment_in_pic_flag = b.readBit();
        if (nalUnitType >= 16 && nalUnitType <= 23) //BLA_W_LP  &&  nal_unit_type  <=  RSV_IRAP_VCL23 )
        {
            no_output_of_prior_pics_flag = b.readBit();
        }
        slice_pic_parameter_set_id = b.ue();
        if (first_slice_segment_in_pic_flag == 0) {
            if (pps.dependent_slice_segments_enabled_flag != 0) {
                dependent_slice_segment_flag = b.readBit();
            }
            final int len = 64 - Long.numberOfLeadingZeros(d.picSizeInCtbsY - 1);
            slice_segment_address = b.readBits(len);
        }
        if (dependent_slice_segment_flag == 0) {
            for (int i = 0; i < pps.num_extra_slice_header_bits; i++) {
                b.readBit();//todo skipping these at the minute
            }
            slice_type = b.ue();
            if (pps.output_flag_present_flag != 0) {
                pic_output_flag = b.readBit();
            }
            if (sps.separate_colour_plane_flag == 1) {
                colour_plane_id = b.readBits(2);
            }
            if (nalUnitType != 19 && nalUnitType != 20) { //IDR_W_RADL && nal_unit_type  !=  IDR_N_LP

                slice_pic_order_cnt_lsb = b.readBits(sps.log2_max_pic_order_cnt_lsb_minus4 + 4);
                short_term_ref_pic_set_sps_flag = b.readBit();
                if (short_term_ref_pic_set_sps_flag == 0) {
                    st_ref_pic_set = new StRefPic(b, sps.num_short_term_ref_pic_sets, sps.num_short_term_ref_pic_sets, d);
                } else if (sps.num_short_term_ref_pic_sets > 1) {
                    int len = 64 - Long.numberOfLeadingZeros(sps.num_short_term_ref_pic_sets - 1);
                    short_term_ref_pic_set_idx = b.readBits(len);
                }
                if (sps.long_term_ref_pics_present_flag != 0) {
                    if (sps.num_long_term_ref_pics_sps > 0) {
                        num_long_term_sps = checkRange(b.ue(), sps.num_long_term_ref_pics_sps, "num_long_term_sps");
                    }
                    num_long_term_pics = checkRange(b.ue(), 32, "num_long_term_pics");

                    final int ii = num_long_term_sps + num_long_term_pics;
                    lt_idx_sps = new int[ii];
                    poc_lsb_lt = new int[ii];
                    used_by_curr_pic_lt_flag = new byte[ii];
                    delta_poc_msb_present_flag = new byte[ii];
                    delta_poc_msb_cycle_lt = new int[ii];

                    for (int i = 0; i < ii; i++) {
                        if (i < num_long_term_sps) {
                            if (sps.num_long_term_ref_pics_sps > 1) {
                                int len = 64 - Long.numberOfLeadingZeros(sps.num_long_term_ref_pics_sps - 1);
                                lt_idx_sps[i] = b.readBits(len);
                            }
                        } else {
                            poc_lsb_lt[i] = b.readBits(sps.log2_max_pic_order_cnt_lsb_minus4 + 4);
                            used_by_curr_pic_lt_flag[i] = b.readBit();
                        }
                        delta_poc_msb_present_flag[i] = b.readBit();
                        if (delta_poc_msb_present_flag[i] != 0) {
                            delta_poc_msb_cycle_lt[i] = b.ue();
                        }
                    }
                }
                if (sps.sps_temporal_mvp_enabled_flag != 0) {
                    slice_temporal_mvp_enabled_flag = b.readBit();
                }
            }
            if (sps.sample_adaptive_offset_enabled_flag != 0) {
                slice_sao_luma_flag = b.readBit();
                if (d.chromaArrayType != 0) {
                    slice_sao_chroma_flag = b.readBit();
                }
            }
            if (slice_type == 0 || slice_type == 1) {
                num_ref_idx_l0_active_minus1 = pps.num_ref_idx_l0_default_active_minus1;
                num_ref_idx_l1_active_minus1 = pps.num_ref_idx_l1_default_active_minus1;
                num_ref_idx_active_override_flag = b.readBit();
                if (num_ref_idx_active_override_flag != 0) {
                    num_ref_idx_l0_active_minus1 = b.ue();
                    if (slice_type == 0) {
                        num_ref_idx_l1_active_minus1 = b.ue();
                    }
                }
                if (pps.lists_modification_present_flag != 0 && d.numPicTotalCurr > 1) {
                    refPicListMod = new RefPicListMod(b, slice_type, num_ref_idx_l0_active_minus1,
                            num_ref_idx_l1_active_minus1, d);
                }
                if (slice_type == 0) {
                    mvd_l1_zero_flag = b.readBit();
                }
                if (pps.cabac_init_present_flag != 0) {
                    cabac_init_flag = b.readBit();
                }
                if (slice_temporal_mvp_enabled_flag != 0) {
                    collocated_from_l0_flag = 1;
                    if (slice_type == 0) {
                        collocated_from_l0_flag = b.readBit();
                    }
                    if ((collocated_from_l0_flag != 0 && num_ref_idx_l0_active_minus1 > 0) || (collocated_from_l0_flag == 0 && num_ref_idx_l1_active_minus1 > 0)) {
                        collocated_ref_idx = b.ue();
                    }
                }
                if ((pps.weighted_pred_flag != 0 && slice_type == 1) || (pps.weighted_bipred_flag != 0 && slice_type == 0)) {
                    predWeightTable = new PredWeightTable(b, nuh_layer_id, sps, this, d);
                }
                five_minus_max_num_merge_cand = b.ue();
                if (sps.motion_vector_resolution_control_idc == 2) {
                    use_integer_mv_flag = b.readBit();
                }
            }
            slice_qp_delta = b.se();
            if (pps.pps_slice_chroma_qp_offsets_present_flag != 0) {
                slice_cb_qp_offset = b.se();
                slice_cr_qp_offset = b.se();
            }
            if (pps.pps_slice_act_qp_offsets_present_flag != 0) {
                slice_act_y_qp_offset = b.se();
                slice_act_cb_qp_offset = b.se();
                slice_act_cr_qp_offset = b.se();
            }
            if (pps.chroma_qp_offset_list_enabled_flag != 0) {
                cu_chroma_qp_offset_enabled_flag = b.readBit();
            }
            if (pps.deblocking_filter_override_enabled_flag != 0) {
                deblocking_filter_override_flag = b.readBit();
            }
            slice_deblocking_filter_disabled_flag = pps.pps_deblocking_filter_disabled_flag;
            slice_beta_offset_div2 = pps.pps_beta_offset_div2;
            slice_tc_offset_div2 = pps.pps_tc_offset_div2;
            if (deblocking_filter_override_flag != 0) {
                slice_deblocking_filter_disabled_flag = b.readBit();
                if (slice_deblocking_filter_disabled_flag == 0) {
                    slice_beta_offset_div2 = b.se();
                    slice_tc_offset_div2 = b.se();
                }
            }
            if (pps.pps_loop_filter_across_slices_enabled_flag != 0 && (slice_sao_luma_flag != 0 || slice_sao_chroma_flag != 0 || slice_deblocking_filter_disabled_flag == 0)) {
                slice_loop_filter_across_slices_enabled_flag = b.readBit();
            }
        }
        if (pps.tiles_enabled_flag != 0 || pps.entropy_coding_sync_enabled_flag != 0) {
            num_entry_point_offsets = b.ue();
            if (num_entry_point_offsets > 0) {
                offset_len_minus1 = b.ue();
                for (int i = 0; i < num_entry_point_offsets; i++) {
                    //todo entry_point_offset_minus1[i] should be  u(v);
                }
            }
        }
        if (pps.slice_segment_header_extension_present_flag != 0) {
            slice_segment_header_extension_length = checkRange(b.ue(), 256, "slice_segment_header_extension_length");
            slice_segment_header_extension_data_byte = new int[slice_segment_header_extension_length];
            for (int i = 0; i < slice_segment_header_extension_length; i++) {
                slice_segment_header_extension_data_byte[i] = b.readU8();
            }
        }
    }

    private static int checkRange(int value, int max, String name) {
        if (value < 0 || value > max) {
            throw new IllegalArgumentException(name + " out of range: " + value);
        }
        return value;
    }
}
