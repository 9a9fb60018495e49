/*
 * Wraps the fallback searcher in a one-candidate CandidateList. The candidate is set to prediction
 * mode 0, that type is recorded in the picture, and the fallback result becomes the candidate.
 * Outside slice type 2, the cost of bin 149 coded as 1 is added to offsetX, with the counter's
 * bits cleared first so only that bin is counted.
 */
package com.fenrevia.image.heic.encoder;

import com.fenrevia.image.heic.cabac.CodingTree;

/**
 * Evaluates a single candidate with prediction mode 0 through the fallback search
 */
final class PartitionSearch implements NodeSearcher {
    NodeSearcher fallback;

    @Override
    public final CodingUnit search(HeicEncoder2 encoder, CodingTree source, CodingUnit child) {
        CandidateList results = new CandidateList(encoder, child, source);

        CandidateHandle h0 = results.addCandidate(true);
        results.reinit();

        int channels = child.channels;
        int width = child.width;
        int height = child.height;

        if (h0 != null) {
            h0.commit();
            CodingUnit node = (CodingUnit) h0.getCandidate();
            node.predMode = 0;
            encoder.picture.setCellType(width, height, channels, (byte) 0);

            node = fallback.search(encoder, h0.getDecoded(), node);

            if (encoder.sliceInfo.sliceType != 2) {
                CostCounter costCounter = h0.list.counter;
                costCounter.bits = 0;
                costCounter.encodeBin(149, 1);
                float bits = costCounter.bitsCost();
                node.offsetX = node.offsetX + bits;
            }
            h0.setCandidate(node);
        }

        results.updateCosts();
        CodingUnit best = (CodingUnit) results.selectBest();
        return best;
    }
}
