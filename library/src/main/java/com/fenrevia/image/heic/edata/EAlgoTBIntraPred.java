/*
 * Chooses the intra prediction mode for a transform block. It tries each enabled mode of the 35 in
 * full, hands each trial node to the split analyzer set through setChildAlgo, and adds the bits
 * needed to signal that mode. A mode is chosen only at the top of an intra coding block, or at
 * depth 1 when the block is split into four parts; everywhere else the call passes straight to the
 * split analyzer. The enabled-mode flags set by the enable and disable methods decide which trials
 * are computed, and ECodingOptions keeps the trial with the lowest rate-distortion cost.
 */
package com.fenrevia.image.heic.edata;

import com.fenrevia.image.heic.common.CtxTbl;
import com.fenrevia.image.heic.common.HImg;

class EAlgoTBIntraPred implements EAlgoTB
{
  EAlgoTBSplit mTBSplitAlgo;

  /**
   * Every mode starts enabled; mTBSplitAlgo stays null until setChildAlgo is called, and analyze
   * needs it set.
   */
  public EAlgoTBIntraPred() { enableAllIntraPredModes(); }


  @Override public Etb analyze(EContext ectx,
                               CtxTbl ctxTbl, HImg input,
                               Etb tb,
                               int TrafoDepth, int MaxTrafoDepth, int IntraSplitFlag)
  {
    Ecb cb = tb.cb;

    // intra prediction mode is chosen at the top of an intra CB (or of each NxN part)
    boolean selectIntraPredMode;
    // Selection happens once per block: at depth 0 for partMode 0, or at depth 1 for partMode 3,
    // where each of the four parts picks its own mode.
    selectIntraPredMode =  cb.predMode==0 && cb.partMode==0 && TrafoDepth==0;
    selectIntraPredMode |= cb.predMode==0 && cb.partMode==3 && TrafoDepth==1;

    if (selectIntraPredMode) {
      ECodingOptions options = new ECodingOptions(ectx,tb,ctxTbl);

      // --- create all options but those we do not check

      int nPredModesEnabled = 35;
      ECodingOption[] option = new ECodingOption[nPredModesEnabled];
      // Loops over all 35 mode indices, not the mPredMode list, and creates one option per index
      // whose flag says whether that mode is computed.
      for (int i=0;i<nPredModesEnabled;i++) {
        boolean computeIntraMode = isPredModeEnabled(i);
        option[i] = options.new_option(computeIntraMode);
      }

      options.start();

      // --- get the intra-prediction-mode candidates

      int candidates[] = new int[3];
      EIntraPred eIntraPred = ectx.eIntraPred;
      // Fills three candidate modes for this position; the two flags are true only when the block
      // is not on the left or top picture edge.
      EIntraPred.fillIntraPredModeCandidates(candidates, tb.x,tb.y,
                                             tb.x>0, tb.y>0, ectx.ctbs,
                                             ectx.sps);

      // --- compute all intra prediction modes and residual quadtrees

      for (int i=0;i<nPredModesEnabled;i++) {
        // Indices whose slot new_option left null are skipped.
        if (option[i] == null) continue;

        int intraMode = i;

        option[i].begin();
        Etb tb_option = (Etb)option[i].get_node();

        tb_option.downPtr = tb_option;

        tb_option.intra_mode = intraMode;
        int intraModeC;
        // With a split coding block and chroma other than ChromaArrayType 3, chroma takes the mode
        // stored in the parent's first child rather than this option's luma mode.
        if (cb.partMode!=0 && ectx.sps.ChromaArrayType != 3) {
          intraModeC = tb_option.parent.children[0].intra_mode;
        } else {
          intraModeC = intraMode;
        }
        tb_option.intra_mode_chroma = intraModeC;

        tb_option = mTBSplitAlgo.analyze(ectx,
                                         option[i].get_context(),
                                         input,
                                         tb_option,
                                         TrafoDepth, MaxTrafoDepth,
                                         IntraSplitFlag);
        option[i].set_node(tb_option);


        // --- compute rate for signaling intra prediction mode

        float intraPredModeBits = get_intra_pred_mode_bits(candidates,
                                                           intraMode, intraModeC,
                                                           option[i].get_context(),
                                                           tb_option.blkIdx==0);
        // Both rate fields get the signaling bits, so compute_rdo_costs compares options including
        // the cost of naming the mode.
        tb_option.rate_withoutCbfChroma += intraPredModeBits;
        tb_option.rate += intraPredModeBits;

        option[i].end();
      }

      // --- which node yields lowest rate+distortion costs

      options.compute_rdo_costs();
      // The winning node replaces tb and is what the caller receives.
      tb = (Etb)options.return_best_rdo_node();
    }
    else {
      tb = mTBSplitAlgo.analyze(ectx, ctxTbl,
                                input, tb,
                                TrafoDepth, MaxTrafoDepth, IntraSplitFlag);
    }

    return tb;
  }


  int mPredMode[] = new int[35];
  boolean mPredMode_enabled[] = new boolean[35];
  int mNumPredModesEnabled;

  void enableAllIntraPredModes()
  {
    for (int i=0;i<35;i++) {
      mPredMode_enabled[i] = true;
      mPredMode[i]=i;
    }
    mNumPredModesEnabled = 35;
  }

  void disableAllIntraPredModes()
  {
    for (int i=0;i<35;i++) {
      mPredMode_enabled[i] = false;
    }
    mNumPredModesEnabled = 0;
  }

  /**
   * Appends the mode to the mPredMode list only if it is not yet enabled, so duplicates are
   * ignored; a mode outside 0..34 throws an index exception.
   */
  void enableIntraPredMode(int mode)
  {
    if (!mPredMode_enabled[mode]) {
      mPredMode[mNumPredModesEnabled] = mode;
      mPredMode_enabled[mode] = true;
      mNumPredModesEnabled++;
    }
  }

  /**
   * Subset 0 adds every missing mode to the current set; subsets 1 to 3 first clear all modes and
   * then keep four, one or one mode; any other value changes nothing.
   */
  void enableIntraPredModeSubset(int subset)
  {
    switch (subset) {
    case 0: for (int i=0;i<35;i++) enableIntraPredMode(i); break;
    case 1:
      disableAllIntraPredModes();
      enableIntraPredMode(1); // DC
      enableIntraPredMode(0); // PLANAR
      enableIntraPredMode(10); // HOR
      enableIntraPredMode(26); // VER
      break;
    case 2: disableAllIntraPredModes(); enableIntraPredMode(1); break;
    case 3: disableAllIntraPredModes(); enableIntraPredMode(0); break;
    }
  }

  int getPredMode(int idx) { return mPredMode[idx]; }
  int nPredModesEnabled() { return mNumPredModesEnabled; }
  boolean isPredModeEnabled(int mode) { return mPredMode_enabled[mode]; }


  void setChildAlgo(EAlgoTBSplit algo) { mTBSplitAlgo = algo; }


  /**
   * The fixed part is 1, 2, 2 or 5 bits depending on whether the mode equals candidate 0, 1, 2 or
   * none of them, and the CABAC estimate of one flag bin is added. For example, a mode equal to
   * candidates[1] gives 2 plus the estimate for bin 1 under context 12.
   */
  static float get_intra_pred_mode_bits(int candidates[], int intraMode, int intraModeC,
                                        CtxTbl ctxTbl, boolean includeChroma)
  {
    float rate;
    int   enc_bin;
    
    if (candidates[0] == intraMode) {
      rate    = 1;
      enc_bin = 1;
    }
    else if (candidates[1] == intraMode) {
      rate    = 1+1;
      enc_bin = 1;
    }
    else if (candidates[2] == intraMode) {
      rate    = 1+1;
      enc_bin = 1;
    }
    else {
      rate    = 1+4;
      enc_bin = 0;
    }

    
    ECabacEstim estim = new ECabacEstim();
    estim.set_context_models(ctxTbl);

    estim.write_CABAC_bit(12, enc_bin);

    // The caller passes true only for the node with blkIdx 0, so the chroma bin is counted once.
    if (includeChroma) {
      estim.write_CABAC_bit(13, 0);
    }

    rate += estim.getRDBits();

    return rate;
  }
}
