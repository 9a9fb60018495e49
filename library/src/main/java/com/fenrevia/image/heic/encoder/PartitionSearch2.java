/*
 * Chooses, for one transform node, between coding it as a leaf and splitting it in four, by
 * rate-distortion cost. searchPartition adds up to two candidates to a CandidateList, commits and
 * runs each allowed trial, and lets selectBest keep the cheaper one. splitCandidate searches each
 * quadrant and sums the results into the parent. computeResidual and predictChroma fill the
 * residual buffers that the leaf trial transforms.
 */
package com.fenrevia.image.heic.encoder;

import com.fenrevia.image.heic.cabac.CodingTree;
import com.fenrevia.image.heic.cabac.ContextModel;
import com.fenrevia.image.heic.cabac.PictureDecoder;

final class PartitionSearch2 {
    IntraModeSearch partitionSearch;
    StubTransformSearch modeSearch;

    public final TransformTree searchPartition(HeicEncoder2 enc, CodingTree contexts, PictureDecoder picture, TransformTree sequence, int splitDepth, int maxSplitDepth, int errorFlag) {
        int width;
        CodingUnit eParams = sequence.codingUnit;
        // error means a split is allowed: log2 size above 2 and above log2MinTb, with depth below
        // maxSplitDepth.
        boolean error = (width = sequence.channels) > 2 && splitDepth < maxSplitDepth && width > enc.sps.log2MinTb;
        boolean modes = true;

        // modes means a leaf is allowed: not at depth 0 with errorFlag set, and not above
        // log2MaxTb.
        if (errorFlag != 0) {
            if (splitDepth == 0) modes = false;
        }

        if (width > enc.sps.log2MaxTb) modes = false;

        CandidateList candidateList = new CandidateList(enc, sequence, contexts);
        // A false flag yields a null handle. With the leaf allowed, the leaf trial works on
        // sequence itself and the split trial on a copy; with the leaf barred, the split trial
        // gets sequence. At least one flag must be true for selectBest to find a committed
        // candidate.
        CandidateHandle leafHandle = candidateList.addCandidate(modes);
        CandidateHandle splitHandle = candidateList.addCandidate(error);
        // reinit gives the list its shared counter, and each commit below points that counter at
        // its own candidate's contexts.
        candidateList.reinit();

        if (modes) {
            leafHandle.commit();
            TransformTree n_sequence = (TransformTree) leafHandle.getCandidate();
            sequence.previous = n_sequence;
            if (eParams.predMode == 0) {
                predictChroma(enc, n_sequence, picture, sequence.interSplit);
            }
            TransformTree leaf = modeSearch.search(enc, leafHandle.getDecoded(), picture, n_sequence, splitDepth, maxSplitDepth, errorFlag);
            leafHandle.setCandidate(leaf);
            // a small leaf without coded coefficients is not worth a split trial
            if (width <= 5 && leaf.hasNoCbf()) {
                error = false;
            }
        }

        if (error) {
            splitHandle.commit();
            TransformTree n_sequence = (TransformTree) splitHandle.getCandidate();
            sequence.previous = n_sequence;
            splitHandle.setCandidate(splitCandidate(enc, splitHandle.getDecoded(), picture, n_sequence, eParams, splitDepth, maxSplitDepth, errorFlag));
        }

        // Generate Cost Parameters
        candidateList.updateCosts();

        // Select Best Candidate Parameters
        return (TransformTree) candidateList.selectBest();
    }

    /**
     * Builds the four children of preds in z-order and searches each against the same contexts.
     * Their distortion and rate are added into preds, and preds is marked split.
     */
    private TransformTree splitCandidate(HeicEncoder2 enc, CodingTree contexts, PictureDecoder decoder, TransformTree preds, CodingUnit sequence, int splitDepth, int maxSplitDepth, int errorFlag) {
        int log2Size = preds.channels;
        int startX = preds.width;
        int startY = preds.height;

        /*
            Cabac Residual Contexts
            Store States (16-19)
         */
        ContextModel[] ctxRestore = new ContextModel[4];

        // Entries 16 to 19 of contexts.models are saved here and written back before the rate is
        // computed.
        for (int i = 0; i < 4; ++i)
            ctxRestore[i] = contexts.models[i+16].copy();

        preds.splitFlag = 1;
        preds.cost = 0;
        preds.offsetY = 0;
        for (int i = 0; i < 4; ++i) {
            preds.subNodes[i] = null;
        }
        for (int i = 0; i < 4; ++i) {
            // Quadrant i sits (i&1) half-sides right and (i>>1) half-sides down. For example, a
            // 16x16 at (32,16) puts i=3 at (40,24).
            int x0 = startX + ((i&1) << (log2Size-1));
            int y0 = startY + ((i>>1) << (log2Size-1));
            TransformTree child = new TransformTree(x0, y0, log2Size-1, sequence);
            child.modeIdx = preds.modeIdx;
            child.chromaMode = preds.chromaMode;
            child.trafoDepth = preds.trafoDepth + 1;
            child.parent = preds;
            child.interSplit = i;
            child.previous = preds.subNodes[i];

            // predMode 0 children go through intra mode search; all others recurse into
            // searchPartition.
            if (sequence.predMode == 0) {
                preds.subNodes[i] = partitionSearch.searchModes(enc, contexts, decoder, child, splitDepth + 1, maxSplitDepth, errorFlag);
            } else {
                preds.subNodes[i] = searchPartition(enc, contexts, decoder, child, splitDepth + 1, maxSplitDepth, errorFlag);
            }

            preds.offsetY += preds.subNodes[i].offsetY;
            preds.cost += preds.subNodes[i].cost;
        }

        preds.mergeCbf();

        // Set Split Flag Cost
        // SubLevel Cost is Computed in Sub-Nodes
        CostCounter split_flag_cost = new CostCounter();
        split_flag_cost.contexts = contexts;
        // This is the same condition as in the leaf trial, here costing a split_transform_flag of
        // 1.
        if (log2Size <= enc.sps.log2MaxTb && log2Size > enc.sps.log2MinTb && splitDepth < maxSplitDepth && (errorFlag == 0 || splitDepth != 0)) {
            HeicEncoder2.encodeSplitTransform(split_flag_cost, log2Size, 1);
            preds.cost += split_flag_cost.bitsCost();
            split_flag_cost.bits = 0;
        }

        // Restore State
        for (int i = 0; i < 4; ++i)
            contexts.models[i+16] = ctxRestore[i];

        // The models for entries 16 to 19 are put back first, so measureBits sees their states
        // from before the children were searched. cost then holds the summed child rate plus the
        // split flag.
        preds.offsetX = preds.cost + enc.measureBits(split_flag_cost, preds, log2Size, splitDepth);
        return preds;
    }

    /**
     * Stores source minus prediction for one size-by-size block in residualBufs[channel]. The
     * prediction is read from predictors[channel] after mpmDeriver.predict has run, and the source
     * uses the plane's decoded width as stride.
     */
    private static void computeResidual(HeicEncoder2 enc, TransformTree sequence, PictureDecoder decoder, int channel, int x0, int y0, int log2Size) {
        int size = 1 << log2Size;
        sequence.predictors[channel] = new CoefBuffer(log2Size);
        enc.mpmDeriver.predict(enc.picture, enc.sps, enc.pps, sequence, enc.blockMap, channel);
        sequence.residualBufs[channel] = new CoefBuffer(log2Size);
        int[] dst = sequence.residualBufs[channel].coefs;
        int[] plane = decoder.getPlane(channel);
        int planeStride = decoder.getDecodedWidth(channel);
        int planeOffset = x0 + y0 * decoder.getDecodedWidth(channel);
        int[] predDst = sequence.predictors[channel].coefs;
        int predStride = size;

        int dstStride = size;
        int dstOffset = 0;
        int predOffset = 0;
        int srcOffset = planeOffset;


        int[] src = plane;

        int[] pred = predDst;

        int n = size;
        for (int row = 0; row < n; row++) {
            for (int col = 0; col < n; col++) {
                int src_c = src[srcOffset + row * planeStride + col];
                int pred_c = pred[predOffset + row * predStride + col];
                dst[dstOffset + row * dstStride + col] = src_c - pred_c;
            }
        }
    }

    /**
     * Luma is always set up. For chroma, suppose subWidth and subHeight are 2: a 16x16 at (32,16)
     * takes 8x8 chroma at (16,8). For 4x4 luma, only the fourth quadrant (lastPartitionIdx 3)
     * takes one 4x4 chroma block at its parent's position.
     */
    private void predictChroma(HeicEncoder2 enc, TransformTree preds, PictureDecoder decoder, int lastPartitionIdx) {
        computeResidual(enc, preds, decoder, 0, preds.width, preds.height, preds.channels);
        if (enc.sps.chromaIdc == 3) {
            computeResidual(enc, preds, decoder, 1, preds.width, preds.height, preds.channels);
            computeResidual(enc, preds, decoder, 2, preds.width, preds.height, preds.channels);
        } else if (preds.channels > 2) {
            computeResidual(enc, preds, decoder, 1, preds.width/enc.sps.subWidth, preds.height/enc.sps.subHeight, preds.channels - 1);
            computeResidual(enc, preds, decoder, 2, preds.width/enc.sps.subWidth, preds.height/enc.sps.subHeight, preds.channels - 1);
        } else if (lastPartitionIdx == 3) {
            computeResidual(enc, preds, decoder, 1, preds.parent.width/enc.sps.subWidth, preds.parent.height/enc.sps.subHeight, preds.channels);
            computeResidual(enc, preds, decoder, 2, preds.parent.width/enc.sps.subWidth, preds.parent.height/enc.sps.subHeight, preds.channels);
        }
    }
}
