package com.fenrevia.image.heic.edata;

import com.fenrevia.image.heic.common.HImg;

/**
 * A packet of encoded data.
 */
class EPacket {

  // Quantised data
  byte data[];
  int length;

  // Metadata about the encoded data
  int frame_number;
  /**
   * Unless changed, version is 1, the layer and temporal ids are 0, and the completion and slice
   * flags are 0.
   */
  int version = 1;
  int content_type;
  int complete_picture = 0;
  int final_slice = 0;
  int dependent_slice = 0;
  int nal_unit_type;
  int nuh_layer_id = 0;
  int nuh_temporal_id = 0;

  // Images
  HImg input_image;
  HImg reconstruction;

  // Store the context for the quantization/encoding stage
  EContext encoder_context;

}
