package com.fenrevia.image.heic.encoder;

import com.fenrevia.image.heic.cabac.CodingTree;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CandidateListTest {

    /**
     * The encoder's search tries the candidates for one node in turn: each is costed from the node's context states,
     * and the search goes on with the states of the one it chooses
     */
    @Test
    void costsEachSearchCandidateFromTheSameContexts() {
        final CodingTree contexts = new CodingTree();
        contexts.init(0, 27);
        final int chromaModeState = contexts.models[13].state;
        final CandidateList list = new CandidateList(new HeicEncoder2(), new CodingUnit(), contexts);
        final CandidateHandle[] handles = {list.addCandidate(true), list.addCandidate(true)};
        list.reinit();
        final int[] bits = new int[2], prevIntraStates = new int[2];
        for (int i = 0; i < 2; i++) {
            handles[i].commit();
            final CostCounter counter = new CostCounter();
            counter.contexts = handles[i].getDecoded();
            for (int n = 0; n < 4; n++) {
                counter.encodeBin(12, 1);
            }
            bits[i] = counter.bits;
            prevIntraStates[i] = counter.contexts.models[12].state;
            // only the second candidate codes a chroma mode
            if (i == 1) {
                counter.encodeBin(13, 0);
            }
        }
        assertEquals(bits[0], bits[1]);
        assertEquals(prevIntraStates[0], prevIntraStates[1]);
        list.updateCosts();
        // equal costs: the first candidate is chosen
        list.selectBest();
        assertEquals(prevIntraStates[0], contexts.models[12].state);
        assertEquals(chromaModeState, contexts.models[13].state);
    }
}
