/*
 * Base class whose pending field gives subclasses an IntraModeSearch; the search here only prints
 * a message and returns null, so subclasses override it.
 */
package com.fenrevia.image.heic.encoder;

import com.fenrevia.image.heic.cabac.CodingTree;

/**
 * Base searcher holding an intra mode search
 */
class StubNodeSearch implements NodeSearcher {
    IntraModeSearch pending = null;

    @Override
    public CodingUnit search(HeicEncoder2 encoder, CodingTree source, CodingUnit child) {
        System.out.println("should not be called directly");
        return null;
    }
}
