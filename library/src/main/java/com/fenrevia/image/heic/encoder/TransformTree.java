/*
 * Node of a transform quadtree. width and height hold the top-left x and y, channels holds the
 * log2 side, and a node with splitFlag set has four subNodes. Leaves carry per-channel
 * coefficients, coded-block flags and prediction buffers. encodeLeaves rebuilds each leaf's
 * reconstruction in transforms, which writeResidual then passes to the decoder picture, so
 * encodeLeaves must run first. findLeaf and getResidual locate the leaf covering a position.
 */
package com.fenrevia.image.heic.encoder;

import com.fenrevia.image.heic.cabac.PictureDecoder;
import com.fenrevia.image.heic.cabac.SequenceParams;
import com.fenrevia.image.heic.cabac.TransformUtil;

/**
 * Transform quad-tree node.
 */
final class TransformTree extends Node {
    TransformTree parent;
    CodingUnit codingUnit;
    /**
     * Set to the unit's earlier tree by LeafSearch and BinarySplitSearch, and to the node itself
     * by IntraModeSearch.
     */
    TransformTree previous;
    /** Split decision flag (0/1). */
    int splitFlag = 0;
    /** Transform recursion depth. */
    int trafoDepth = 0;
    /** Split mode of the node; 3 places the chroma blocks at the preceding offset. */
    int interSplit = 0;
    /**
     * Intra mode from 0 to 34, set by IntraModeSearch; chromaMode is either the same mode or the
     * first sibling's.
     */
    int modeIdx = 0;
    int chromaMode = 0;
    /** Coded-block flags per channel. */
    int cbf[] = {0, 0, 0};
    /** Four-way quad-tree children slots. */
    TransformTree subNodes[] = new TransformTree[4];
    /** Transform coefficients per channel. */
    int coeffs[][] = new int[3][];
    private boolean coded[][] = new boolean[3][2];
    private int scanIdx[][] = new int[3][2];
    float cost = 0F;
    /**
     * For intra units (predMode 0), the channel's prediction is copied into the reconstruction
     * buffer before any residual is applied.
     */
    CoefBuffer predictors[] = new CoefBuffer[3];
    /** reconstruction per channel */
    CoefBuffer transforms[] = new CoefBuffer[3];
    CoefBuffer residualBufs[] = new CoefBuffer[3];

    /**
     * x and y give the origin and size the log2 side; all flags, costs and coefficients start
     * cleared.
     */
    TransformTree(int x, int y, int size, CodingUnit cu) {
        flags = 1;
        width = x;
        height = y;
        channels = size;
        codingUnit = cu;
        parent = null;
        previous = null;
        interSplit = 0;
        splitFlag = 0;
        coeffs[2] = coeffs[1] = coeffs[0] = null;
        trafoDepth = 0;
        cbf[2] = cbf[1] = cbf[0] = 0;
        offsetY = 0F;
        offsetX = 0F;
        cost = 0F;
        modeIdx = 0;
        chromaMode = 0;
    }

    private TransformTree() {
        flags = 1;
    }

    final void allocCoeffs(int chan, int size) {
        coeffs[chan] = new int[size * size];
    }

    /**
     * A parent's flag for each channel is the OR of its four children, so it is set if any child
     * coded that channel; all four subNodes must be present.
     */
    final void mergeCbf() {
        cbf[0] = 0;
        cbf[1] = 0;
        cbf[2] = 0;
        for (int i = 0; i < 4; i++) {
            cbf[0] |= subNodes[i].cbf[0];
            cbf[1] |= subNodes[i].cbf[1];
            cbf[2] |= subNodes[i].cbf[2];
        }
    }

    /**
     * Recursively encode transform quad tree leaves
     *
     * @param ctx decoder instance
     * @param sps sequence parameter set
     */
    final void encodeLeaves(PictureDecoder ctx, SequenceParams sps) {
        int idx = 0;
        if (splitFlag != 0) {
            for (idx = 0; idx < 4; idx++) {
                // Unlike writeResidual, subNodes are not null-checked here.
                subNodes[idx].encodeLeaves(ctx, sps);
            }
        } else {
            // With chromaIdc 3, chroma is coded at the luma size. Otherwise it is one log2 step
            // smaller above 4×4 luma. For 4×4 luma, chroma is coded only on the node with
            // interSplit 3, at the origin one 4-pixel step back: a leaf at (12, 12) puts chroma at
            // (8, 8).
            encodeBlock(ctx, sps, width, height, channels, 0);
            if (sps.chromaIdc == 3) {
                encodeBlock(ctx, sps, width, height, channels, 1);
                encodeBlock(ctx, sps, width, height, channels, 2);
            } else if (channels > 2) {
                encodeBlock(ctx, sps, width, height, channels - 1, 1);
                encodeBlock(ctx, sps, width, height, channels - 1, 2);
            } else if (interSplit == 3) {
                int w = width - (1 << channels);
                int h = height - (1 << channels);
                encodeBlock(ctx, sps, w, h, channels, 1);
                encodeBlock(ctx, sps, w, h, channels, 2);
            }
        }
    }

    private void encodeBlock(PictureDecoder ctx, SequenceParams sps, int x, int y, int channels, int channel) {
        int wid = x;
        int hei = y;
        // Positions are halved for chroma when chromaIdc is 1; they are used only by the predMode
        // 2 path.
        if (channel > 0 && sps.chromaIdc == 1) {
            wid >>= 1;
            hei >>= 1;
        }
        // Work happens only while the buffer is still null, so a second call on the same leaf
        // changes nothing.
        if (transforms[channel] == null) {
            transforms[channel] = new CoefBuffer(channels);
            // Prediction mode 2 hands the new buffer to BlockView.writeBlock and returns without
            // prediction or residual.
            if (codingUnit.predMode == 2) {
                BlockView view = new BlockView(transforms[channel], wid, hei);
                view.writeBlock(ctx, channel);
                return;
            }
            if (codingUnit.predMode == 0) {
                predictors[channel].copyTo(transforms[channel]);
            }
            // 1024 entries fit the largest 32×32 block.
            int[] scratch = new int[1024];
            // With cbf 0 nothing is dequantised or transformed, so the copied prediction stays as
            // the reconstruction.
            if (cbf[channel] != 0) {
                TransformUtil.dequantize(scratch, coeffs[channel], channels, codingUnit.qpOffset);
            }
            // luma blocks of size 4x4 use their own inverse transform
            boolean luma4x4 = channel == 0 && channels == 2;
            if (cbf[channel] != 0) {
                if (luma4x4) {
                    TransformUtil.inverseTransform4x4(transforms[channel].coefs, scratch, 1 << channels);
                } else {
                    // 1 << channels is the side (4 for channels 2), and channels - 2 indexes sizes
                    // 8, 16 and 32 as 1, 2 and 3.
                    TransformUtil.inverseTransform(transforms[channel].coefs, channels - 2, scratch, 1 << channels);
                }
            }
        }
    }

    /**
     * Walks the same leaves as encodeLeaves, skipping null subNodes, and passes each reconstructed
     * buffer to BlockView.readBlock, with chroma positions halved unless chromaIdc is 3.
     */
    final void writeResidual(PictureDecoder ctx, SequenceParams sps) {
        int idx = 0;
        if (splitFlag != 0) {
            for (idx = 0; idx < 4; idx++) {
                if (subNodes[idx] != null) {
                    subNodes[idx].writeResidual(ctx, sps);
                }
            }
        } else {
            BlockView view = new BlockView(transforms[0], width, height);
            view.readBlock(ctx, 0);
            if (sps.chromaIdc == 3) {
                view = new BlockView(transforms[1], width, height);
                view.readBlock(ctx, 1);
                view = new BlockView(transforms[2], width, height);
                view.readBlock(ctx, 2);
            } else if (channels > 2) {
                view = new BlockView(transforms[1], width >> 1, height >> 1);
                view.readBlock(ctx, 1);
                view = new BlockView(transforms[2], width >> 1, height >> 1);
                view.readBlock(ctx, 2);
            } else if (interSplit == 3) {
                int w = width - (1 << channels);
                int h = height - (1 << channels);
                view = new BlockView(transforms[1], w >> 1, h >> 1);
                view.readBlock(ctx, 1);
                view = new BlockView(transforms[2], w >> 1, h >> 1);
                view.readBlock(ctx, 2);
            }
        }
    }

    final BlockView getResidual(int channel, PictureDecoder ctx, SequenceParams sps) {
        // Channel coordinates are shifted left by the decoder's per-channel width and height
        // indices before the search.
        TransformTree node = findLeaf(width << ctx.getMaxWidthIndex(channel), height << ctx.getMaxHeightIndex(channel));
        BlockView res;
        if (channel == 0 || sps.chromaIdc == 3) {
            res = new BlockView(node.transforms[channel], node.width, node.height);
        } else {
            // Only chromaIdc 1 and 3 give a chroma view; other formats return null.
            if (sps.chromaIdc == 1) {
                if (node.channels > 2) {
                    res = new BlockView(node.transforms[channel], node.width >> 1, node.height >> 1);
                } else {
                    // A 4×4 luma leaf has no chroma of its own; the parent's fourth child holds
                    // it, positioned at the parent's origin halved.
                    TransformTree parent = node.parent;
                    node = parent.subNodes[3];
                    res = new BlockView(node.transforms[channel], parent.width >> 1, parent.height >> 1);
                }
            } else {
                return null;
            }
        }
        return res;
    }

    final boolean hasNoCbf() {
        if (cbf[0] == 0 && cbf[1] == 0 && cbf[2] == 0) {
            return true;
        }
        return false;
    }

    final TransformTree findLeaf(int x, int y) {
        TransformTree best = this;
        // Descends by comparing against each node's midpoint, its origin plus half its side, and
        // returns null on reaching an empty quadrant.
        while (best.splitFlag != 0) {
            int midX = best.width + (1 << (best.channels - 1));
            int midY = best.height + (1 << (best.channels - 1));
            if (x < midX) {
                best = y < midY ? best.subNodes[0] : best.subNodes[2];
            } else {
                best = y < midY ? best.subNodes[1] : best.subNodes[3];
            }
            if (best == null) {
                return null;
            }
        }
        return best;
    }

    /**
     * Copies position, size, links, modes and offsets; splitFlag, cbf, coefficients, subNodes,
     * buffers, previous and cost start fresh.
     */
    @Override
    final Node copy() {
        TransformTree clone = new TransformTree();
        clone.width = this.width;
        clone.height = this.height;
        clone.channels = this.channels;
        clone.codingUnit = this.codingUnit;
        clone.parent = this.parent;
        clone.trafoDepth = this.trafoDepth;
        clone.interSplit = this.interSplit;
        clone.modeIdx = this.modeIdx;
        clone.chromaMode = this.chromaMode;
        clone.offsetY = this.offsetY;
        clone.offsetX = this.offsetX;
        return clone;
    }
}
