package com.fenrevia.image.heic.encoder;

import com.fenrevia.image.heic.cabac.CodingTree;
import com.fenrevia.image.heic.encoder.CodingTreeGrid;
import com.fenrevia.image.heic.cabac.PictureDecoder;
import com.fenrevia.image.heic.cabac.SequenceParams;

/**
 * Owns the search components; computePsnr encodes every coding tree block and returns the luma
 * PSNR in dB.
 */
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

    static double computePsnr(HeicEncoder2 enc, PictureDecoder picture, PsnrEvaluator evaluator) {
        // Reset Frame
        enc.picture = new PictureDecoder();
        enc.picture.cropTop = picture.cropTop;
        enc.picture.initialize(enc.sliceWriter, enc.cuWriter);
        enc.frameIndex = enc.cuWriter.initQp;

        // Reset Ctx
        enc.tables.init(enc.sliceInfo.initType, enc.sliceInfo.sliceQp);

        // The bitstream writer uses enc.tables, while the search below estimates costs with its
        // own CodingTree.
        enc.nalBuffer.contexts = enc.tables;
        double distortion = 0.0;

        // Context
        CodingTree contexts = new CodingTree();
        CostCounter counter = new CostCounter();
        contexts.init(enc.sliceInfo.initType, enc.sliceInfo.sliceQp);
        counter.contexts = contexts;

        int log2Size = enc.sliceWriter.log2CtbSize;
        // Coding tree blocks are visited in raster order; with log2Size 6, cuX 3 starts at x =
        // 192.
        for (int cuY = 0; cuY < enc.sliceWriter.heightCtbs; ++cuY) {
            for (int cuX = 0; cuX < enc.sliceWriter.widthCtbs; ++cuX) {
                enc.picture.setUnitParams(cuX, cuY, enc.sliceInfo.unitParam);

                int startX = cuX << log2Size;
                int startY = cuY << log2Size;

                CodingTree unitContexts = contexts.copy();

                CodingUnit node = new CodingUnit();
                node.channels = enc.sliceWriter.log2CtbSize;
                node.depth = 0;
                node.width = startX;
                node.height = startY;

                // The grid is indexed in block units: (x >> log2Size) + (y >> log2Size) * width.
                node = enc.blockMap.grid[(startX >> enc.blockMap.log2Size) + (startY >> enc.blockMap.log2Size) * enc.blockMap.width];
                node.qpOffset = enc.frameIndex;
                node.skip = false;
                node.merged = false;
                node.bestChild = evaluator.searchParams.searcher.search(enc, unitContexts, node);
                // Fetch Encoded Block from Temp
                node = node.bestChild;
                // Add Data to New Frame
                enc.encodeCodingUnit(enc.nalBuffer, node, cuX, cuY);
                // End of Slice Flag
                boolean end = (cuY == enc.sliceWriter.heightCtbs - 1) && (cuX == enc.sliceWriter.widthCtbs - 1);
                // Only the last block of the picture writes 1, ending the slice.
                enc.nalBuffer.encodeAlignedBin(end ? 1 : 0);
                distortion += node.offsetY;
            }
        }
        // Calculate Mean Squared Error
        double mse = distortion  / (enc.picture.getDecodedWidth(0) * enc.picture.height);

        CodingTreeGrid blockMap = enc.blockMap;
        PictureDecoder decoder = enc.picture;
        SequenceParams cuWriter = enc.sliceWriter;
        // Each coding unit is finished only after the whole picture has been coded.
        for (CodingUnit value : blockMap.grid) {
            value.encodeTree(decoder, cuWriter);
        }

        // The peak of 255 fits 8-bit samples; an MSE of 6.5025 gives 40 dB, and an MSE of 0 gives
        // infinity.
        return 10 * Math.log10((255*255) / mse);
    }
}
