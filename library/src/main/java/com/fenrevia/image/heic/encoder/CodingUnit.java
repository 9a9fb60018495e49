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
        CodingUnit unit = this;
        CodingUnit dup = new CodingUnit();
        // The constructor has already drawn an id, so each copy advances the counter by two: from
        // 10, the copy ends with id 11 and the counter at 12.
        dup.id = CodingUnit.nextId++;
        dup.width = unit.width;
        dup.height = unit.height;
        dup.channels = unit.channels;
        dup.split = unit.split;
        dup.depth = unit.depth;
        dup.qpOffset = unit.qpOffset;
        dup.skip = unit.skip;
        dup.merged = unit.merged;
        dup.partIndex = unit.partIndex;
        dup.predMode = unit.predMode;
        dup.offsetY = unit.offsetY;
        dup.offsetX = unit.offsetX;
        // Same slot count but every slot empty; subtree, parent, bestChild and transformTree are
        // not carried over.
        dup.children = new CodingUnit[unit.children.length];
        return dup;
    }
}
