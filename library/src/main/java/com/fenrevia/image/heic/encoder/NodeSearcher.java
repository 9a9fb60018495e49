package com.fenrevia.image.heic.encoder;

import com.fenrevia.image.heic.cabac.CodingTree;

/**
 * Search strategy for a coding unit.
 */
interface NodeSearcher {

    /**
     * Evaluate the coding unit
     *
     * @param encoder  encoder state
     * @param source   source tree state
     * @param child    candidate to mutate
     * @return updated candidate
     */
    CodingUnit search(HeicEncoder2 encoder, CodingTree source, CodingUnit child);
}
