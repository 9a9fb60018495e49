/*
 * Picks an intra prediction mode for a transform tree and hands the geometry search to leafSearch.
 * When the tree is the part whose mode must be decided, each of the 35 modes becomes a candidate.
 * For each one the luma and chroma modes are set, searchPartition fills it in, and an estimated
 * mode-signalling cost is added; the cheapest is then selected. Otherwise searchPartition runs
 * once on the tree as given. initModes, run from the constructor, marks all 35 modes available.
 */
package com.fenrevia.image.heic.encoder;

import com.fenrevia.image.heic.cabac.CodingTree;
import com.fenrevia.image.heic.cabac.PictureDecoder;

final class IntraModeSearch {
    PartitionSearch2 leafSearch;

    public IntraModeSearch() {
        initModes();
    }

    public final TransformTree searchModes(HeicEncoder2 encoder, CodingTree source, PictureDecoder ctx, TransformTree tree, int partIndex, int chromaQpOffset, int cbfCrossPlane) {
        CodingUnit node = tree.codingUnit;
        int doSeek = 0;
        // Only intra units (predMode 0) search modes, and only on part 0 of partition mode 0 or
        // part 1 of partition mode 3.
        doSeek |= node.predMode == 0 && node.partIndex == 0 && partIndex == 0 ? 1 : 0;
        doSeek |= node.predMode == 0 && node.partIndex == 3 && partIndex == 1 ? 1 : 0;

        TransformTree best;

        if (doSeek != 0) {
            CandidateList results = new CandidateList(encoder, (Node) tree, source);

            int idx = 0;
            CandidateHandle handles[] = new CandidateHandle[35];

            for (idx = 0; idx < 35; idx++) {
                int modeIdx = idx;
                handles[modeIdx] = results.addCandidate(modeAvailable[modeIdx]);
            }
            results.reinit();


            int candMode[] = new int[3];

            // Fills three candidate modes from blockMap; the left and top availability flags are
            // false when x or y is 0.
            IntraPredictor.deriveModeCandidates(candMode, tree.width, tree.height, tree.width > 0, tree.height > 0, encoder.blockMap, encoder.sps);

            for (idx = 0; idx < 35; idx++) {
                if (handles[idx] != null) {
                    int modeIdx = idx;
                    handles[idx].commit();
                    TransformTree tree3 = (TransformTree) handles[idx].getCandidate();
                    tree3.previous = tree3;
                    tree3.modeIdx = modeIdx;
                    int chrMode = modeIdx;

                    // Chroma follows the luma mode for partition mode 0 or chromaIdc 3; otherwise
                    // it reuses the mode already set on the first sibling.
                    if (node.partIndex == 0 || encoder.sps.chromaIdc == 3) {
                        chrMode = modeIdx;
                    } else {
                        TransformTree sibling = tree3.parent.subNodes[0];
                        chrMode = sibling.modeIdx;
                    }
                    tree3.chromaMode = chrMode;
                    TransformTree tree2 = leafSearch.searchPartition(encoder, handles[idx].getDecoded(), ctx, tree3, partIndex, chromaQpOffset, cbfCrossPlane);

                    handles[idx].setCandidate(tree2);
                    // The chroma bin is counted only for trees with interSplit 0, and the estimate
                    // is added to both cost and offsetX.
                    float cost = computeModeCost(candMode, modeIdx, handles[idx].getDecoded(), tree2.interSplit == 0);
                    tree2.cost += cost;
                    tree2.offsetX += cost;
                }
            }
            results.updateCosts();


            best = (TransformTree) results.selectBest();
        } else {
            best = leafSearch.searchPartition(encoder, source, ctx, tree, partIndex, chromaQpOffset, cbfCrossPlane);
            return best;
        }
        return best;
    }

    private int modeOrder[] = new int[35];
    private boolean modeAvailable[] = new boolean[35];
    private int modeCount = 0;

    private void initModes() {
        for (int idx = 0; idx < 35; idx++) {
            modeAvailable[idx] = true;
            modeOrder[idx] = idx;
        }
        modeCount = 35;
    }

    /**
     * Estimate the mode coding-cost
     *
     * @param candModeList candidate modes
     * @param mode         mode to be coded
     * @return estimation
     */
    private static float computeModeCost(int candModeList[], int mode, CodingTree source, boolean codeChroma) {
        float cost = 0F;
        int pred = 0;
        // Base cost is 1 for the first candidate, 2 for the second or third, and 5 otherwise; with
        // candidates {26, 10, 1}, mode 10 gets pred 1 and base 2, and the bin estimates are added
        // to that.
        if (candModeList[0] == mode) {
            pred = 1;
            cost = 1F;
        } else if (candModeList[1] == mode || candModeList[2] == mode) {
            pred = 1;
            cost = 2F;
        } else {
            pred = 0;
            cost = 5F;
        }

        // A fresh counter on the candidate's contexts measures only bin 12 and, when asked, bin
        // 13.
        CostCounter counter = new CostCounter();
        counter.contexts = source;
        counter.encodeBin(12, pred);

        if (codeChroma) {
            counter.encodeBin(13, 0);
        }

        cost = cost + counter.bitsCost();
        return cost;
    }
}
