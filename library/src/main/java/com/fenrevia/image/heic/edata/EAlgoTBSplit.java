/*
 * Decides whether a transform block is coded whole or split into four quarters. Each allowed
 * choice becomes an ECodingOptions entry, and the one with the lowest rate-distortion cost is
 * kept. The unsplit choice computes the intra residual and hands the node to the residual
 * analyzer. The split choice builds four children and sends each through the intra mode analyzer
 * for intra blocks, or through analyze itself otherwise, so the analyzers recurse into each other
 * down the tree. Both collaborators must be set through the setters before analyze runs.
 */
package com.fenrevia.image.heic.edata;

import com.fenrevia.image.heic.common.CtxTbl;
import com.fenrevia.image.heic.common.HImg;
import com.fenrevia.image.heic.common.Model;

class EAlgoTBSplit implements EAlgoTB
{
  EAlgoTBIntraPred mAlgo_TB_IntraPredMode;
  EAlgoTBResidual  mAlgo_TB_Residual;

  @Override public Etb analyze(EContext ectx,
                               CtxTbl ctxTbl, HImg input,
                               Etb tb,
                               int TrafoDepth, int MaxTrafoDepth,
                               int IntraSplitFlag)
  {
    Ecb cb = tb.cb;

    int log2TbSize = tb.log2Size;

    // Splitting is tried only when the block is larger than 4x4, below the depth limit and above
    // the minimum transform size.
    boolean test_split    = log2TbSize > 2;
    test_split &= TrafoDepth < MaxTrafoDepth;
    test_split &= log2TbSize > ectx.sps.Log2MinTrafoSize;

    boolean test_no_split = true;
    // An intra NxN block at depth 0 must split, and a block above the maximum transform size
    // cannot stay whole; for example, log2TbSize 5 with Log2MaxTrafoSize 4 leaves only the split
    // choice.
    if (IntraSplitFlag!=0 && TrafoDepth==0) { test_no_split = false; }
    if (log2TbSize > ectx.sps.Log2MaxTrafoSize) { test_no_split = false; }

    ECodingOptions options = new ECodingOptions(ectx,tb,ctxTbl);
    ECodingOption option_no_split = options.new_option(test_no_split);
    ECodingOption option_split    = options.new_option(test_split);

    options.start();

    Etb tb_no_split = null;
    Etb tb_split    = null;

    // --- no split option ---

    if (test_no_split) {
      option_no_split.begin();
      tb_no_split = (Etb)option_no_split.get_node();
      // downPtr points at the node of the choice being evaluated.
      tb.downPtr = tb_no_split;

      // Only intra blocks get their prediction and residual computed here, before the residual
      // analyzer transforms them.
      if (cb.predMode == 0) {
        compute_residual(ectx, tb_no_split, input, tb.blkIdx);
      }

      tb_no_split
        = mAlgo_TB_Residual.analyze(ectx, option_no_split.get_context(),
                                    input,
                                    tb_no_split,
                                    TrafoDepth, MaxTrafoDepth,
                                    IntraSplitFlag);
      option_no_split.set_node(tb_no_split);
      option_no_split.end();

      // The zero-block shortcut applies only to blocks up to 32x32, and it skips the whole split
      // recursion.
      if (log2TbSize<=5) {
        boolean zeroBlock = tb_no_split.isZeroBlock();

        // if the full-sized block is zero, we cannot get better with any other quad-tree splitting
        if (zeroBlock) {
          test_split=false;
        }
      }
    }

    // --- split option ---

    if (test_split) {
      option_split.begin();
      tb_split = (Etb)option_split.get_node();
      tb.downPtr = tb_split;

      tb_split = encode_transform_tree_split(ectx, option_split.get_context(),
                                             input,
                                             tb_split, cb,
                                             TrafoDepth, MaxTrafoDepth, IntraSplitFlag);
      option_split.set_node(tb_split);
      option_split.end();
    }

    // --- evaluate RDO ---

    if (test_split && test_no_split) {
      boolean zeroBlock_no_split = tb_no_split.isZeroBlock();

      int nChildZero = 0;

      for (int i=0;i<4;i++) {
        if (tb_split.children[i].isZeroBlock()) { nChildZero++; }
      }
    }

    // Picks the cheaper of the evaluated choices; the returned node replaces tb for the caller.
    options.compute_rdo_costs();
    return (Etb)options.return_best_rdo_node();
  }



  /**
   * Turns tb into the split node. It marks split_transform_flag, analyzes four half-size children
   * in order, sums their distortion and rate, and derives the CBFs from them. It then adds the
   * split flag bits and the recursive chroma CBF rate, and returns tb with its children filled.
   */
  Etb encode_transform_tree_split(EContext ectx,
                                  CtxTbl ctxTbl, HImg input,
                                  Etb tb, Ecb cb,
                                  int TrafoDepth, int MaxTrafoDepth, int IntraSplitFlag)
  {
    int log2TbSize = tb.log2Size;
    int x0         = tb.x;
    int y0         = tb.y;

    // save the chroma CBF context models (models 16..19)
    Model ctxModelCbfChroma[] = new Model[4];
    for (int i=0;i<4;i++) ctxModelCbfChroma[i] = ctxTbl.models[16 + i];

    tb.split_transform_flag = 1;
    // Rate and distortion start at zero because they are summed from the children below.
    tb.rate_withoutCbfChroma = 0;
    tb.distortion        = 0;

    for (int i=0;i<4;i++) tb.children[i]=null;

    for (int i=0;i<4;i++) {
      // Children follow z-order: bit 0 of i picks the right half and bit 1 the lower half; for
      // log2TbSize 4, child 3 sits at (x0+8, y0+8).
      int dx = (i&1)<<(log2TbSize-1);
      int dy = (i >> 1)<<(log2TbSize-1);

      Etb child_tb = new Etb(x0+dx,y0+dy, log2TbSize-1, cb);

      child_tb.intra_mode        = tb.intra_mode;
      child_tb.intra_mode_chroma = tb.intra_mode_chroma;

      child_tb.trafoDepth = tb.trafoDepth + 1;
      child_tb.parent     = tb;
      child_tb.blkIdx     = i;
      child_tb.downPtr    = (Etb)tb.children[i];

      // Intra children go through the intra mode analyzer, which chooses a new mode only at depth
      // 1 of an NxN block and otherwise calls back into this split analyzer.
      if (cb.predMode == 0) {
        tb.children[i] = mAlgo_TB_IntraPredMode.analyze(ectx,ctxTbl,input,
                                                        child_tb,
                                                        TrafoDepth+1,MaxTrafoDepth,
                                                        IntraSplitFlag);
      } else {
        tb.children[i] = this.analyze(ectx,ctxTbl,input,
                                      child_tb,
                                      TrafoDepth+1,MaxTrafoDepth,
                                      IntraSplitFlag);
      }

      tb.distortion += tb.children[i].distortion;

      tb.rate_withoutCbfChroma += tb.children[i].rate_withoutCbfChroma;
    }

    // --- set nominal CBFs from child nodes

    tb.set_cbf_flags_from_children();

    // --- add rate for split flag
    
    ECabacEstim estim = new ECabacEstim();
    estim.set_context_models(ctxTbl);

    
    // The split flag costs bits only when it is signaled, under the same conditions
    // EAlgoTBTransform uses for its zero flag.
    if (log2TbSize <= ectx.sps.Log2MaxTrafoSize  &&
        log2TbSize >  ectx.sps.Log2MinTrafoSize  &&
        TrafoDepth < MaxTrafoDepth && ! (IntraSplitFlag!=0 && TrafoDepth==0))
      {
        EContext.encode_split_transform_flag(estim, log2TbSize, 1);

        tb.rate_withoutCbfChroma +=  estim.getRDBits();
        estim.reset();
      }

    // --- restore the chroma CBF context models

    for (int i=0;i<4;i++) ctxTbl.models[16 + i] = ctxModelCbfChroma[i];

    // The chroma CBF rate is estimated from the restored models, that is, from the state before
    // the children were analyzed.
    tb.rate = tb.rate_withoutCbfChroma +
      ectx.recursive_cbfChroma_rate(estim, tb,log2TbSize,TrafoDepth);

    return tb;
  }


  void setAlgo_TB_IntraPredMode(EAlgoTBIntraPred algo) { mAlgo_TB_IntraPredMode = algo; }
  void setAlgo_TB_Residual (EAlgoTBResidual algo)      { mAlgo_TB_Residual = algo; }


  /**
   * Writes a minus b for a square blkSize block; only a has an offset, so out and b are read from
   * index 0 with their own strides.
   */
  static void diff_blk(int out[],     int out_stride,
                       int a_ptr[],   int a_stride, int a_offset,
                       int b_ptr[],                 int b_stride,
                       int blkSize)
  {
    for (int by = 0; by < blkSize; by++)
      for(int bx = 0; bx < blkSize; bx++) {
        out[by*out_stride+bx] = a_ptr[a_offset+by*a_stride+bx]-b_ptr[by*b_stride+bx];
      }
  }


  /**
   * Builds the channel's intra prediction into a fresh buffer, then stores input minus prediction
   * in tb.residual; x and y are in that channel's own sample grid.
   */
  void compute_residual_channel(EContext ectx, Etb tb,
                                HImg input, int cIdx, int x, int y, int log2Size)
  {
    int blkSize = 1 << log2Size;

    int mode = (cIdx==0) ? tb.intra_mode : tb.intra_mode_chroma;

    // --- generate intra-prediction of pixels

    tb.intra_prediction[cIdx] = new EBuf(log2Size);
    ectx.eIntraPred.decode_intra_prediction_from_tree(ectx.img, ectx.sps,
                                                      ectx.pps, tb, ectx.ctbs, cIdx);

    // --- compute residual

    tb.residual[cIdx] = new EBuf(log2Size);
    diff_blk(tb.residual[cIdx].mBuf, blkSize,
             input.getImagePlane(cIdx), input.getImageStride(cIdx), y*input.getImageStride(cIdx)+x,
             tb.intra_prediction[cIdx].mBuf, blkSize, blkSize);
  }


  /**
   * Luma always uses the block's own position and size. In 4:4:4, chroma matches luma. For larger
   * blocks, chroma is half size at the scaled position; for example, a 16x16 block at (16,8) in
   * 4:2:0 gives 8x8 chroma at (8,4). Among 4x4 luma blocks only the fourth gets chroma, one 4x4
   * block at the parent's scaled position.
   */
  void compute_residual(EContext ectx, Etb tb,
                        HImg input, int blkIdx)
  {
    int nPix = 1 << tb.log2Size;

    compute_residual_channel(ectx, tb, input, 0, tb.x, tb.y, tb.log2Size);

    if (ectx.sps.chroma_format_idc == 3) {
      compute_residual_channel(ectx, tb, input, 1, tb.x, tb.y, tb.log2Size);
      compute_residual_channel(ectx, tb, input, 2, tb.x, tb.y, tb.log2Size);
    }
    else if (tb.log2Size>2) {
      int x = tb.x / ectx.sps.SubWidthC;
      int y = tb.y / ectx.sps.SubHeightC;
      int log2BlkSize = tb.log2Size-1;
      compute_residual_channel(ectx, tb, input, 1, x, y, log2BlkSize);
      compute_residual_channel(ectx, tb, input, 2, x, y, log2BlkSize);
    }
    else if (blkIdx==3) {
      int x = tb.parent.x / ectx.sps.SubWidthC;
      int y = tb.parent.y / ectx.sps.SubHeightC;
      int log2BlkSize = tb.log2Size;
      compute_residual_channel(ectx, tb, input, 1, x, y, log2BlkSize);
      compute_residual_channel(ectx, tb, input, 2, x, y, log2BlkSize);
    }
  }
}
