/*
 * Every search call prints a message and returns null, leaving the encoder and the unit untouched.
 */
package com.fenrevia.image.heic.encoder;

import com.fenrevia.image.heic.cabac.CodingTree;

final class MergeIndexStub implements NodeSearcher {
    PartitionSearch2 partitionSearch;

    @Override
    public final CodingUnit search(HeicEncoder2 encoder, CodingTree source, CodingUnit child) {
        System.out.println("merge index should not be called");
        return null;
    }
}
