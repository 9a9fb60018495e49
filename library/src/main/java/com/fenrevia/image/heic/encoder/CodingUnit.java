package com.fenrevia.image.heic.encoder;

import com.fenrevia.image.heic.cabac.PictureDecoder;
import com.fenrevia.image.heic.cabac.SequenceParams;

/**
 * Coding unit tree node
 */
final class CodingUnit extends Node {
    CodingUnit parent, bestChild;
    /** Is this a splittable node? */
    boolean split;
    int depth = 2;

    /** Quantisation parameter offset. */
    int qpOffset = 6;
    /** Skip flag. */
    boolean skip;
    /** Merged-CU flag. */
    boolean merged = false;
    /** Partitioning mode. */
    byte partIndex;
    /** Prediction mode. */
    byte predMode;
    /** Four quadrants. */
    CodingUnit[] children = new CodingUnit[4];
    private int order = 1;
    /** Residual transform quad-tree (leaf nodes hold pixel data). */
    TransformTree transformTree;
    private static int nextId = 0;
    /**
     * Ids come from one static counter shared by all units, handed out in creation order.
     */
    int id = nextId++;

    public CodingUnit() {
        super();
        flags = 0;
        offsetY = 0F;
        offsetX = 0F;
    }

    /**
     * Needs transformTree to be set; returns null when the point falls in an empty quadrant.
     */
    final TransformTree findTransformNode(int x, int y) {
        return transformTree.findLeaf(x, y);
    }

    /**
     * Recursively encode the coding unit
     *
     * @param ctx decoder instance
     * @param sps sequence parameter set
     */
    final void encodeTree(PictureDecoder ctx, SequenceParams sps) {
        // A split node writes only through its children, and empty quadrants are skipped; a leaf
        // needs its transformTree.
        if (split) {
            for (int i = 0; i < 4; i++) {
                if (children[i] != null) {
                    children[i].encodeTree(ctx, sps);
                }
            }
        } else {
            transformTree.writeResidual(ctx, sps);
        }
    }

    /**
     * Make a copy of the node
     *
     * @return copy, modifiable instance
     */
    @Override
    final Node copy() {
        CodingUnit dup = new CodingUnit();
        // The constructor has already drawn an id, so each copy advances the counter by two: from
        // 10, the copy ends with id 11 and the counter at 12.
        dup.id = CodingUnit.nextId++;
        dup.width = this.width;
        dup.height = this.height;
        dup.channels = this.channels;
        dup.split = this.split;
        dup.depth = this.depth;
        dup.qpOffset = this.qpOffset;
        dup.skip = this.skip;
        dup.merged = this.merged;
        dup.partIndex = this.partIndex;
        dup.predMode = this.predMode;
        dup.offsetY = this.offsetY;
        dup.offsetX = this.offsetX;
        // Same slot count but every slot empty; subtree, parent, bestChild and transformTree are
        // not carried over.
        dup.children = new CodingUnit[this.children.length];
        return dup;
    }
}
