/*
 * Chooses between a skip-coded candidate and a non-skip candidate for one coding unit through a
 * CandidateList. The skip candidate is requested only when the slice type is not 2. It costs a
 * skip flag of 1, is set to prediction mode 2, and goes through the merge search. The other
 * candidate is always requested, costs a skip flag of 0 when skip is possible, and is refined by
 * the fallback searcher. Both handles are added before reinit, and costs are updated before
 * selectBest picks the cheaper.
 */
package com.fenrevia.image.heic.encoder;

import com.fenrevia.image.heic.cabac.CodingTree;

/**
 * Compares a skip-coded candidate with the fallback search.
 */
final class AsymmetricSplitSearch implements NodeSearcher {
    MergeIndexStub mergeStub;
    NodeSearcher fallback;

    @Override
    public final CodingUnit search(HeicEncoder2 encoder, CodingTree source, CodingUnit child) {
        // Slice type 2 passes false for the skip candidate, so h0 can come back null and only the
        // fallback path runs.
        boolean attemptSplit = encoder.sliceInfo.sliceType != 2;

        CandidateList results = new CandidateList(encoder, child, source);

        CandidateHandle h0 = results.addCandidate(attemptSplit);
        CandidateHandle h1 = results.addCandidate(true);
        results.reinit();

        if (h0 != null) {
            h0.commit();
            CodingUnit node = (CodingUnit) h0.getCandidate();
            CostCounter costCounter = h0.list.counter;
            encoder.encodeSkipFlag(costCounter, node, true);
            float bits = costCounter.bitsCost();
            costCounter.bits = 0;
            node.predMode = 2;
            encoder.picture.setCellType(node.width, node.height, node.channels, node.predMode);
            node = mergeStub.search(encoder, h0.getDecoded(), node);
            // The skip-flag bits are measured before the merge search and added to the unit it
            // returns.
            node.offsetX = node.offsetX + bits;
            h0.setCandidate(node);
        }

        if (h1 != null) {
            CodingUnit node = (CodingUnit) h1.getCandidate();
            h1.commit();
            float bits = 0F;

            if (attemptSplit) {
                CostCounter costCounter = h1.list.counter;
                encoder.encodeSkipFlag(costCounter, node, false);
                bits = costCounter.bitsCost();
                costCounter.bits = 0;
            }

            node = fallback.search(encoder, h1.getDecoded(), node);
            node.offsetX = node.offsetX + bits;
            h1.setCandidate(node);
        }

        results.updateCosts();
        CodingUnit best = (CodingUnit) results.selectBest();
        return best;
    }
}
