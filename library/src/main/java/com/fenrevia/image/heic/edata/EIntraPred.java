/*
 * Builds the intra-prediction samples for one colour component of a transform block, and derives
 * the three-entry candidate mode list used to code intra modes. decode_intra_prediction_from_tree
 * drives the prediction. fill_border_samples_from_tree sets the block geometry, preproc derives
 * neighbour availability and border extents, fillFromCtbtree copies reconstructed neighbour
 * pixels, and referenceSampleSubstitution fills the gaps. The border may then be smoothed before
 * the planar, DC or angular predictor writes the block. These steps pass state through instance
 * fields, so they must run in this order and one object serves one prediction at a time.
 */
package com.fenrevia.image.heic.edata;

import com.fenrevia.image.heic.common.HImg;
import com.fenrevia.image.heic.common.HeicMath;
import com.fenrevia.image.heic.common.Pps;
import com.fenrevia.image.heic.common.Sps;
import com.fenrevia.image.heic.common.Type;

import java.util.Arrays;

/** Holds methods for intra-prediction and acts as a buffer for intra-prediction data */
class EIntraPred {
  /**
   * Index of the top-left corner sample in the border arrays: the left sample of row k sits at
   * NOFFSET-1-k and the top sample of column k at NOFFSET+1+k, so a block of size nT uses
   * NOFFSET-2nT to NOFFSET+2nT.
   */
  private final static int NOFFSET = 300;

  /**
   * Block size and position in samples of the current component; for subsampled chroma these are
   * already halved.
   */
  int nT;
  int cIdx;
  int xB;
  int yB;
  /**
   * Number of left (nBottom) and top (nRight) border positions that lie inside the picture, capped
   * at 2*nT.
   */
  int nBottom;
  int nRight;
  /**
   * Count of border samples found available; it is compared with 4*nT+1 to detect a fully
   * available border.
   */
  int nAvail;
  /**
   * First available sample in scan order (bottom-left upwards, then the corner, then the top row
   * left to right), used when the bottom-most sample is missing.
   */
  int firstValue;
  /**
   * Per-position availability flags, indexed like out_border; only the range used by the current
   * block is cleared in preproc.
   */
  final boolean available[] = new boolean[557];
  int out_border[] = new int[557];
  final int refAng[] = new int[557];

  /**
   * Looks up the left (A) and above (B) neighbours; a missing, non-intra or PCM neighbour counts
   * as DC. The above neighbour also counts as DC when it lies in the CTB row above, because y-1
   * then falls below the CTB's top edge, rounded down to a multiple of the CTB size.
   */
  static void fillIntraPredModeCandidates(final int[] candModeList, final int x, final int y, final boolean availableA, final boolean availableB, final EtbMatrix ctbs, final Sps sps) {
    final int candIntraPredModeA;
    final int candIntraPredModeB;

    if(availableA == false) {
      candIntraPredModeA = Type.INTRA_DC;
    }
    else {
      final Ecb cbL = ctbs.getCB(x - 1, y);

      if(cbL.predMode != Type.MODE_INTRA || cbL.pcm_flag) {
        candIntraPredModeA = Type.INTRA_DC;
      }
      else {
        final Etb blkL = cbL.getTB(x - 1, y);
        candIntraPredModeA = blkL.intra_mode;
      }
    }

    if(availableB == false) {
      candIntraPredModeB = Type.INTRA_DC;
    }
    else {
      final Ecb cbA = ctbs.getCB(x, y - 1);

      if(cbA.predMode != Type.MODE_INTRA || cbA.pcm_flag) {
        candIntraPredModeB = Type.INTRA_DC;
      }
      else if(y - 1 < ((y >> sps.Log2CtbSizeY) << sps.Log2CtbSizeY)) {
        candIntraPredModeB = Type.INTRA_DC;
      }
      else {
        final Etb blkA = cbA.getTB(x, y - 1);
        candIntraPredModeB = blkA.intra_mode;
      }
    }

    fillIntraPredModeCandidates(candModeList, candIntraPredModeA, candIntraPredModeB);
  }

  /**
   * Equal modes below 2 give {planar, DC, 26}. An equal angular mode m gives m and its two angular
   * neighbours, wrapping within 2..33, e.g. m=10 gives {10, 9, 11} and m=2 gives {2, 33, 3}.
   * Otherwise the list is A, B, then the first of planar, DC or 26 not already present.
   */
  private static void fillIntraPredModeCandidates(final int[] candModeList, final int candIntraPredModeA, final int candIntraPredModeB) {
    if(candIntraPredModeA == candIntraPredModeB) {
      if(candIntraPredModeA < 2) {
        candModeList[0] = Type.INTRA_PLANAR;
        candModeList[1] = Type.INTRA_DC;
        candModeList[2] = Type.INTRA_ANGULAR_26;
      }
      else {
        candModeList[0] = candIntraPredModeA;
        candModeList[1] = 2 + ((candIntraPredModeA - 2 - 1 + 32) % 32);
        candModeList[2] = 2 + ((candIntraPredModeA - 2 + 1) % 32);
      }
      return;
    }

    candModeList[0] = candIntraPredModeA;
    candModeList[1] = candIntraPredModeB;

    if((candIntraPredModeA != Type.INTRA_PLANAR) && (candIntraPredModeB != Type.INTRA_PLANAR)) {
      candModeList[2] = Type.INTRA_PLANAR;
    }
    else if((candIntraPredModeA != Type.INTRA_DC) && (candIntraPredModeB != Type.INTRA_DC)) {
      candModeList[2] = Type.INTRA_DC;
    }
    else {
      candModeList[2] = Type.INTRA_ANGULAR_26;
    }
  }

  /** Compute border samples for intra prediction from the already coded neighbouring blocks.
   */
  void fillFromCtbtree(final HImg img, final Sps sps, final Pps pps, final Etb blkTb, final EtbMatrix ctbs) {

    // Converts the block origin to luma units so that z-scan addresses can be compared in the
    // minimum-transform-block grid.
    final int xBLuma = xB * SubWidth;
    final int yBLuma = yB * SubHeight;
    final int currBlockAddr = pps.MinTbAddrZS[(xBLuma >> sps.Log2MinTrafoSize) + (yBLuma >> sps.Log2MinTrafoSize) * sps.PicWidthInTbsY];

    // Walks the left column upward from its lowest in-picture row in steps of four samples. A
    // neighbour counts only if its z-scan address is not after the current block, which means it
    // is already reconstructed.
    for(int y = nBottom - 1; y >= 0; y -= 4) {
      if(availableLeft) {
        final int NBlockAddr = pps.MinTbAddrZS[((xB - 1) * SubWidth >> sps.Log2MinTrafoSize) + ((yB + y) * SubHeight >> sps.Log2MinTrafoSize) * sps.PicWidthInTbsY];
        boolean availableN = NBlockAddr <= currBlockAddr;
        final int xN = xB - 1;
        final int yN = yB + y;

        final Ecb cb = ctbs.getCB(xN * SubWidth, yN * SubHeight);
        if(pps.constrained_intra_pred_flag != 0)
          if(cb.predMode != Type.MODE_INTRA)
            availableN = false;

        if(availableN) {
          final EPixel pa = cb.transform_tree.getPixels(xN, yN, cIdx, img, sps);

          if(nAvail == 0) {
            firstValue = pa.getPix(yB + y, xB - 1);
          }

          for(int i = 0; i < 4; i++) {
            // Row yB+y-i lands at NOFFSET-1-(y-i), keeping the left samples of lower rows at lower
            // indices.
            available[NOFFSET - y + i - 1] = availableN;
            out_border[NOFFSET - y + i - 1] = pa.getPix(yB + y - i, xB - 1);
          }

          nAvail += 4;
        }
      }
    }

    if(availableTopLeft) {
      final int NBlockAddr = pps.MinTbAddrZS[((xB - 1) * SubWidth >> sps.Log2MinTrafoSize) + ((yB - 1) * SubHeight >> sps.Log2MinTrafoSize) * sps.PicWidthInTbsY];
      boolean availableN = NBlockAddr <= currBlockAddr;
      final int xN = xB - 1;
      final int yN = yB - 1;
      final Ecb cb = ctbs.getCB(xN * SubWidth, yN * SubHeight);

      if(pps.constrained_intra_pred_flag != 0)
        if(cb.predMode != Type.MODE_INTRA)
          availableN = false;

      if(availableN) {
        final EPixel pa = cb.transform_tree.getPixels(xN, yN, cIdx, img, sps);

        out_border[NOFFSET] = pa.getPix(yB - 1, xB - 1);
        available[NOFFSET] = availableN;

        if(nAvail == 0) {
          firstValue = out_border[NOFFSET];
        }

        nAvail++;
      }
    }

    // The first nT positions take the above block's availability and positions nT..2nT-1 take the
    // top-right's; each step of four samples is checked separately.
    for(int x = 0; x < nRight; x += 4) {
      final boolean borderAvailable;
      if(x < nT) {
        borderAvailable = availableTop;
      }
      else {
        borderAvailable = availableTopRight;
      }

      if(borderAvailable) {
        final int NBlockAddr = pps.MinTbAddrZS[((xB + x) * SubWidth >> sps.Log2MinTrafoSize) + ((yB - 1) * SubHeight >> sps.Log2MinTrafoSize) * sps.PicWidthInTbsY];
        boolean availableN = NBlockAddr <= currBlockAddr;
        final int xN = xB + x;
        final int yN = yB - 1;
        final Ecb cb = ctbs.getCB(xN * SubWidth, yN * SubHeight);

        if(pps.constrained_intra_pred_flag != 0)
          if(cb.predMode != Type.MODE_INTRA)
            availableN = false;

        if(availableN) {
          EPixel pa = cb.transform_tree.getPixels(xN, yN, cIdx, img, sps);

          if(nAvail == 0) {
            firstValue = pa.getPix(yB - 1, xB + x);
          }

          for(int i = 0; i < 4; i++) {
            out_border[NOFFSET + x + i + 1] = pa.getPix(yB - 1, xB + x + i);
            available[NOFFSET + x + i + 1] = availableN;
          }

          nAvail += 4;
        }
      }
    }
  }

  /** Fill border pixels for the intra prediction of a transform block.
   */
  void fill_border_samples_from_tree(final HImg img, final Sps sps, final Pps pps, final Etb tb, final EtbMatrix ctbs, final int cIdx, final int[] out_border) {
    // For chroma other than 4:4:4, the position and size are halved. A 4x4 luma block instead
    // takes its parent's origin with nT=4, so the four small luma blocks share one 4x4 chroma
    // block.
    int xB = 0;
    int yB = 0;
    int nT = 1 << tb.log2Size;

    xB = tb.x;
    yB = tb.y;

    if((sps.chroma_format_idc != 3) && (cIdx > 0)) {
      xB >>= 1;
      yB >>= 1;
      nT >>= 1;

      if(tb.log2Size == 2) {
        xB = tb.parent.x >> 1;
        yB = tb.parent.y >> 1;
        nT = 4;
      }
    }

    this.nT = nT;
    this.cIdx = cIdx;
    this.xB = xB;
    this.yB = yB;
    // border samples are written into the caller's array
    this.out_border = out_border;
    // All four directions start as available; preproc only clears flags, so this reset must come
    // before it.
    this.availableLeft = true;
    this.availableTop = true;
    this.availableTopRight = true;
    this.availableTopLeft = true;

    preproc(img, sps, pps);

    fillFromCtbtree(img, sps, pps, tb, ctbs);
    referenceSampleSubstitution(img);
  }

  /** Replaces unavailable border samples with the nearest available ones, or mid-grey if none exist. */
  void referenceSampleSubstitution(final HImg img) {
    final int bit_depth = img.getBitDepth(cIdx);

    // A full border (4*nT+1 samples) needs no change. With no samples at all, every position gets
    // half the range, e.g. 128 for 8-bit. Otherwise a missing bottom-most sample takes firstValue,
    // and each later gap copies its predecessor, so values spread upward and then rightward.
    if(nAvail != (4 * nT + 1)) {
      if(nAvail == 0) {
        Arrays.fill(out_border, NOFFSET - 2 * nT, NOFFSET + 2 * nT + 1, 1 << (bit_depth - 1));
      }
      else {
        if(!available[NOFFSET + (-2 * nT)]) {
          out_border[NOFFSET - 2 * nT] = firstValue;
        }

        for(int i = -2 * nT + 1; i <= 2 * nT; i++) {
          if(!available[NOFFSET + i]) {
            out_border[NOFFSET + i] = out_border[NOFFSET + i - 1];
          }
        }
      }
    }
  }

  int SubWidth;
  int SubHeight;

  boolean availableLeft;
  boolean availableTop;
  boolean availableTopRight;
  boolean availableTopLeft;

  /**
   * Derives neighbour availability across picture, slice and tile boundaries.
   */
  void preproc(final HImg img, final Sps sps, final Pps pps) {
    // Chroma subsampling factors, used to map component coordinates back to luma for slice, tile
    // and z-scan lookups.
    this.SubWidth = (cIdx == 0) ? 1 : sps.SubWidthC;
    this.SubHeight = (cIdx == 0) ? 1 : sps.SubHeightC;

    final int xBLuma = xB * SubWidth;
    final int yBLuma = yB * SubHeight;
    final int log2CtbSize = sps.Log2CtbSizeY;
    final int picWidthInCtbs = sps.PicWidthInCtbsY;

    // Picture edges rule out neighbours first; a flag already false yields -1 below, which stays
    // unequal to the current slice or tile id.
    if(xBLuma == 0) {
      availableLeft = false;
      availableTopLeft = false;
    }
    if(yBLuma == 0) {
      availableTop = false;
      availableTopLeft = false;
      availableTopRight = false;
    }

    // The top-right neighbour is also cut when the block's right edge reaches the picture width.
    if((xBLuma + nT * SubWidth) >= sps.pic_width_in_luma_samples) {
      availableTopRight = false;
    }

    final int xCurrCtb = xBLuma >> log2CtbSize;
    final int yCurrCtb = yBLuma >> log2CtbSize;
    final int xLeftCtb = (xBLuma - 1) >> log2CtbSize;
    final int xRightCtb = (xBLuma + nT * SubWidth) >> log2CtbSize;
    final int yTopCtb = (yBLuma - 1) >> log2CtbSize;

    final int currCTBSlice = img.getSliceAddrRS(xCurrCtb, yCurrCtb);
    final int leftCTBSlice = (availableLeft) ? img.getSliceAddrRS(xLeftCtb, yCurrCtb) : -1;
    final int topCTBSlice = (availableTop) ? img.getSliceAddrRS(xCurrCtb, yTopCtb) : -1;
    final int toprightCTBSlice = (availableTopRight) ? img.getSliceAddrRS(xRightCtb, yTopCtb) : -1;
    final int topleftCTBSlice = (availableTopLeft) ? img.getSliceAddrRS(xLeftCtb, yTopCtb) : -1;

    final int currCTBTileID = pps.TileIdRS[xCurrCtb + yCurrCtb * picWidthInCtbs];
    final int leftCTBTileID = (availableLeft) ? pps.TileIdRS[xLeftCtb + yCurrCtb * picWidthInCtbs] : -1;
    final int topCTBTileID = (availableTop) ? pps.TileIdRS[xCurrCtb + yTopCtb * picWidthInCtbs] : -1;
    final int topleftCTBTileID = (availableTopLeft) ? pps.TileIdRS[xLeftCtb + yTopCtb * picWidthInCtbs] : -1;
    final int toprightCTBTileID = (availableTopRight) ? pps.TileIdRS[xRightCtb + yTopCtb * picWidthInCtbs] : -1;

    // A neighbour in another slice or tile is unavailable even if it was already decoded.
    if((leftCTBSlice != currCTBSlice) || (leftCTBTileID != currCTBTileID)) {
      availableLeft = false;
    }
    if((topCTBSlice != currCTBSlice) || (topCTBTileID != currCTBTileID)) {
      availableTop = false;
    }
    if((topleftCTBSlice != currCTBSlice) || (topleftCTBTileID != currCTBTileID)) {
      availableTopLeft = false;
    }
    if((toprightCTBSlice != currCTBSlice) || (toprightCTBTileID != currCTBTileID)) {
      availableTopRight = false;
    }

    // Rounds the remaining picture height up to component rows, e.g. Height 100, yB 40, SubHeight
    // 2: (20+1)/2 = 10, then caps it at 2*nT.
    nBottom = img.Height - yB * SubHeight;
    nBottom = (nBottom + SubHeight - 1) / SubHeight;
    if(nBottom > 2 * nT) {
      nBottom = 2 * nT;
    }

    nRight = img.Width - xB * SubWidth;
    nRight = (nRight + SubWidth - 1) / SubWidth;
    if(nRight > 2 * nT) {
      nRight = 2 * nT;
    }

    nAvail = 0;
    // Clears the 4*nT+1 flags around NOFFSET and restarts the count for this block.
    Arrays.fill(available, NOFFSET - 2 * nT, NOFFSET - 2 * nT + 4 * nT + 1, false);
  }

  /**
   * Computes the intra prediction of one colour component of a transform block.
   */
  void decode_intra_prediction_from_tree(final HImg img, final Sps sps, final Pps pps, final Etb tb, final EtbMatrix ctbs, final int cIdx) {
    final int intraPredMode;

    if(cIdx == 0) {
      intraPredMode = tb.intra_mode;
    }
    else {
      intraPredMode = tb.intra_mode_chroma;
    }

    final int[] dst = tb.intra_prediction[cIdx].mBuf;
    final int dstStride = tb.intra_prediction[cIdx].mStride;
    final int dstOffset = tb.intra_prediction[cIdx].mp;

    final int[] border_pixels = new int[557];

    fill_border_samples_from_tree(img, sps, pps, tb, ctbs, cIdx, border_pixels);

    int nT = 1 << tb.log2Size;

    // The size is halved only for 4:2:0 blocks above 4x4, matching the nT=4 chroma case in
    // fill_border_samples_from_tree.
    if((cIdx > 0) && (tb.log2Size > 2) && (sps.chroma_format_idc == 1)) {
      nT = nT >> 1;
    }

    // Border smoothing applies to luma, or to chroma only when ChromaArrayType is 3.
    if((sps.intra_smoothing_disabled_flag == 0) && ((cIdx == 0) || (sps.ChromaArrayType == 3))) {
      intraPredictionSampleFiltering(sps, border_pixels, nT, cIdx, intraPredMode);
    }

    switch(intraPredMode) {
      case Type.INTRA_PLANAR:
        intraPredictionPlanar(dst, dstOffset, dstStride, nT, cIdx, border_pixels);
        break;
      case Type.INTRA_DC:
        intraPredictionDC(dst, dstOffset, dstStride, nT, cIdx, border_pixels);
        break;
      default:
        final int bit_depth = img.getBitDepth(cIdx);
        // With implicit RDPCM enabled and transquant bypass on this block, the edge filters of
        // modes 26 and 10 are skipped.
        final boolean disableIntraBoundaryFilter = (sps.implicit_rdpcm_enabled_flag != 0 && tb.cb.cu_transquant_bypass_flag);
        intraPredictionAngular(dst, dstOffset, dstStride, bit_depth, disableIntraBoundaryFilter, tb.x, tb.y, intraPredMode, nT, cIdx, border_pixels);
    }
  }

  /**
   * Smooths the border samples, using bi-linear interpolation for strong smoothing.
   */
  private void intraPredictionSampleFiltering(final Sps sps, final int[] p, final int nT, final int cIdx, final int intraPredMode) {
    int filterFlag;

    if((intraPredMode == Type.INTRA_DC) || (nT == 4)) {
      filterFlag = 0;
    }
    else {
      // Distance from the vertical mode 26 or the horizontal mode 10. For example, mode 12 gives
      // 2, which filters at nT=16 (>1) but not at nT=8 (>7).
      int minDistVerHor = Math.min(Math.abs(intraPredMode - 26), Math.abs(intraPredMode - 10));

      switch(nT) {
        case 8:
          filterFlag = (minDistVerHor > 7) ? 1 : 0;
          break;
        case 16:
          filterFlag = (minDistVerHor > 1) ? 1 : 0;
          break;
        case 32:
          filterFlag = (minDistVerHor > 0) ? 1 : 0;
          break;
        case 64:
          filterFlag = 0;
          break;
        default:
          filterFlag = 0;
      }
    }

    if(filterFlag != 0) {
      // Strong smoothing applies only to 32x32 luma blocks whose left and top borders are nearly
      // linear: each end plus the corner minus twice the midpoint must stay below
      // 1<<(BitDepthY-5), e.g. 8 for 8-bit.
      final int biIntFlag = ((sps.strong_intra_smoothing_enabled_flag != 0) && (cIdx == 0) && (nT == 32) && (Math.abs(p[NOFFSET] + p[NOFFSET + 64] - 2 * p[NOFFSET + 32]) < (1 << (sps.BitDepthY - 5))) && (Math.abs(p[NOFFSET] + p[NOFFSET - 64] - 2 * p[NOFFSET - 32]) < (1 << (sps.BitDepthY - 5)))) ? 1 : 0;

      final int[] pF = new int[429];

      if(biIntFlag != 0) {
        pF[NOFFSET + (-2 * nT)] = p[NOFFSET - 2 * nT];
        pF[NOFFSET + 2 * nT] = p[NOFFSET + 2 * nT];
        pF[NOFFSET] = p[NOFFSET];

        for(int i = 1; i <= 63; i++) {
          // Linear interpolation from the corner to the sample 64 away, in 1/64 steps with
          // rounding.
          pF[NOFFSET - i] = p[NOFFSET] + ((i * (p[NOFFSET - 64] - p[NOFFSET]) + 32) >> 6);
          pF[NOFFSET + i] = p[NOFFSET] + ((i * (p[NOFFSET + 64] - p[NOFFSET]) + 32) >> 6);
        }
      }
      else {
        pF[NOFFSET + (-2 * nT)] = p[NOFFSET - 2 * nT];
        pF[NOFFSET + 2 * nT] = p[NOFFSET + 2 * nT];

        for(int i = -(2 * nT - 1); i <= 2 * nT - 1; i++) {
          // A [1,2,1]/4 filter, e.g. 100,104,108 gives (108+208+100+2)>>2 = 104. The two end
          // samples stay unfiltered.
          pF[NOFFSET + i] = (p[NOFFSET + i + 1] + 2 * p[NOFFSET + i] + p[NOFFSET + i - 1] + 2) >> 2;
        }
      }

      // Filtering reads p while writing pF, so every output uses the unfiltered neighbours. Only
      // then is the result copied back.
      System.arraycopy(pF, NOFFSET - 2 * nT, p, NOFFSET - 2 * nT, 4 * nT + 1);
    }
  }

  /**
   * Planar intra prediction.
   */
  private void intraPredictionPlanar(final int[] dst, final int dstOffset, final int dstStride, final int nT, final int cIdx, final int[] p) {
    final int Log2_nT = HeicMath.log2(nT);
    for(int y = 0; y < nT; y++) {
      for(int x = 0; x < nT; x++) {
        // Sums two linear blends, left sample to top-right and top sample to bottom-left, then
        // divides by 2*nT with rounding via the shift by log2(nT)+1.
        dst[dstOffset + x + y * dstStride] = ((nT - 1 - x) * p[NOFFSET - 1 - y] + (x + 1) * p[NOFFSET + 1 + nT] + (nT - 1 - y) * p[NOFFSET + 1 + x] + (y + 1) * p[NOFFSET - 1 - nT] + nT) >> (Log2_nT + 1);
      }
    }
  }

  /**
   * DC intra prediction.
   */
  private void intraPredictionDC(final int[] dst, final int dstOffset, final int dstStride, final int nT, final int cIdx, final int[] p) {
    final int Log2_nT = HeicMath.log2(nT);

    // Rounded mean of the nT top and nT left samples, e.g. nT=4 with all 100: (800+4)>>3 = 100.
    int dcVal = 0;
    for(int i = 0; i < nT; i++) {
      dcVal += p[NOFFSET + i + 1];
      dcVal += p[NOFFSET - i - 1];
    }
    dcVal += nT;
    dcVal >>= Log2_nT + 1;

    // Small luma blocks blend their first row and column 1:3 with the adjacent border, and the
    // corner 1:2:1.
    if((cIdx == 0) && (nT < 32)) {
      dst[dstOffset] = (p[NOFFSET - 1] + 2 * dcVal + p[NOFFSET + 1] + 2) >> 2;

      for(int x = 1; x < nT; x++) {
        dst[dstOffset + x] = (p[NOFFSET + x + 1] + 3 * dcVal + 2) >> 2;
      }

      for(int y = 1; y < nT; y++) {
        dst[dstOffset + y * dstStride] = (p[NOFFSET - y - 1] + 3 * dcVal + 2) >> 2;
      }

      for(int y = 1; y < nT; y++) {
        for(int x = 1; x < nT; x++) {
          dst[dstOffset + x + y * dstStride] = dcVal;
        }
      }
    }
    else {
      for(int y = 0; y < nT; y++) {
        for(int x = 0; x < nT; x++) {
          dst[dstOffset + x + y * dstStride] = dcVal;
        }
      }
    }
  }

  /**
   * Angular intra prediction.
   */
  private void intraPredictionAngular(final int[] dst, final int dstOffset, final int dstStride, final int bit_depth, final boolean disableIntraBoundaryFilter, final int xB0, final int yB0, final int intraPredMode, final int nT, final int cIdx, final int[] p) {
    // refAng is a shared field, so it is cleared before each use.
    Arrays.fill(refAng, 0);

    final int intraPredAngle = Type.INTRA_PRED_ANGLES[intraPredMode];

    // Vertical modes project each row onto the top border, with refAng[NOFFSET] as the corner. A
    // negative angle extends the reference leftward using left-column samples picked through
    // invAngle.
    if(intraPredMode >= 18) { // Modes 18 to 34
      for(int x = 0; x <= nT; x++) {
        refAng[NOFFSET + x] = p[NOFFSET + x];
      }

      if(intraPredAngle < 0) {
        final int invAngle = Type.INV_ANGLES[intraPredMode - 11];
        if((nT * intraPredAngle) >> 5 < -1) {
          for(int x = ((nT * intraPredAngle) >> 5); x <= -1; x++) {
            final int xx = (x * invAngle + 128) >> 8;
            refAng[NOFFSET + x] = p[NOFFSET - xx];
          }
        }
      }
      else {
        for(int x = nT + 1; x <= 2 * nT; x++) {
          refAng[NOFFSET + x] = p[NOFFSET + x];
        }
      }

      for(int y = 0; y < nT; y++) {
        for(int x = 0; x < nT; x++) {
          // The shift is arithmetic, so negative angles floor: angle -5 on row 0 gives iIdx -1 and
          // iFact 27. A fraction blends two references in 1/32 steps; a zero fraction copies one.
          final int iIdx = ((y + 1) * intraPredAngle) >> 5;
          final int iFact = ((y + 1) * intraPredAngle) & 31;
          if(iFact != 0) {
            dst[dstOffset + x + y * dstStride] = ((32 - iFact) * refAng[NOFFSET + x + iIdx + 1] + iFact * refAng[NOFFSET + x + iIdx + 2] + 16) >> 5;
          }
          else {
            dst[dstOffset + x + y * dstStride] = refAng[NOFFSET + x + iIdx + 1];
          }
        }
      }

      if((intraPredMode == 26) && (cIdx == 0) && (nT < 32) && !disableIntraBoundaryFilter) {
        for(int y = 0; y < nT; y++) {
          // Mode 26 shifts column 0 by half the left sample's difference from the corner, clipped
          // to the bit depth.
          dst[dstOffset + 0 + y * dstStride] = HeicMath.clipBitDepth(p[NOFFSET + 1] + ((p[NOFFSET - 1 - y] - p[NOFFSET]) >> 1), bit_depth);
        }
      }
    }
    else { // Modes 2 to 17
      // Horizontal modes mirror the vertical case with x and y swapped, taking the reference from
      // the left column.
      for(int x = 0; x <= nT; x++) {
        refAng[NOFFSET + x] = p[NOFFSET - x];
      }

      if(intraPredAngle < 0) {
        final int invAngle = Type.INV_ANGLES[intraPredMode - 11];
        if((nT * intraPredAngle) >> 5 < -1) {
          for(int x = ((nT * intraPredAngle) >> 5); x <= -1; x++) {
            final int xx = (x * invAngle + 128) >> 8;
            refAng[NOFFSET + x] = p[NOFFSET + xx];
          }
        }
      }
      else {
        for(int x = nT + 1; x <= 2 * nT; x++) {
          refAng[NOFFSET + x] = p[NOFFSET - x];
        }
      }

      for(int y = 0; y < nT; y++) {
        for(int x = 0; x < nT; x++) {
          final int iIdx = ((x + 1) * intraPredAngle) >> 5;
          final int iFact = ((x + 1) * intraPredAngle) & 31;
          if(iFact != 0) {
            dst[dstOffset + x + y * dstStride] = ((32 - iFact) * refAng[NOFFSET + y + iIdx + 1] + iFact * refAng[NOFFSET + y + iIdx + 2] + 16) >> 5;
          }
          else {
            dst[dstOffset + x + y * dstStride] = refAng[NOFFSET + y + iIdx + 1];
          }
        }
      }

      if((intraPredMode == 10) && (cIdx == 0) && (nT < 32) && !disableIntraBoundaryFilter) {
        for(int x = 0; x < nT; x++) {
          dst[dstOffset + x] = HeicMath.clipBitDepth(p[NOFFSET - 1] + ((p[NOFFSET + 1 + x] - p[NOFFSET]) >> 1), bit_depth);
        }
      }
    }
  }

  // Returns the index of mode in the candidate list, or the negative-coded remaining mode
  int find_intra_pred_mode(final int mode, final int[] candModeList) {

    // A match returns its index, 0 to 2.
    for(int i = 0; i < 3; i++) {
      if(candModeList[i] == mode) {
        return i;
      }
    }

    //sort [ 3 ]
    if(candModeList[0] > candModeList[1]) {
      int temp = candModeList[0];
      candModeList[0] = candModeList[1];
      candModeList[1] = temp;
    }
    if(candModeList[0] > candModeList[2]) {
      int temp = candModeList[0];
      candModeList[0] = candModeList[2];
      candModeList[2] = temp;
    }
    if(candModeList[1] > candModeList[2]) {
      int temp = candModeList[1];
      candModeList[1] = candModeList[2];
      candModeList[2] = temp;
    }

    int intraMode = mode;

    // Scans from the largest candidate down, decrementing for each candidate at or below the mode,
    // e.g. list {9,10,11} and mode 12 gives 9. The result is returned as -(9+1) = -10, so it
    // cannot be confused with an index.
    for(int i = 2; i >= 0; i--) {
      if(intraMode >= candModeList[i]) {
        intraMode--;
      }
    }

    return (-intraMode - 1);
  }
}
