package com.fenrevia.image.heic.encoder;

import com.fenrevia.image.heic.cabac.CodingTree;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the alternatives for one node and picks the lowest cost, dist + lambda * rate.
 */
final class CandidateList {
    List<Candidate> candidates = new ArrayList<>();
    private CodingTree tree;
    private Node node;
    CostCounter counter;
    private int log2Size;
    private HeicEncoder2 encoder;

    static final class Candidate {
        Node node;
        CodingTree tree;
        boolean used;
        float cost;
    }

    CandidateList(HeicEncoder2 enc, Node sequence, CodingTree contexts) {
        this.node = sequence;
        this.tree = contexts;
        this.log2Size = -1;
        this.encoder = enc;
    }

    /**
     * Must run before any commit, which uses the counter.
     */
    final void reinit() {
        this.counter = new CostCounter(false);
    }

    final void updateCosts() {
        for (int i = 0; i < candidates.size(); ++i) {
            if (candidates.get(i).used)
                candidates.get(i).cost = candidates.get(i).node.offsetY + encoder.lambda * candidates.get(i).node.offsetX;
        }
    }

    /**
     * false adds nothing and returns null. The first candidate is the node itself and later ones
     * are copies; each costs with its own copy of the CodingTree.
     */
    final CandidateHandle addCandidate(boolean flag) {
        if (!flag) return null;
        Candidate candidate = new Candidate();
        boolean empty = candidates.isEmpty();
        if (empty)
            candidate.node = node;
        else
            candidate.node = node.copy();
        candidate.tree = tree.copy();
        candidate.used = false;
        CandidateHandle handle = new CandidateHandle(this, candidates.size());
        candidates.add(candidate);
        return handle;
    }

    private int bestIndex() {
        boolean first = true;
        int index = -1;
        float best_cost = 0.0f;
        for (int i = 0; i < candidates.size(); ++i) {
            if (candidates.get(i).used) {
                float cand_cost = candidates.get(i).cost;
                // Strict less-than keeps the earliest on ties, so in PartitionSearch2 the leaf
                // wins a tie.
                if (first || cand_cost < best_cost) {
                    best_cost = cand_cost;
                    index = i;
                    first = false;
                }
            }
        }
        return index;
    }

    /**
     * At least one candidate must be committed, or bestIndex returns -1 and get(-1) throws. Nodes
     * of the other candidates are dropped, and the list's CodingTree takes the chosen one's context
     * states.
     */
    final Node selectBest() {
        int best_i = bestIndex();
        System.arraycopy(candidates.get(best_i).tree.models, 0, tree.models, 0, tree.models.length);
        for (int i = 0; i < candidates.size(); ++i) {
            if (i != best_i) candidates.get(i).node = null;
        }
        return candidates.get(best_i).node;
    }
}
