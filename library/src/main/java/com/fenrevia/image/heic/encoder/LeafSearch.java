/*
 * Evaluates a coding unit as a single partition in mode 0, with no competing candidates. It
 * records the mode in the picture, builds a transform tree and runs the pending intra mode search
 * on it. It then copies the resulting costs into the unit, which it modifies and returns.
 */
package com.fenrevia.image.heic.encoder;

import com.fenrevia.image.heic.cabac.CodingTree;

/**
 * Evaluates a coding unit with partition mode 0
 */
final class LeafSearch extends StubNodeSearch {

    @Override
    public final CodingUnit search(HeicEncoder2 encoder, CodingTree source, CodingUnit child) {
        int channels = child.channels;
        int width = child.width;
        int height = child.height;
        child.partIndex = 0;
        encoder.picture.setCellMode(width, height, child.partIndex);

        int cbfCrossPlane = 0;
        if (child.predMode == 0 && child.partIndex == 3) {
            cbfCrossPlane = 1;
        }

        int chrOffset = encoder.sps.chromaQpOffset;
        int chromaQpOffset = cbfCrossPlane + chrOffset;
        TransformTree tree = new TransformTree(width, height, channels, child);
        tree.interSplit = 0;
        tree.previous = child.transformTree;
        child.transformTree = this.pending.searchModes(encoder, source, encoder.sliceUnit.source, tree, 0, chromaQpOffset, cbfCrossPlane);

        child.offsetY = child.transformTree.offsetY;
        child.offsetX = child.transformTree.offsetX;

        // A fresh counter bound to source holds only the partition-mode bin, which is coded only
        // at the minimum coding-unit size; at larger sizes the empty counter's cost is added.
        CostCounter counter = new CostCounter();
        counter.contexts = source;

        if (channels == encoder.sps.log2MinCb) {
            counter.encodeBin(8, 1);
        }

        float bits = counter.bitsCost();
        child.offsetX = child.offsetX + bits;

        return child;
    }
}
