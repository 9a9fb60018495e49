/*
 * Points at one entry of a CandidateList, reading and replacing that candidate's node and
 * CodingTree; commit makes it the candidate being costed.
 */
package com.fenrevia.image.heic.encoder;

import com.fenrevia.image.heic.cabac.CodingTree;

final class CandidateHandle {
    final CandidateList list;
    private int index;

    CandidateHandle() {
        list = null;
        index = 0;
    }

    CandidateHandle(CandidateList list, int i) {
        this.list = list;
        this.index = i;
    }

    final Node getCandidate() {
        return list.candidates.get(index).node;
    }

    final void commit() {
        // The list has one shared CostCounter. commit clears its bits and aims it at this
        // candidate's contexts, so getCost reports whatever was counted since the last commit.
        list.counter.bits = 0;
        list.counter.contexts = getDecoded();
        list.candidates.get(index).used = true;
        Node node = getCandidate();
        if (node.flags == 0) {
            CodingUnit eParams = (CodingUnit) node;
            eParams.bestChild = (CodingUnit)node;
        } else {
            TransformTree sequence = (TransformTree) node;
            sequence.previous = (TransformTree) node;
        }
    }

    final void setCandidate(Node sequence) {
        list.candidates.get(index).node = sequence;
    }

    final CodingTree getDecoded() {
        return list.candidates.get(index).tree;
    }

    final float getCost() {
        return list.counter.bitsCost();
    }
}
