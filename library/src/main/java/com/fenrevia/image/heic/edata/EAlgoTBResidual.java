/*
 * Declares the residual step that EAlgoTBSplit calls for the unsplit option; this analyze only
 * prints a message and returns null, and EAlgoTBTransform overrides it.
 */
package com.fenrevia.image.heic.edata;

import com.fenrevia.image.heic.common.CtxTbl;
import com.fenrevia.image.heic.common.HImg;

class EAlgoTBResidual implements EAlgoTB
{
  @Override public Etb analyze(EContext ectx,
                               CtxTbl ctxTbl, HImg input,
                               Etb tb,
                               int TrafoDepth, int MaxTrafoDepth,
                               int IntraSplitFlag)
  {
    System.out.println("should not be called");
    return null;
  }
}
