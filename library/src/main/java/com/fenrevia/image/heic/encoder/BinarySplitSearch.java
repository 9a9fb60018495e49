/*
 * Tries partition modes 0 and 3 as two candidates of one coding unit and returns the cheaper. Each
 * candidate becomes the unit's bestChild and has its type and mode recorded in the picture. The
 * pending intra mode search then builds its transform tree, whose offsets replace the candidate's
 * own. At the minimum coding-unit size, the cost of the partition-mode bin is added on top.
 */
package com.fenrevia.image.heic.encoder;

import com.fenrevia.image.heic.cabac.CodingTree;

/**
 * Tries partition modes 0 and 3 for a coding unit
 */
final class BinarySplitSearch extends StubNodeSearch {

    @Override
    public final CodingUnit search(HeicEncoder2 encoder, CodingTree source, CodingUnit child) {
        int channels = child.channels;
        int width = child.width;
        int height = child.height;
        // Mode 3 is tried only at the minimum coding-unit size and above the minimum transform
        // size; with log2MinCb 3 and log2MinTb 2, channels 3 qualifies and channels 4 does not.
        boolean attemptSplit = channels == encoder.sps.log2MinCb && channels > encoder.sps.log2MinTb;

        CandidateList results = new CandidateList(encoder, child, source);
        CandidateHandle handles[] = new CandidateHandle[2];

        handles[0] = results.addCandidate(true);

        handles[1] = results.addCandidate(attemptSplit);
        results.reinit();

        for (int idx = 0; idx < 2; idx++) {
            if (handles[idx] != null) {
                handles[idx].commit();
                CodingUnit node = (CodingUnit) handles[idx].getCandidate();
                // Pointing bestChild at the candidate lets grid lookups inside this area reach the
                // unit being tried.
                child.bestChild = node;
                node.partIndex = (idx == 0) ? (byte) 0 : (byte) 3;
                encoder.picture.setCellType(width, height, channels, node.predMode);
                encoder.picture.setCellMode(width, height, node.partIndex);

                int cbfCrossPlane = 0;
                if (node.predMode == 0 && node.partIndex == 3) {
                    cbfCrossPlane = 1;
                }

                int chrOffset = encoder.sps.chromaQpOffset;
                int chromaQpOffset = cbfCrossPlane + chrOffset;
                TransformTree tree = new TransformTree(width, height, channels, node);
                tree.previous = node.transformTree;
                node.transformTree = pending.searchModes(encoder, handles[idx].getDecoded(), encoder.sliceUnit.source, tree, 0, chromaQpOffset, cbfCrossPlane);

                node.offsetY = node.transformTree.offsetY;
                node.offsetX = node.transformTree.offsetX;

                if (channels == encoder.sps.log2MinCb) {
                    // Bin 8 is coded as 1 for mode 0 and as 0 for mode 3; bits is zeroed first so
                    // the cost read back starts from this bin alone.
                    int pred = (node.partIndex == 0) ? (byte) 1 : (byte) 0;
                    handles[idx].list.counter.bits = 0;
                    handles[idx].list.counter.encodeBin(8, pred);
                    float bits = handles[idx].list.counter.bitsCost();
                    node.offsetX = node.offsetX + bits;
                }
            }
        }
        results.updateCosts();
        CodingUnit best = (CodingUnit) results.selectBest();

        return best;
    }
}
