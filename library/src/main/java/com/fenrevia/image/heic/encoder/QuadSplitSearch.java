/*
 * Recursively decides whether a coding unit is split into four quadrants. classifyTransformSize
 * yields 0 (unsplit only), 1 (split only) or 2 (both, with the split flag's cost charged). The
 * unsplit candidate goes to the splitter searcher. The split candidate builds up to four half-size
 * children, searches each by calling this method again, and sums their costs. The winner is stored
 * as the unit's bestChild so later grid lookups see it.
 */
package com.fenrevia.image.heic.encoder;

import com.fenrevia.image.heic.cabac.CodingTree;
import com.fenrevia.image.heic.cabac.PictureDecoder;

/**
 * Implements the quad-tree CTU partition search.
 */
final class QuadSplitSearch implements NodeSearcher {
    NodeSearcher splitter;

    @Override
    public final CodingUnit search(HeicEncoder2 encoder, CodingTree source, CodingUnit child) {
        int flagState = encoder.classifyTransformSize(child.width, child.height, child.channels);
        boolean attemptSplit = flagState != 0;

        CandidateList results = new CandidateList(encoder, child, source);


        CandidateHandle h0 = results.addCandidate(flagState != 1);
        CandidateHandle h1 = results.addCandidate(attemptSplit);

        results.reinit();

        if (h0 != null) {
            h0.commit();
            CodingUnit node = (CodingUnit) h0.getCandidate();
            child.bestChild = node;
            node.qpOffset = encoder.frameIndex;
            node = splitter.search(encoder, h0.getDecoded(), node);

            if (flagState == 2) {
                encoder.encodeSplitCuFlag(h0.list.counter, node.width, node.height, node.depth, 0);
                // The handle's cost, read after the flag is coded into its counter, is added to
                // offsetX.
                float bits = h0.getCost();
                node.offsetX = node.offsetX + bits;
            }
            h0.setCandidate(node);
        }

        if (h1 != null) {
            h1.commit();
            CodingUnit node = (CodingUnit) h1.getCandidate();
            child.bestChild = node;

            CodingTree tree = h1.getDecoded();
            int maxWidth = encoder.sliceUnit.source.getDecodedWidth(0);
            PictureDecoder decoder = encoder.sliceUnit.source;
            int k = 0;
            k = decoder.height;
            node.split = true;

            for (int idx = 0; idx < 4; idx++) {
                node.children[idx] = null;
            }

            for (int idx = 0; idx < 4; idx++) {
                // A child's origin is the parent's plus half its side on each axis selected by
                // idx: a parent at (64, 0) with channels 6 gives shift 32, and idx 3 lands at (96,
                // 32).
                int shift = (1 << (node.channels - 1));
                int tmp = node.width + ((idx & 1) * shift);
                shift = (1 << (node.channels - 1));
                int sub = node.height + ((idx >> 1) * shift);

                // Quadrants starting outside the decoded picture stay null; encodeTree skips them
                // and CodingTreeGrid.leafAt stops at them.
                if (tmp < maxWidth && sub < k) {
                    CodingUnit c0 = new CodingUnit();
                    // Allocate child
                    c0.channels = node.channels - 1;
                    c0.depth = node.depth + 1;
                    c0.width = tmp;
                    c0.height = sub;
                    c0.parent = node;
                    // The slot was emptied above, so this bestChild starts as null.
                    c0.bestChild = node.children[idx];
                    // Recursive search; each child's costs are summed into the parent.
                    // placed first, so that lookups inside its area find the unit being searched
                    node.children[idx] = c0;
                    node.children[idx] = this.search(encoder, tree, c0);
                    // Adds the returned child's offsets, so the split candidate costs the sum over
                    // the children present plus the split flag.
                    node.offsetY = node.offsetY + node.children[idx].offsetY;
                    node.offsetX = node.offsetX + node.children[idx].offsetX;
                }
            }

            if (flagState == 2) {
                encoder.encodeSplitCuFlag(h1.list.counter, node.width, node.height, node.depth, 1);
                float bits = h1.getCost();
                node.offsetX = node.offsetX + bits;
            }
            h1.setCandidate(node);
        }
        results.updateCosts();
        CodingUnit best = (CodingUnit) results.selectBest();
        // lookups through the grid now find the chosen candidate, not the last one tried
        child.bestChild = best;
        return best;
    }
}
