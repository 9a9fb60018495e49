/*
 * Performs the residual step for an unsplit transform block. It forward-transforms and quantizes
 * each coded channel's residual, reconstructs the block into the encoder image, and estimates rate
 * and luma distortion. Chroma follows the same size and position rules as the residual step in
 * EAlgoTBSplit, so for intra blocks the residual buffers filled there must already exist.
 */
package com.fenrevia.image.heic.edata;

import com.fenrevia.image.heic.common.CtxTbl;
import com.fenrevia.image.heic.common.HImg;
import com.fenrevia.image.heic.common.HeicMath;
import com.fenrevia.image.heic.common.Transform;

class EAlgoTBTransform extends EAlgoTBResidual
{
  /**
   * Returns true at the first nonzero value among the first n entries; an n of zero gives false.
   */
  static boolean has_nonzero_value(int data[],int n)
  {
    for (int i=0;i<n;i++) { if (data[i]!=0) return true; }

    return false;
  }


  @Override public Etb analyze(EContext ectx,
                               CtxTbl ctxTbl, HImg input,
                               Etb tb,
                               int trafoDepth, int MaxTrafoDepth,
                               int IntraSplitFlag)
  {
    Ecb cb = tb.cb;

    // --- transform coefficients and reconstruct block

    tb.downPtr = tb;

    HImg img = ectx.img;
    int stride = img.getImageStride(  0);
    int out_l[]= img.getImagePlane   (0);
    int out_cb[]=img.getImagePlane   (1);
    int out_cr[]=img.getImagePlane   (2);

    int x0 = tb.x;
    int y0 = tb.y;
    int xBase = cb.x;    // cb base position
    int yBase = cb.y;

    int log2TbSize = tb.log2Size;
    compute_transform_coeffs(ectx, tb, input, x0,y0, log2TbSize, cb, 0);

    if (ectx.sps.chroma_format_idc == 3) {
      compute_transform_coeffs(ectx, tb, input, x0,y0, log2TbSize, cb, 1);
      compute_transform_coeffs(ectx, tb, input, x0,y0, log2TbSize, cb, 2);
    }
    else if (log2TbSize>2) {
      compute_transform_coeffs(ectx, tb, input, x0,y0, log2TbSize-1, cb, 1);
      compute_transform_coeffs(ectx, tb, input, x0,y0, log2TbSize-1, cb, 2);
    }
    else if (tb.blkIdx==3) {
      // The fourth 4x4 block codes chroma using the coding block's origin as its position.
      compute_transform_coeffs(ectx, tb, input, xBase,yBase, log2TbSize, cb, 1);
      compute_transform_coeffs(ectx, tb, input, xBase,yBase, log2TbSize, cb, 2);
    }

    // Runs after all channels have coefficients; the distortion below reads tb.reconstruction[0].
    tb.reconstruct(ectx.img, ectx.sps);

    // --- write data (CBFs)

    ECabacEstim estim = new ECabacEstim();
    estim.set_context_models(ctxTbl);

    tb.rate_withoutCbfChroma = 0;

    // Bits for a zero split flag are charged only when the flag is signaled.
    if (log2TbSize <= ectx.sps.Log2MaxTrafoSize  &&
        log2TbSize >  ectx.sps.Log2MinTrafoSize  &&
        trafoDepth < MaxTrafoDepth && ! (IntraSplitFlag!=0 && trafoDepth==0))
      {
        EContext.encode_split_transform_flag(estim, log2TbSize, 0);

        tb.rate_withoutCbfChroma +=  estim.getRDBits();
        estim.reset();
      }

    float luma_cbf_bits = 0;

      // The luma CBF is coded for intra blocks, at nonzero depth, or when a chroma CBF is set; in
      // any other case it adds nothing here.
      if (cb.predMode==0 || trafoDepth!=0
          || tb.cbf[1]!=0 || tb.cbf[2]!=0)
        {
          EContext.encode_cbf_luma(estim,
                                   trafoDepth==0,
                                   tb.cbf[0]);
          luma_cbf_bits=estim.getRDBits();
        }


      float bits=0;

      tb.rate_withoutCbfChroma += bits + luma_cbf_bits;
      estim.reset();

      // Total rate adds the recursive chroma CBF cost to the rate without chroma CBF.
      tb.rate = tb.rate_withoutCbfChroma +
        ectx.recursive_cbfChroma_rate(estim, tb,log2TbSize,trafoDepth);


    // --- luma distortion of the reconstruction

    int nPix   = 1<<log2TbSize;
    int[] pic  = input.getImagePlane(0);
    int stride2= input.getImageStride(0);
    // Distortion is the sum of squared luma differences only; chroma errors are not counted.
    tb.distortion = HeicMath.SSD(pic,  stride2,
                                 y0*stride2+x0,
                                 tb.reconstruction[0].mBuf,
                                 tb.reconstruction[0].getStride(), nPix,nPix);

    return tb;
  }


  /**
   * Transforms one channel's stored residual, quantizes it in place with the coding block's qp,
   * and sets the channel's CBF when any of its tbSize*tbSize coefficients, for example 64 at
   * log2TbSize 3, is nonzero.
   */
  void compute_transform_coeffs(EContext ectx, Etb tb, HImg input,
                                int x0,int y0,
                                int log2TbSize, Ecb cb,
                                int cIdx)
  {
    int xC=x0, yC=y0;
    int tbSize = 1<<log2TbSize;
    if (cIdx>0) {
      xC >>= 1;
      yC >>= 1;
    }

    // --- determine prediction mode

    int predMode = cb.predMode;

    // --- scratchpad memory

    int blk[] = new int[32*32];

    // --- get residual of the intra prediction

    int[] pred=null;

    // Only intra blocks have a residual buffer here; otherwise pred stays null and no forward
    // transform runs.
    if (predMode == 0)
      {
        pred = tb.residual[cIdx].mBuf;
      }

    // --- allocate memory for transform coefficients

    tb.alloc_coeff_memory(cIdx, tbSize);

    // --- transform coefficients (DST for 4x4 intra luma, DCT otherwise)

    boolean trType = cIdx==0 && log2TbSize==2 && predMode == 0;

    if (pred != null) {
      if (trType) Transform.fdst_4x4_8(tb.coeff[cIdx], pred,tbSize);
      else {
        // The second argument is log2TbSize-2, ranging from 0 for 4x4 to 3 for 32x32.
        Transform.fdct_8(tb.coeff[cIdx], log2TbSize-2, pred, tbSize);
      }
    }

    // --- quantize coefficients

    Transform.quantCoefficients(tb.coeff[cIdx], tb.coeff[cIdx],
                                log2TbSize,cb.qp, true);

    // --- set CBF

    tb.cbf[cIdx] = has_nonzero_value(tb.coeff[cIdx],1<<(log2TbSize<<1)) ? 1 : 0;
  }
}
