/*
 * Encodes a whole picture CTB by CTB and returns a PSNR from the distortion the search recorded.
 * computePsnr resets the reconstruction and both sets of CABAC contexts, then runs the configured
 * search on each CTB. reconstruct then codes the chosen tree against the fresh picture, and
 * encodeCodingUnit writes it with the end-of-slice bin to nalBuffer.
 */
package com.fenrevia.image.heic.encoder;

import com.fenrevia.image.heic.cabac.CodingTree;
import com.fenrevia.image.heic.cabac.PictureDecoder;
import com.fenrevia.image.heic.cabac.TransformUtil;

final class PsnrEvaluator {
    SearchParams searchParams;
    QuadSplitSearch quadSplitSearch;
    AsymmetricSplitSearch asymmetricSearch;
    PartitionSearch partitionSearch;
    MergeIndexStub mergeIndexSearch;
    private BinarySplitSearch binarySearch;
    LeafSearch leafSearch;
    PartitionSearch2 partitionSearch2;
    IntraModeSearch intraModeSearch;
    IntraSearch intraSearch;


    PsnrEvaluator() {
        this.searchParams = new SearchParams();
        this.quadSplitSearch = new QuadSplitSearch();
        this.asymmetricSearch = new AsymmetricSplitSearch();
        this.partitionSearch = new PartitionSearch();
        this.mergeIndexSearch = new MergeIndexStub();
        this.binarySearch = new BinarySplitSearch();
        this.leafSearch = new LeafSearch();
        this.partitionSearch2 = new PartitionSearch2();
        this.intraModeSearch = new IntraModeSearch();
        this.intraSearch = new IntraSearch();
    }

    private static final com.fenrevia.image.heic.cabac.IntraPredictor PREDICTOR = new com.fenrevia.image.heic.cabac.IntraPredictor();

    /**
     * Goes through the chosen coding units in decoding order: each transform block is predicted from the
     * reconstruction as the decoder predicts it, its residual transformed and quantised again, and the
     * reconstruction written to enc.picture, so that the coefficients written match what the decoder rebuilds.
     */
    private static void reconstruct(HeicEncoder2 enc, PictureDecoder source, CodingUnit cu) {
        if (cu.split) {
            for (CodingUnit child : cu.children) {
                if (child != null) {
                    reconstruct(enc, source, child);
                }
            }
        } else {
            reconstruct(enc, source, cu.transformTree);
        }
    }

    private static void reconstruct(HeicEncoder2 enc, PictureDecoder source, TransformTree tree) {
        // Children are re-coded in order, so later ones predict from earlier reconstructions, and
        // mergeCbf runs only after all four.
        if (tree.splitFlag != 0) {
            for (TransformTree child : tree.subNodes) {
                reconstruct(enc, source, child);
            }
            tree.mergeCbf();
            return;
        }
        int log2 = tree.channels;
        code(enc, source, tree, 0, tree.width, tree.height, log2, tree.modeIdx);
        if (enc.sps.chromaIdc == 3) {
            code(enc, source, tree, 1, tree.width, tree.height, log2, tree.chromaMode);
            code(enc, source, tree, 2, tree.width, tree.height, log2, tree.chromaMode);
        } else if (log2 > 2) {
            code(enc, source, tree, 1, tree.width >> 1, tree.height >> 1, log2 - 1, tree.chromaMode);
            code(enc, source, tree, 2, tree.width >> 1, tree.height >> 1, log2 - 1, tree.chromaMode);
        } else if (tree.interSplit == 3) {
            // 4x4 luma: one 4x4 chroma block for the four, with the last of them
            code(enc, source, tree, 1, tree.parent.width >> 1, tree.parent.height >> 1, 2, tree.chromaMode);
            code(enc, source, tree, 2, tree.parent.width >> 1, tree.parent.height >> 1, 2, tree.chromaMode);
        } else {
            // The first three 4x4 blocks of a quad carry no chroma, so their chroma cbf is
            // cleared.
            tree.cbf[1] = tree.cbf[2] = 0;
        }
    }

    /**
     * Predicts into enc.picture with the given mode, then subtracts that prediction from the
     * source. The difference is transformed and quantised at the slice QP, mapped for chroma. The
     * plane keeps the bare prediction unless some coefficient is nonzero; in that case the
     * dequantised inverse is added onto it.
     */
    private static void code(HeicEncoder2 enc, PictureDecoder source, TransformTree tree, int c, int x, int y, int log2, int mode) {
        int size = 1 << log2;
        PictureDecoder pic = enc.picture;
        PREDICTOR.predict(pic, enc.sps, enc.pps, x, y, mode, size, c);
        int[] plane = pic.getPlane(c);
        // The reconstruction uses getOutWidth as stride and the source uses getDecodedWidth.
        int stride = pic.getOutWidth(c);
        int[] src = source.getPlane(c);
        int srcStride = source.getDecodedWidth(c);
        int[] residual = new int[size * size];
        for (int j = 0; j < size; j++) {
            for (int i = 0; i < size; i++) {
                residual[i + j * size] = src[x + i + (y + j) * srcStride] - plane[x + i + (y + j) * stride];
            }
        }
        int qp = c == 0 ? enc.sliceInfo.sliceQp : TransformUtil.mapChromaQp(enc.sliceInfo.sliceQp);
        int[] coeffs = new int[size * size];
        // 4x4 luma goes through copyBlock and the inverse DST path; every other block goes through
        // shiftBlock and the inverse DCT.
        boolean dst = c == 0 && log2 == 2;
        if (dst) {
            TransformUtil.copyBlock(coeffs, residual, size);
        } else {
            TransformUtil.shiftBlock(coeffs, log2 - 2, residual, size);
        }
        TransformUtil.quantize(coeffs, coeffs, log2, qp, true);
        tree.coeffs[c] = coeffs;
        tree.cbf[c] = 0;
        for (int v : coeffs) {
            if (v != 0) {
                tree.cbf[c] = 1;
                int[] scaled = new int[size * size];
                TransformUtil.dequantize(scaled, coeffs, log2, qp);
                if (dst) {
                    TransformUtil.addInverseDst(plane, x + y * stride, scaled, residual, stride, 8);
                } else {
                    TransformUtil.addInverseDct(plane, x + y * stride, stride, scaled, residual, size, 8);
                }
                // The break stops the scan at the first nonzero coefficient, so the inverse
                // transform is added only once.
                break;
            }
        }
    }

    static double computePsnr(HeicEncoder2 enc, PictureDecoder picture, PsnrEvaluator evaluator) {
        // Reset Frame
        enc.picture = new PictureDecoder();
        enc.picture.cropTop = picture.cropTop;
        enc.picture.initialize(enc.sps, enc.pps);
        // frameIndex takes the initial QP and becomes each CTB's qpOffset.
        enc.frameIndex = enc.pps.initQp;

        // Reset Ctx
        enc.contexts.init(enc.sliceInfo.initType, enc.sliceInfo.sliceQp);

        // The bitstream writer uses enc.contexts, while the search below estimates costs with its
        // own CodingTree.
        enc.nalBuffer.contexts = enc.contexts;
        double distortion = 0.0;

        // Context
        CodingTree contexts = new CodingTree();
        CostCounter counter = new CostCounter();
        contexts.init(enc.sliceInfo.initType, enc.sliceInfo.sliceQp);
        counter.contexts = contexts;

        int log2Size = enc.sps.log2CtbSize;
        // CTBs go in raster order, which the end-of-slice test relies on.
        for (int cuY = 0; cuY < enc.sps.heightCtbs; ++cuY) {
            for (int cuX = 0; cuX < enc.sps.widthCtbs; ++cuX) {
                enc.picture.setUnitParams(cuX, cuY, enc.sliceInfo.unitParam);

                int startX = cuX << log2Size;
                int startY = cuY << log2Size;

                // Each CTB search gets a fresh copy of the search contexts. Nothing in this loop
                // writes back to contexts, so every CTB is costed from the same starting states.
                CodingTree unitContexts = contexts.copy();

                CodingUnit node = new CodingUnit();
                node.channels = enc.sps.log2CtbSize;
                node.depth = 0;
                node.width = startX;
                node.height = startY;

                // This is the slot of the CTB's top-left unit. For example, with blockMap.log2Size
                // 4 and width 20, a 64-sample CTB at cuX 2, cuY 1 lands at (128 >> 4) + (64 >> 4)
                // * 20 = 88.
                enc.blockMap.grid[(startX >> enc.blockMap.log2Size) + (startY >> enc.blockMap.log2Size) * enc.blockMap.width] = node;
                node.qpOffset = enc.frameIndex;
                node.skip = false;
                node.merged = false;
                // The search returns the chosen tree through bestChild; the grid keeps the
                // original node.
                node.bestChild = evaluator.searchParams.searcher.search(enc, unitContexts, node);
                // Fetch Encoded Block from Temp
                node = node.bestChild;
                // Code the chosen tree again from the reconstruction as the decoder will see it
                reconstruct(enc, picture, node);
                // Add Data to New Frame
                enc.encodeCodingUnit(enc.nalBuffer, node, cuX, cuY);
                // End of Slice Flag
                boolean end = (cuY == enc.sps.heightCtbs - 1) && (cuX == enc.sps.widthCtbs - 1);
                // Only the last CTB sends a 1, which ends the slice.
                enc.nalBuffer.encodeAlignedBin(end ? 1 : 0);
                // This is offsetY as the search left it; reconstruct does not change it.
                distortion += node.offsetY;
            }
        }
        // Calculate Mean Squared Error
        double mse = distortion  / (enc.picture.getDecodedWidth(0) * enc.picture.height);

        for (CodingUnit value : enc.blockMap.grid) {
            value.encodeTree(enc.picture, enc.sps);
        }

        // mse is per sample over decoded width times height of plane 0. For example, mse 6.5025
        // gives 255*255 / 6.5025 = 10000, which is 40 dB. Zero distortion yields Infinity in
        // double arithmetic.
        return 10 * Math.log10((255*255) / mse);
    }
}
