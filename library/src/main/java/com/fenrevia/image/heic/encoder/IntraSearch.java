/*
 * Trial-codes one transform leaf and fills in the numbers that CandidateList.updateCosts weighs.
 * transformChroma quantises each plane's residual and sets its cbf. The node then writes its
 * reconstruction into encoder.picture. Rate terms go into cost and offsetX, and the luma squared
 * error goes into offsetY.
 */
package com.fenrevia.image.heic.encoder;

import com.fenrevia.image.heic.cabac.CodingTree;
import com.fenrevia.image.heic.cabac.PictureDecoder;
import com.fenrevia.image.heic.cabac.TransformUtil;

final class IntraSearch extends StubTransformSearch {

    /**
     * Only the first n entries are checked; n = 0 gives false.
     */
    private static boolean hasNonZero(int[] coefs, int n) {
        for (int i = 0; i < n; ++i) {
            if (coefs[i] != 0)
                return true;
        }
        return false;
    }

    @Override
    public final TransformTree search(HeicEncoder2 encoder, CodingTree contexts, PictureDecoder decoder, TransformTree node, int splitDepth, int maxSplitDepth, int errorFlag) {
        CodingUnit cu = node.codingUnit;
        node.previous = node;
        int startX = node.width;
        int startY = node.height;
        int cuX = cu.width;
        int cuY = cu.height;
        int log2Size = node.channels;

        // Transform and quantize the residual of each plane
        transformChroma(node, startX, startY, log2Size, cu, 0);
        // With chromaIdc 3, chroma is coded at the luma size. Otherwise chroma is half size, and
        // 4x4 luma brings chroma only with the fourth block (interSplit 3), coded at 4x4.
        if (encoder.sps.chromaIdc == 3) {
            transformChroma(node, startX, startY, log2Size, cu, 1);
            transformChroma(node, startX, startY, log2Size, cu, 2);
        } else if (log2Size > 2) {
            transformChroma(node, startX, startY, log2Size - 1, cu, 1);
            transformChroma(node, startX, startY, log2Size - 1, cu, 2);
        } else if (node.interSplit == 3) {
            transformChroma(node, cuX, cuY, log2Size, cu, 1);
            transformChroma(node, cuX, cuY, log2Size, cu, 2);
        }

        node.encodeLeaves(encoder.picture, encoder.sps);
        // later blocks of the search predict from this trial reconstruction
        node.writeResidual(encoder.picture, encoder.sps);

        CostCounter split_flag_cost = new CostCounter();
        split_flag_cost.contexts = contexts;
        node.cost = 0;
        // A split_transform_flag of 0 is costed only where a split is possible. That means size
        // above log2MinTb and at most log2MaxTb, depth below the limit, and not depth 0 when
        // errorFlag is set.
        if (log2Size <= encoder.sps.log2MaxTb && log2Size > encoder.sps.log2MinTb && splitDepth < maxSplitDepth && (errorFlag == 0 || splitDepth != 0)) {
            HeicEncoder2.encodeSplitTransform(split_flag_cost, log2Size, 0);
            node.cost += split_flag_cost.bitsCost();
            split_flag_cost.bits = 0;
        }

        float r2 = 0;
        // cbf_luma is costed for predMode 0, for any depth below the top, or when either chroma
        // cbf is set.
        if (cu.predMode == 0 || splitDepth != 0 || (node.cbf[1] | node.cbf[2]) != 0) {
            HeicEncoder2.encodeCbfLuma(split_flag_cost, splitDepth == 0, node.cbf[0]);
            r2 += split_flag_cost.bitsCost();
        }
        node.cost += r2;
        split_flag_cost.bits = 0;

        // offsetX is the rate and offsetY the distortion; updateCosts forms offsetY + lambda *
        // offsetX.
        node.offsetX = node.cost + encoder.measureBits(split_flag_cost, node, log2Size, splitDepth);

        // Squared error of the reconstructed luma block
        int size = 1 << log2Size;
        int[] plane = decoder.getPlane(0);
        int planeStride = decoder.getDecodedWidth(0);
        int planeOffset = startX + startY * planeStride;
        int[] predDst = node.transforms[0].coefs;
        int predStride = node.transforms[0].stride;


        int predOffset = 0;
        int srcOffset = planeOffset;


        int j = 0;
        int[] src = plane;
        int[] pred = predDst;
        int n = size;
        // Source rows use the decoded width as stride, while transforms[0] rows use that buffer's
        // own stride.
        for (int row = 0; row < n; row++) {
            for (int col = 0; col < n; col++) {
                int src_c = src[srcOffset + row * planeStride + col];
                int pred_c = pred[predOffset + row * predStride + col];
                int val = src_c - pred_c;
                j += val * val;
            }
        }
        node.offsetY = j;
        return node;
    }

    private static void transformChroma(TransformTree sequence, int x0, int y0, int log2Size, CodingUnit eParams, int planeIndex) {
        int size = 1 << log2Size;
        int isIntra = eParams.predMode;
        int[] src = null;
        // Only predMode 0 loads a residual; otherwise the coefficients from allocCoeffs are
        // quantised as they are.
        if (isIntra == 0) {
            src = sequence.residualBufs[planeIndex].coefs;
        }
        sequence.allocCoeffs(planeIndex, size);
        // Plane 0 at 4x4 with predMode 0 copies the residual unchanged. Every other block goes
        // through shiftBlock with log2Size - 2, which is 1 for 8x8.
        boolean isDc = planeIndex == 0 && log2Size == 2 && isIntra == 0;
        if (src != null) {
            if (isDc) {
                TransformUtil.copyBlock(sequence.coeffs[planeIndex], src, size);
            } else {
                TransformUtil.shiftBlock(sequence.coeffs[planeIndex], log2Size - 2, src, size);
            }
        }
        TransformUtil.quantize(sequence.coeffs[planeIndex], sequence.coeffs[planeIndex], log2Size, eParams.qpOffset, true);
        // 1 << (log2Size << 1) is the sample count, 64 for log2Size 3.
        sequence.cbf[planeIndex] = hasNonZero(sequence.coeffs[planeIndex], 1 << (log2Size << 1)) ? 1 : 0;
    }
}
