package com.fenrevia.image.heic.edata;

/**
 * Hard coded parameters.
 */
class EParams {
  // Coding block sizes
  int min_cb_size = 8;
  int max_cb_size = 32;

  // Transform block sizes
  int min_tb_size = 4;
  int max_tb_size = 32;

  // Transform block hierarchy depth
  int max_transform_hierarchy_depth_intra = 3;
  /**
   * Three splits of a 32-sample block give 32, 16, 8, 4, which is min_tb_size.
   */
  int max_transform_hierarchy_depth_inter = 3;

  // Algorithms selection
  int mAlgo_TB_IntraPredMode;
  int mAlgo_TB_IntraPredMode_Subset;
  int mAlgo_CB_IntraPartMode;
  int mAlgo_MEMode;

  int intraPredSearch;

  int rateControlMethod;

  int mAlgo_TB_RateEstimation;
}
