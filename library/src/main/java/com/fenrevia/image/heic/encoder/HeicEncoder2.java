/*
 * Turns one BufferedImage into a list of byte arrays, one per coded unit: three parameter units
 * followed by one picture slice unit, emitted only when the SubStreamWriter leaves a pending unit.
 * encodeImage drives the whole path on a fresh instance. It hands the picture to the writer, takes
 * the first pending SliceContext from the shared UnitList and writes headers through the single
 * nalBuffer. It then brackets the slice data around PsnrEvaluator.computePsnr and records the
 * reconstruction. The other methods binarize syntax in a fixed order: coding quadtree, then
 * prediction modes, then transform tree, then residual coefficients, using context-coded bins on a
 * BitWriter. They read the shared sps, pps, blockMap and picture fields, and carry coefficient
 * context state between bins in instance fields.
 */
package com.fenrevia.image.heic.encoder;

import com.fenrevia.image.heic.cabac.BitReader;
import com.fenrevia.image.heic.cabac.BitWriter;
import com.fenrevia.image.heic.cabac.CabacContextInit;
import com.fenrevia.image.heic.cabac.CodingTree;
import com.fenrevia.image.heic.cabac.ParameterBlock;
import com.fenrevia.image.heic.cabac.PictureDecoder;
import com.fenrevia.image.heic.cabac.SequenceParams;
import com.fenrevia.image.heic.cabac.TileInfo;
import com.fenrevia.image.heic.cabac.TransformBlock;
import com.fenrevia.image.heic.cabac.VideoParams;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds all per-image encoder state. Instances are built and used once inside encodeImage, and the
 * coding methods rely on the headers and block map that encodeImage sets up first.
 */
public final class HeicEncoder2 {

    /**
     * Neighbour availability for split, skip and intra-mode contexts is asked of this picture. At
     * the end of encodeImage its value is stored as the current unit's reconstruction.
     */
    PictureDecoder picture;
    private VideoParams vps = new VideoParams();
    SequenceParams sps = new SequenceParams();
    TileInfo pps = new TileInfo();
    TransformBlock sliceInfo = new TransformBlock();
    /**
     * Every unit is built in this one buffer. createNalUnit copies its bytes and restarts it, so a
     * unit must be aligned and flushed before the next one is started.
     */
    CabacEncoder nalBuffer = new CabacEncoder();
    CodingTree contexts = new CodingTree();
    /**
     * Sized from the picture and log2 of imageParams.maxSize before any coding. leafAt returns the
     * depth and prediction mode of already-coded neighbours, which feed contexts and candidate
     * modes.
     */
    CodingTreeGrid blockMap = new CodingTreeGrid();
    /** Pointer to the current slice unit being encoded. */
    SliceContext sliceUnit;

    /**
     * Shared with picEncoder through setUnits. encodeImage takes its first pending unit, marks it
     * state 2, stores its reconstruction and finally prunes it by slice type.
     */
    private UnitList sequenceState = new UnitList();
    private BlockParams imageParams = new BlockParams();
    private SubStreamWriter picEncoder;
    /**
     * Units are appended in output order: the three parameter units first, then the slice.
     */
    private List<SliceData> nalUnits = new ArrayList<>();
    IntraPredictor mpmDeriver = new IntraPredictor();

    int frameIndex;

    /** Bitmap width in pixels. */
    private int width;

    /** Bitmap height in pixels. */
    private int height;

    /**
     * Set once the width, height and block map have been taken from the first pending unit.
     */
    private boolean sizeInitialized;

    private boolean contextsInitialized;

    /**
     * Guards the three parameter units so they are written only once per instance.
     */
    private boolean headersWritten;

    /**
     * Grows exponentially with searchParams.threshold: each step of the threshold multiplies it by
     * about 1.27, starting from 0.0242 at threshold 0.
     */
    float lambda;

    private boolean encoderReady;

    /**
     * Greater-than-one context state carried from one bin to the next inside encodeResidual. It is
     * reset at the start of each residual, not per sub-block.
     */
    private int greater1Ctx;

    private int lastGreater1;

    private int greater2Ctx;

    /**
     * Raster coordinates of the last significant coefficient, kept unswapped so its value can be
     * read back from the coefficient array.
     */
    private int lastX;

    private int lastY;

    /**
     * Index of the sub-block in scan order that holds the last coefficient; lastPosInScan is its
     * position (0 to 15) inside that sub-block.
     */
    private int lastScanIdx;

    private int lastPosInScan;

    /**
     * Prefix/suffix binarization of the last position; the suffix is -1 with length 0 when the
     * coordinate is 3 or less.
     */
    private int lastXPrefix;

    private int lastXSuffix;

    private int lastXSuffixLen;

    private int lastYPrefix;

    private int lastYSuffix;

    private int lastYSuffixLen;

    /**
     * Raster index of the row of four coefficients being tested when deciding whether a sub-block
     * holds any non-zero value.
     */
    private int scanCursor;

    /**
     * Holds the search objects that encodeImage links together before the first slice is coded.
     */
    private PsnrEvaluator evaluator = new PsnrEvaluator();

    /** Encodes the image and returns the data of each produced NAL unit. */
    public static List<byte[]> encodeImage(BufferedImage image) {
        List l = new ArrayList();
        HeicEncoder2 enc1 = new HeicEncoder2();
        PictureDecoder decoded = BitReader.fromImage(image);
        // The writer gets back-references to this encoder and to the shared unit list before it
        // encodes anything.
        if (!enc1.encoderReady) {
            enc1.picEncoder = new SubStreamWriter();
            enc1.picEncoder.setState(enc1);
            enc1.picEncoder.setUnits(enc1.sequenceState);
            enc1.encoderReady = true;
        }
        enc1.picEncoder.encodeUnit(decoded);
        // Nothing is coded unless the writer left a pending unit; otherwise nalUnits stays empty
        // and an empty list is returned.
        if (enc1.sequenceState.hasPending()) {
            if (!enc1.sizeInitialized) {
                // The width comes from getDecodedWidth(0) of the first unit and the height from
                // its field. The block map must be sized before any coding calls leafAt.
                SliceContext unit1 = enc1.sequenceState.units.get(0);
                enc1.width = unit1.source.getDecodedWidth(0);
                PictureDecoder pic1 = unit1.source;
                enc1.height = pic1.height;
                enc1.sizeInitialized = true;
                enc1.blockMap.init(enc1.width, enc1.height, BitReader.log2Floor(enc1.imageParams.maxSize));
            }
            if (!enc1.contextsInitialized) {
                PsnrEvaluator evaluator1;
                // Links the search objects into one chain through their fields (quad split to
                // asymmetric split to merge stub and partition search, and so on), so a search
                // started from searchParams can reach every stage.
                SearchParams searchParams1 = (evaluator1 = enc1.evaluator).searchParams;
                QuadSplitSearch quadSplit1 = evaluator1.quadSplitSearch;
                searchParams1.searcher = quadSplit1;
                AsymmetricSplitSearch asymSplit1 = evaluator1.asymmetricSearch;
                quadSplit1.splitter = asymSplit1;
                MergeIndexStub mergeSearch1 = evaluator1.mergeIndexSearch;
                asymSplit1.mergeStub = mergeSearch1;
                PartitionSearch partSearch1 = evaluator1.partitionSearch;
                asymSplit1.fallback = partSearch1;
                LeafSearch leafSearch1 = evaluator1.leafSearch;
                partSearch1.fallback = leafSearch1;
                PartitionSearch2 partSearch4 = evaluator1.partitionSearch2;
                mergeSearch1.partitionSearch = partSearch4;
                IntraModeSearch intraMode1 = evaluator1.intraModeSearch;
                leafSearch1.pending = intraMode1;
                partSearch4.partitionSearch = intraMode1;
                IntraSearch intraSearch1 = evaluator1.intraSearch;
                partSearch4.modeSearch = intraSearch1;
                intraMode1.leafSearch = partSearch4;
                enc1.lambda = (float) (0.0242 * Math.pow(1.272450, enc1.evaluator.searchParams.threshold));
                enc1.contextsInitialized = true;
            }
            enc1.sliceUnit = new SliceContext();
            // The freshly made SliceContext is replaced at once by the first pending unit.
            enc1.sliceUnit = enc1.sequenceState.firstPending();
            UnitList slices1 = enc1.sequenceState;
            int sliceIdx1 = enc1.sliceUnit.sliceType;
            // State 2 flags the unit as the one now being coded.
            slices1.findUnit(sliceIdx1).state = 2;
            enc1.sliceInfo = enc1.sliceUnit.transformBlock;
            if (!enc1.headersWritten) {
                enc1.vps.setup(0, 6, 2);
                enc1.sps.setDefaults();
                enc1.sps.setLog2Tb(BitReader.log2Floor(enc1.imageParams.minSize), BitReader.log2Floor(enc1.imageParams.maxSize));
                enc1.sps.setLog2Pu(BitReader.log2Floor(enc1.imageParams.depthA), BitReader.log2Floor(enc1.imageParams.maxDepth));
                enc1.sps.chromaQpOffset = enc1.imageParams.flagCount;
                enc1.sps.cuQpDeltaDepth = enc1.imageParams.modeCount;
                // Only a chroma format of 3 is copied into the sps; any other format keeps the
                // value from setDefaults.
                if (enc1.sliceUnit.source.getChromaFormat() == 3) {
                    enc1.sps.chromaFormatIdc = 3;
                }
                SequenceParams seqParams1 = enc1.sps;
                int width1 = enc1.width;
                int height1 = enc1.height;
                // The picture size is placed in the sps before store and deriveValues are called.
                seqParams1.picWidth = width1;
                seqParams1.picHeight = height1;
                enc1.picEncoder.store();
                enc1.sps.deriveValues();
                enc1.pps.resetDefaults();
                // The initial QP is the same threshold that sets lambda above.
                enc1.pps.initQp = enc1.evaluator.searchParams.threshold;
                enc1.pps.cabacInit = 1;
                enc1.pps.betaOffset = 0;
                // deblocking off: the flag is written only with deblocking control present
                enc1.pps.deblockOverride = 1;
                enc1.pps.tcOffsetFlag = 1;
                enc1.pps.loopFilterEnabled = 0;
                enc1.pps.buildTables(enc1.sps);
                // Each parameter unit follows the same steps: unit header with its type, then the
                // payload, alignment and flush, and finally createNalUnit to take the bytes and
                // restart the buffer. Type 32 carries the vps, 33 the sps and 34 the pps.
                ParameterBlock.write(enc1.nalBuffer, 32, 0, 0);
                enc1.vps.writeParams(enc1.nalBuffer);
                enc1.nalBuffer.alignOutput();
                enc1.nalBuffer.flush();
                SliceData nal1;
                (nal1 = enc1.createNalUnit(32)).total = 32;
                enc1.nalUnits.add(nal1);
                ParameterBlock.write(enc1.nalBuffer, 33, 0, 0);
                enc1.sps.writeHeader(enc1.nalBuffer);
                enc1.nalBuffer.alignOutput();
                enc1.nalBuffer.flush();
                SliceData nal2;
                (nal2 = enc1.createNalUnit(33)).total = 33;
                enc1.nalUnits.add(nal2);
                ParameterBlock.write(enc1.nalBuffer, 34, 0, 0);
                enc1.pps.writeHeader(enc1.nalBuffer);
                enc1.nalBuffer.alignOutput();
                enc1.nalBuffer.flush();
                SliceData nal3;
                (nal3 = enc1.createNalUnit(34)).total = 34;
                enc1.nalUnits.add(nal3);
                enc1.headersWritten = true;
            }
            enc1.sliceInfo.mode = 1;
            enc1.sliceInfo.index = 0;
            enc1.sliceInfo.init(enc1.pps);
            // The slice unit header uses the pending unit's own type, index and flags rather than
            // a fixed type.
            ParameterBlock.write(enc1.nalBuffer, enc1.sliceUnit.params.type, enc1.sliceUnit.params.index, enc1.sliceUnit.params.flags);
            enc1.sliceInfo.encode(enc1.nalBuffer, enc1.sps, enc1.pps, enc1.sliceUnit.params.type);
            enc1.nalBuffer.alignOutput();
            enc1.nalBuffer.flush();
            // The slice header is flushed first, then the buffer is reset before computePsnr
            // receives this encoder, and finish, align and flush close the unit afterwards.
            enc1.nalBuffer.reset();
            PsnrEvaluator.computePsnr(enc1, enc1.sliceUnit.source, enc1.evaluator);
            enc1.nalBuffer.finish();
            enc1.nalBuffer.alignOutput();
            enc1.nalBuffer.flush();
            UnitList slices3 = enc1.sequenceState;
            int sliceIdx2 = enc1.sliceUnit.sliceType;
            PictureDecoder pic3 = enc1.picture;
            // The reconstruction is taken from the picture field after computePsnr has run.
            slices3.findUnit(sliceIdx2).recon = pic3;
            SliceData nal4;
            (nal4 = enc1.createNalUnit(20)).primary = enc1.sliceUnit.source;
            nal4.secondary = enc1.sliceUnit.recon;
            nal4.length = enc1.sliceUnit.sliceType;
            nal4.total = enc1.sliceUnit.params.type;
            nal4.bitCount = enc1.sliceUnit.params.index;
            nal4.byteCount = enc1.sliceUnit.params.flags;
            enc1.nalUnits.add(nal4);
            enc1.sequenceState.pruneUnits(enc1.sliceUnit.sliceType);
        }
        // markDone is called whether or not a unit was coded.
        enc1.picEncoder.markDone();
        // Only the raw byte arrays leave this method, in the order the units were added.
        for (SliceData unit  : enc1.nalUnits) {
            l.add(unit.data);

        }
        return l;
    }

    /**
     * Creates an uninitialized encoder instance
     */
    public HeicEncoder2() {
        vps = new VideoParams();
        sps = new SequenceParams();
        pps = new TileInfo();
    }

    /**
     * Takes the buffer's current bytes, sets offset to their length, length to -1 and position to
     * the unit type, then restarts the buffer so the next unit begins empty. It must follow a
     * flush, or unflushed bits are not captured.
     */
    private SliceData createNalUnit(int nalType) {
        SliceData unit = new SliceData();
        byte[] bytes = nalBuffer.getBytes();
        unit.scale = 1;
        unit.data = bytes;
        unit.offset = bytes.length;
        unit.length = -1;
        unit.position = nalType;
        unit.skipCount = 0;
        unit.runLength = 0;
        unit.lastValue = 0;
        unit.bitCount = 0;
        unit.byteCount = 0;
        unit.state = this;
        unit.primary = null;
        unit.secondary = null;
        nalBuffer.restart();
        return unit;
    }

    /**
     * Replays only the chroma cbf flags of a transform tree, under the same conditions as
     * encodeCodingTree. Split flags, luma cbf and residuals are not coded here.
     */
    private void walkQuadtree(CostCounter costCounter, TransformTree tree, int log2Size, int depth) {
        if (log2Size > 2 || sps.chromaIdc == 3) {
            if (depth == 0 || tree.parent.cbf[1] != 0) {
                encodeCbfChroma(costCounter, depth, tree.cbf[1]);
            }
            if (depth == 0 || tree.parent.cbf[2] != 0) {
                encodeCbfChroma(costCounter, depth, tree.cbf[2]);
            }
        }
        if (tree.splitFlag != 0) {
            for (int child = 0; child < 4; child++) {
                walkQuadtree(costCounter, tree.subNodes[child], log2Size - 1, depth + 1);
            }
        }
    }

    /**
     * Returns the growth in bitsCost across the walk, i.e. the estimated cost of the tree's chroma
     * cbf flags; a tree whose flags cost 2.5 bits starting from 10.0 returns 2.5.
     */
    final float measureBits(CostCounter costCounter, TransformTree tree, int log2Size, int depth) {
        float before = costCounter.bitsCost();
        walkQuadtree(costCounter, tree, log2Size, depth);
        float after;
        return (after = costCounter.bitsCost()) - before;
    }

    /**
     * The context is 2 plus one for each available neighbour coded deeper than this depth, so it
     * ranges 2 to 4; a left neighbour at depth 2 next to a depth 1 block adds one.
     */
    final void encodeSplitCuFlag(BitWriter writer, int x, int y, int depth, int split) {
        boolean leftAvail = picture.isNeighborInSameUnit(x, y, x - 1, y);
        boolean upAvail = picture.isNeighborInSameUnit(x, y, x, y - 1);
        int leftDeeper = 0;
        int upDeeper = 0;
        if (leftAvail && blockMap.leafAt(x - 1, y).depth > depth) {
            leftDeeper = 1;
        }
        if (upAvail && blockMap.leafAt(x, y - 1).depth > depth) {
            upDeeper = 1;
        }
        writer.encodeBin(leftDeeper + upDeeper + 2, split);
    }
    /**
     * Context 12 gets 1 when the mode rank is a candidate index (0 or more) and 0 for a remaining
     * mode.
     */
    private static void encodePrevIntraFlag(BitWriter writer, int mode) {
        writer.encodeBin(12, mode >= 0 ? 1 : 0);
    }
    /**
     * A candidate index 0 to 2 is sent truncated unary with a maximum of 2. A negative value -r-1
     * carries the remaining mode r in 5 fixed bits, e.g. -4 sends 3.
     */
    private static void encodeIntraLumaMode(BitWriter writer, int mode) {
        if (mode >= 0) {
            if (mode > 2) {
                System.out.println("Error intra mpm or rem");
            }
            writer.encodeTruncUnary(mode, 2);
        } else {
            writer.encodeBits(-mode - 1, 5);
        }
    }

    /**
     * Index 4 (same as luma) costs one context-13 bin of 0. Indexes 0 to 3 send a 1 and then two
     * fixed bits.
     */
    private static void encodeIntraChromaMode(BitWriter writer, int mode) {
        if (mode == 4) {
            writer.encodeBin(13, 0);
        } else {
            if (mode > 4) {
                System.err.println("Error intra chroma pred mode");
            }
            writer.encodeBin(13, 1);
            writer.encodeBits(mode, 2);
        }
    }

    /** Maps a chroma prediction mode to its coded index; 4 when it equals the luma mode. */
    private static int deriveChromaPredMode(int chromaMode, int lumaMode) {
        if (lumaMode == chromaMode) {
            return 4;
        } else {
            int mode = chromaMode;
            // Mode 34 is replaced by the luma mode before the lookup. For example luma 26 with
            // chroma 34 gives 1, luma 0 with chroma 26 gives 1, and chroma 18 with luma 0 gives 3.
            if (chromaMode == 34) {
                mode = lumaMode;
            }
            switch (mode) {
                case 0:
                    return 0;
                case 26:
                    return 1;
                case 10:
                    return 2;
            }
            return 3;
        }
    }

    static void encodeSplitTransform(BitWriter writer, int log2Size, int bin) {
        int ctx;
        // The context is 5 - log2Size plus 20, so only sizes 8 to 32 (log2 3 to 5) give the
        // expected range 0 to 2.
        if ((ctx = 5 - log2Size) < 0 || ctx > 2) {
            System.err.println("Error split transform flag");
        }
        writer.encodeBin(ctx + 20, bin);
    }

    static void encodeCbfLuma(BitWriter writer, boolean topLevel, int cbf) {
        // Context 15 when topLevel is true, 14 otherwise.
        writer.encodeBin((topLevel ? 1 : 0) + 14, cbf);
    }

    private static void encodeCbfChroma(BitWriter writer, int depth, int cbf) {
        if (depth < 0 || depth > 3) {
            System.err.println("Error cbf chroma flag");
        }
        // The context is 16 plus the depth, with depth expected in 0 to 3.
        writer.encodeBin(depth + 16, cbf);
    }

    private static void encodeOffsetBin(BitWriter writer, int offset, int bin) {
        // Significance bins take their context from the table value added to base 65.
        writer.encodeBin(offset + 65, bin);
    }

    /**
     * Encodes last significant coefficient position (prefix).
     */
    private static void encodeLastSignificantPosition(BitWriter writer, int log2Size, int isChroma, int prefix, int ctxBase) {
        // maxPrefix is 2*log2Size-1, so an 8x8 block allows prefixes up to 5. For luma at log2Size
        // 3 the offset is 3 and the shift 1: prefix 3 sends 1s at offsets 3, 3, 4 and then a 0 at
        // offset 4. The closing 0 is left out only when the prefix is at its maximum.
        int maxPrefix = (log2Size << 1) - 1;
        int ctxOffset;
        int ctxShift;
        if (isChroma == 0) {
            ctxOffset = 3 * (log2Size - 2) + (log2Size - 1 >> 2);
            ctxShift = log2Size + 1 >> 2;
        } else {
            ctxOffset = 15;
            ctxShift = log2Size - 2;
        }
        for (int i = 0; i < prefix; i++) {
            writer.encodeBin(ctxBase + ctxOffset + (i >> ctxShift), 1);
        }
        if (prefix != maxPrefix) {
            writer.encodeBin(ctxBase + ctxOffset + (prefix >> ctxShift), 0);
        }
    }

    /**
     * Encodes the residual coefficients of one colour component of a transform block.
     */
    private void encodeResidual(BitWriter writer, TransformTree tree, CodingUnit cu, int x, int y, int log2Size, int comp) {
        // Works in stages: find the last significant coefficient, code its position, then walk
        // sub-blocks backwards coding sub-block flags, significance, greater-than-one/two flags,
        // signs and remaining levels.
        int scanOrder = 0;
        int numBlocks;
        int blockIdx;
        scanCursor = 0;
        int[] coeffs = tree.coeffs[comp];
        byte predMode;
        // Only intra units use a mode-dependent scan; all others keep scan order 0.
        if ((predMode = cu.predMode) == 0) {
            if (comp == 0) {
                scanOrder = getScanOrder(log2Size, tree.modeIdx, comp, sps.chromaIdc);
            } else {
                scanOrder = getScanOrder(log2Size, tree.chromaMode, comp, sps.chromaIdc);
            }
        }
        // Scan tables pack x in the upper 16 bits and y in the lower 16; blockScan orders the 4x4
        // sub-blocks and subScan the 16 positions inside one.
        int[] blockScan = CabacContextInit.getScan(log2Size - 2, scanOrder);
        int[] subScan = CabacContextInit.getScan(2, scanOrder);
        this.lastX = 0;
        findLast:
        for (this.lastY = 0, this.lastPosInScan = 0, this.lastScanIdx = 0, numBlocks = 1 << (log2Size - 2 << 1), blockIdx = numBlocks; blockIdx-- > 0;) {
            int bx = blockScan[blockIdx] >> 16;
            int by = (blockScan[blockIdx] & 0xFFFF);
            bx <<= 2;
            by <<= 2;
            int k;
            for (k = 16; k-- > 0;) {
                int sx = bx + (subScan[k] >> 16);
                int sy = by + (subScan[k] & 0xFFFF);
                if (coeffs[sx + (sy << log2Size)] != 0) {
                    this.lastX = sx;
                    this.lastY = sy;
                    this.lastScanIdx = blockIdx;
                    this.lastPosInScan = k;
                    break findLast;
                }
            }
        }
        int lastXVal = this.lastX;
        int lastYVal = this.lastY;
        // Scan order 2 codes the last position with x and y exchanged.
        if (scanOrder == 2) {
            int swap = lastXVal;
            lastXVal = lastYVal;
            lastYVal = swap;
        }
        lastXPrefix = 0;
        lastYPrefix = 0;
        lastXSuffix = 0;
        lastYSuffix = 0;
        lastXSuffixLen = 0;
        lastYSuffixLen = 0;
        // Values up to 3 are their own prefix. Above that, groups of doubling size are peeled off:
        // 5 leaves 1 after subtracting 4, giving prefix 4 and a 1-bit suffix 1; 7 leaves 3, which
        // is at least half of 4, so the prefix becomes 5 and the suffix 1.
        int xRem = lastXVal;
        if (xRem <= 3) {
            lastXPrefix = xRem;
            lastXSuffix = -1;
            lastXSuffixLen = 0;
        } else {
            xRem -= 4;
            int len = 1;
            int span = 4;
            while (xRem >= span) {
                xRem -= span;
                span <<= 1;
                len++;
            }
            lastXPrefix = len + 1 << 1;
            if (xRem >= span >> 1) {
                lastXPrefix |= 1;
                xRem -= span >> 1;
            }
            lastXSuffix = xRem;
            lastXSuffixLen = len;
        }
        int yRem = lastYVal;
        if (yRem <= 3) {
            lastYPrefix = yRem;
            lastYSuffix = -1;
            lastYSuffixLen = 0;
        } else {
            yRem -= 4;
            int yLen = 1;
            int ySpan = 4;
            while (yRem >= ySpan) {
                yRem -= ySpan;
                ySpan <<= 1;
                yLen++;
            }
            lastYPrefix = yLen + 1 << 1;
            if (yRem >= ySpan >> 1) {
                lastYPrefix |= 1;
                yRem -= ySpan >> 1;
            }
            lastYSuffix = yRem;
            lastYSuffixLen = yLen;
        }
        // X prefixes use contexts from base 25 and Y prefixes from base 43. Both suffixes follow
        // as fixed bits only for coordinates above 3.
        encodeLastSignificantPosition(writer, log2Size, comp, lastXPrefix, 25);
        encodeLastSignificantPosition(writer, log2Size, comp, lastYPrefix, 43);
        if (lastXVal > 3) {
            writer.encodeBits(lastXSuffix, lastXSuffixLen);
        }
        if (lastYVal > 3) {
            writer.encodeBits(lastYSuffix, lastYSuffixLen);
        }
        // sbStride counts sub-blocks per row and blkStride coefficients per row; a 16x16 block has
        // 4 and 16.
        int sbStride = 1 << log2Size - 2;
        int blkStride = 1 << log2Size;
        // Bit 0 of a sub-block entry is set when its right neighbour was coded, and bit 1 when the
        // one below was. These bits pick both the sub-block flag context and the significance
        // table.
        int[] sbFlags = new int[1024];
        int greaterState = 1;
        greater1Ctx = 0;
        lastGreater1 = 0;
        greater2Ctx = 0;
        for (int sb = lastScanIdx; sb >= 0; sb--) {
            int[] sbPos = new int[]{blockScan[sb] >> 16, blockScan[sb] & 0xFFF};
            // set when the sub-block flag was coded, so the DC significance may be inferred
            boolean inferDc = false;
            boolean sbCoded;
            sbCoded = false;
            // The coded-sub-block flag is sent only for sub-blocks strictly between the first and
            // the one holding the last coefficient. Those two are always treated as coded.
            if (sb < lastScanIdx && sb > 0) {
                int sbX = sbPos[0] << 2;
                int sbY = sbPos[1] << 2;
                scanCursor = sbX + sbY * blkStride;
                int scanI = 0;
                boolean found;
                while (true) {
                    if (scanI >= 4) {
                        found = false;
                        break;
                    }
                    if (coeffs[scanCursor] != 0 || coeffs[scanCursor + 1] != 0 || coeffs[scanCursor + 2] != 0
                            || coeffs[scanCursor + 3] != 0) {
                        found = true;
                        break;
                    }
                    scanCursor += blkStride;
                    scanI++;
                }
                sbCoded = found;
                int flagCtx = sbFlags[sbPos[0] + sbPos[1] * sbStride];
                // ctxInc is 1 when either the right or the lower neighbour was coded and 0
                // otherwise; chroma adds 2, and the context base is 61.
                int ctxInc = flagCtx & 1 | flagCtx >> 1;
                if (comp != 0) {
                    ctxInc += 2;
                }
                writer.encodeBin(ctxInc + 61, sbCoded ? 1 : 0);
                inferDc = true;
            } else if (sb == 0 || sb == lastScanIdx) {
                sbCoded = true;
            }
            // A coded sub-block marks its left neighbour (bit 0) and upper neighbour (bit 1),
            // which are visited later in reverse scan.
            if (sbCoded) {
                if (sbPos[0] > 0) {
                    sbFlags[sbPos[0] - 1 + sbPos[1] * sbStride] |= 1;
                }
                if (sbPos[1] > 0) {
                    sbFlags[sbPos[0] + (sbPos[1] - 1) * sbStride] |= 2;
                }
            }
            // Per-coefficient arrays are filled in reverse scan order, so entry 0 is the
            // highest-scan significant coefficient of the sub-block.
            int[] levels = new int[16];
            int[] bases = new int[16];
            int[] scanPos = new int[16];
            int[] signs = new int[16];
            int[] present = new int[16];
            int count = 0;
            if (sbCoded) {
                int sbX = sbPos[0] << 2;
                int sbY = sbPos[1] << 2;
                int ctxSize = log2Size - 2;
                int flagCtx = sbFlags[sbPos[0] + sbPos[1] * sbStride];
                int compIdx = comp == 0 ? 0 : 1;
                int scanIdx = scanOrder == 0 ? 0 : 1;
                byte[] ctxTable = CodingTree.sigCtxTable[ctxSize][compIdx][scanIdx][flagCtx];
                // The last coefficient is known to be significant and gets no significance bin.
                if (sb == lastScanIdx) {
                    levels[0] = coeffs[lastX + (lastY << log2Size)];
                    present[0] = 1;
                    scanPos[0] = lastPosInScan;
                    count++;
                }
                int idx;
                int startPos;
                // Position 0 (the sub-block's DC) is excluded here and handled below. In the last
                // sub-block, coding starts just before the last coefficient.
                for (idx = startPos = sb == lastScanIdx ? lastPosInScan - 1 : 15; idx > 0; idx--) {
                    int px = subScan[idx] >> 16;
                    int py = subScan[idx] & 0xFFFF;
                    int pxAbs = sbX + px;
                    int pyAbs = sbY + py;
                    boolean sig = tree.coeffs[comp][pxAbs + (pyAbs << log2Size)] != 0;
                    encodeOffsetBin(writer, ctxTable[pxAbs + (pyAbs << log2Size)] & 0xFF, sig ? 1 : 0);
                    if (sig) {
                        levels[count] = coeffs[pxAbs + (pyAbs << log2Size)];
                        present[count] = 1;
                        scanPos[count] = idx;
                        count++;
                        inferDc = false;
                    }
                }
                // When the last coefficient sits at position 0, startPos is -1 and the DC was
                // already taken.
                if (startPos >= 0) {
                    // If the sub-block flag was sent as 1 and no other position turned out
                    // significant, the DC must be non-zero, so it is added without a bin.
                    if (!inferDc) {
                        boolean sig = tree.coeffs[comp][sbX + (sbY << log2Size)] != 0;
                        encodeOffsetBin(writer, ctxTable[sbX + (sbY << log2Size)] & 0xFF, sig ? 1 : 0);
                        if (sig) {
                            levels[count] = coeffs[sbX + (sbY << log2Size)];
                            present[count] = 1;
                            scanPos[count] = 0;
                            count++;
                        }
                    } else {
                        levels[count] = coeffs[sbX + (sbY << log2Size)];
                        present[count] = 1;
                        scanPos[count] = 0;
                        count++;
                    }
                }
            }
            if (count != 0) {
                int ctxBase;
                int firstGreater;
                int isFirst;
                int ctxState;
                int limit;
                int gt1;
                int gt2;
                int g2;
                int d;
                // Levels become magnitudes, with the sign kept apart; every base starts at 1
                // because each entry is known non-zero.
                for (d = 0; d < count; d++) {
                    if (levels[d] < 0) {
                        levels[d] = -levels[d];
                        signs[d] = 1;
                    } else {
                        signs[d] = 0;
                    }
                    bases[d] = 1;
                }
                // The context set is 2 for luma sub-blocks other than the first, else 0. It grows
                // by one when the previous coded sub-block ended with greaterState 0, i.e. it had
                // a level above one.
                if (sb != 0 && comp <= 0) {
                    ctxBase = 2;
                } else {
                    ctxBase = 0;
                }
                if (greaterState == 0) {
                    ctxBase++;
                }
                /* greater-than-one flags of the first eight coefficients */
                greaterState = 1;
                firstGreater = -1;
                limit = Math.min(8, count);
                for (int i = 0; i < limit; i++) {
                    gt1 = levels[i] > 1 ? 1 : 0;
                    isFirst = i == 0 ? 1 : 0;
                    // The first flag uses state 1. After that, a previous 1 drops the state to 0,
                    // and a 0 raises a positive state by one, capped at 3 in the context. Levels
                    // 1,1,2,1 give states 1,2,3,0.
                    ctxState = isFirst != 0 ? 1 : (this.greater1Ctx > 0 ? (this.lastGreater1 == 1 ? 0 : this.greater1Ctx + 1) : 0);
                    writer.encodeBin((ctxBase << 2) + (ctxState >= 3 ? 3 : ctxState) + (comp > 0 ? 16 : 0) + 109,
                            gt1);
                    this.greater1Ctx = ctxState;
                    this.lastGreater1 = gt1;
                    this.greater2Ctx = ctxBase;
                    if (gt1 != 0) {
                        bases[i]++;
                        greaterState = 0;
                        if (firstGreater == -1) {
                            firstGreater = i;
                        }
                    } else {
                        // A level of exactly one needs no remaining value, so it is dropped from
                        // the later loop.
                        present[i] = 0;
                        if (greaterState < 3 && greaterState > 0) {
                            greaterState++;
                        }
                    }
                }
                // Only the first level above one gets a greater-than-two flag, with context 133
                // plus the set (plus 4 for chroma). A 0 there means its level is exactly 2 and
                // needs no remainder.
                if (firstGreater != -1) {
                    gt2 = levels[firstGreater] > 2 ? 1 : 0;
                    writer.encodeBin(greater2Ctx + (comp > 0 ? 4 : 0) + 133, gt2);
                    bases[firstGreater] += gt2;
                    present[firstGreater] = gt2;
                }
                // The last sign is left out only when pps.dependentSlices is non-zero and the scan
                // distance between the first and last coefficient exceeds 3. All other signs are
                // sent as bypass bits.
                boolean signHide = scanPos[0] - scanPos[count - 1] > 3 && !cu.skip;
                for (g2 = 0; g2 < count - 1; g2++) {
                    writer.encodeBypass(signs[g2]);
                }
                if (pps.dependentSlices == 0 || !signHide) {
                    writer.encodeBypass(signs[count - 1]);
                }
                // Each remainder is Rice-coded with a prefix of at most 4 and riceParam low bits.
                // With riceParam 0, a remainder of 2 sends prefix 2 and no bits, while 6 hits the
                // cap of 4 and escapes.
                int riceParam = 0;
                for (int i = 0; i < count; i++) {
                    int base9 = bases[i];
                    if (present[i] == 0) continue;
                    int rem = levels[i] - bases[i];
                    int prefix;
                    int minVal;
                    int riceMax = 4 << riceParam;
                    prefix = (minVal = Math.min(rem, riceMax)) >> riceParam;
                    writer.encodeTruncUnary(prefix, 4);
                    if (riceMax > minVal) {
                        writer.encodeBits(minVal & (1 << riceParam) - 1, riceParam);
                    }
                    if (prefix == 4) {
                        // Exp-Golomb escape of order riceParam + 1
                        int suff = rem - riceMax;
                        int m = riceParam + 1;
                        int egValue = suff >> m;
                        int egLow = suff - (egValue << m);
                        int egPrefix = 0;
                        int egSpan = 1;
                        int egLen = 0;
                        while (egValue >= egPrefix + egSpan) {
                            writer.encodeBypass(1);
                            egPrefix += egSpan;
                            egSpan <<= 1;
                            egLen++;
                        }
                        writer.encodeBypass(0);
                        writer.encodeBits(egValue - egPrefix, egLen);
                        writer.encodeBits(egLow, m);
                    }
                    // The parameter rises by one when a level exceeds 3 << riceParam, up to 4; a
                    // level of 4 at parameter 0 moves it to 1.
                    if (base9 + rem > 3 * (1 << riceParam) && ++riceParam > 4) {
                        riceParam = 4;
                    }
                }
            }
        }
    }

    /**
     * Encodes a transform tree: split flags, the three component CBFs
     * and the residuals of its leaves.
     */
    private void encodeCodingTree(BitWriter writer, TransformTree tree, CodingUnit cu, int x, int y, int parentX, int parentY, int log2Size, int depth, int partIdx, int maxDepth, int mergeFlag, boolean topLevel) {
        // The split flag is sent only for sizes inside (log2MinTb, log2MaxTb] below maxDepth. It
        // is not sent at depth 0 of a four-part intra unit, where the split is implied and the
        // stored splitFlag is used as is.
        if (log2Size <= sps.log2MaxTb && log2Size > sps.log2MinTb && depth < maxDepth && (mergeFlag == 0 || depth != 0)) {
            encodeSplitTransform(writer, log2Size, tree.splitFlag);
        }
        // Chroma cbfs exist for blocks above 4x4 or in 4:4:4, and below the root only where the
        // parent's chroma cbf was 1.
        if (log2Size > 2 || sps.chromaIdc == 3) {
            if (depth == 0 || tree.parent.cbf[1] != 0) {
                encodeCbfChroma(writer, depth, tree.cbf[1]);
            }
            if (depth == 0 || tree.parent.cbf[2] != 0) {
                encodeCbfChroma(writer, depth, tree.cbf[2]);
            }
        }
        boolean lumaCoded;
        if (tree.splitFlag != 0) {
            int halfX = x + (1 << log2Size - 1);
            int halfY = y + (1 << log2Size - 1);
            encodeCodingTree(writer, tree.subNodes[0], cu, x, y, x, y, log2Size - 1, depth + 1, 0, maxDepth, mergeFlag, true);
            encodeCodingTree(writer, tree.subNodes[1], cu, halfX, y, x, y, log2Size - 1, depth + 1, 1, maxDepth, mergeFlag, true);
            encodeCodingTree(writer, tree.subNodes[2], cu, x, halfY, x, y, log2Size - 1, depth + 1, 2, maxDepth, mergeFlag, true);
            encodeCodingTree(writer, tree.subNodes[3], cu, halfX, halfY, x, y, log2Size - 1, depth + 1, 3, maxDepth, mergeFlag, true);
        } else {
            // The luma cbf is skipped only for a non-intra root with both chroma cbfs zero.
            if (cu.predMode == 0 || depth != 0 || tree.cbf[1] != 0 || tree.cbf[2] != 0) {
                encodeCbfLuma(writer, depth == 0, tree.cbf[0]);
            }
            lumaCoded = tree.cbf[0] != 0;
            if (lumaCoded || tree.cbf[1] != 0 || tree.cbf[2] != 0) {
                if (tree.cbf[0] != 0) {
                    encodeResidual(writer, tree, cu, x, y, log2Size, 0);
                }
                // In 4:4:4 chroma uses the luma size. Otherwise chroma uses half the size, so an
                // 8x8 luma leaf has 4x4 chroma residuals.
                if (sps.chromaFormatIdc == 3) {
                    if (tree.cbf[1] != 0) {
                        encodeResidual(writer, tree, cu, x, y, log2Size, 1);
                    }
                    if (tree.cbf[2] != 0) {
                        encodeResidual(writer, tree, cu, x, y, log2Size, 2);
                    }
                } else if (log2Size > 2) {
                    if (tree.cbf[1] != 0) {
                        encodeResidual(writer, tree, cu, x, y, log2Size - 1, 1);
                    }
                    if (tree.cbf[2] != 0) {
                        encodeResidual(writer, tree, cu, x, y, log2Size - 1, 2);
                    }
                } else if (partIdx == 3) {
                    if (tree.cbf[1] != 0) {
                        encodeResidual(writer, tree, cu, parentX, parentY, log2Size, 1);
                    }
                    if (tree.cbf[2] != 0) {
                        encodeResidual(writer, tree, cu, parentX, parentY, log2Size, 2);
                    }
                }
            }
        }
    }

    /**
     * classifyTransformSize decides whether the split flag is coded. When the result is 1, the
     * split is implied and no flag is sent.
     */
    private void encodeCodingQuadtree(BitWriter writer, CodingUnit cu, int x, int y, int log2Size, int depth, boolean topLevel) {
        int split;
        if ((split = classifyTransformSize(x, y, log2Size)) == 2) {
            split = cu.split ? 1 : 0;
            encodeSplitCuFlag(writer, x, y, depth, split);
        }
        // Children whose origin lies outside the picture are skipped, so at the right or bottom
        // edge fewer than four children are coded.
        if (split != 0) {
            int halfX = x + (1 << log2Size - 1);
            int halfY = y + (1 << log2Size - 1);
            encodeCodingQuadtree(writer, cu.children[0], x, y, log2Size - 1, depth + 1, true);
            if (halfX < sps.picWidth) {
                encodeCodingQuadtree(writer, cu.children[1], halfX, y, log2Size - 1, depth + 1, true);
            }
            if (halfY < sps.picHeight) {
                encodeCodingQuadtree(writer, cu.children[2], x, halfY, log2Size - 1, depth + 1, true);
            }
            if (halfX < sps.picWidth && halfY < sps.picHeight) {
                encodeCodingQuadtree(writer, cu.children[3], halfX, halfY, log2Size - 1, depth + 1, true);
            }
        } else {
            int size = 1 << log2Size;
            // The skip flag and the prediction mode flag (context 149) are sent only when the
            // slice type is not 2.
            if (sliceInfo.sliceType != 2) {
                encodeSkipFlag(writer, cu, cu.predMode == 2);
            }
            if (cu.predMode == 2) {
                System.err.println("Error skip mode is not allowed");
                return;
            }
            byte predMode = cu.predMode;
            byte partIndex = 0;
            int mergeFlag = 0;
            if (sliceInfo.sliceType != 2) {
                writer.encodeBin(149, predMode == 0 ? 1 : 0);
            }
            // The part mode bin (context 8) is 1 for partIndex 0 and 0 for the four-part split. It
            // is sent for intra only at the minimum coding size.
            if (predMode != 0 || log2Size == sps.log2MinCb) {
                partIndex = cu.partIndex;
                if (predMode == 0) {
                    writer.encodeBin(8, partIndex == 0 ? 1 : 0);
                } else {
                    System.out.println("interpart mode should not be called");
                }
            }
            if (predMode == 0) {
                boolean leftAvail = picture.isNeighborInSameUnit(x, y, x - 1, y);
                boolean upAvail = picture.isNeighborInSameUnit(x, y, x, y - 1);
                // With a single partition, one luma mode is sent as a rank among three candidates,
                // followed by the chroma index.
                if (partIndex == 0) {
                    int[] cands = new int[3];
                    IntraPredictor.deriveModeCandidates(cands, x, y, leftAvail, upAvail, blockMap, sps);
                    int modeIdx;
                    int modeRank = IntraPredictor.findIndex(modeIdx = cu.transformTree.modeIdx, cands);
                    encodePrevIntraFlag(writer, modeRank);
                    encodeIntraLumaMode(writer, modeRank);
                    encodeIntraChromaMode(writer, deriveChromaPredMode(cu.transformTree.chromaMode, cu.transformTree.modeIdx));
                } else {
                    // A four-part intra unit codes a mode for each half-size quadrant. mergeFlag
                    // then suppresses the root split flag and raises the transform depth limit by
                    // one.
                    mergeFlag = 1;
                    int gridSize = size / 2;
                    int idx = 0;
                    int[] modes = new int[4];
                    for (int dy = 0; dy < size; dy += gridSize) {
                        for (int dx = 0; dx < size; dx += gridSize) {
                            int px = x + dx;
                            int py = y + dy;
                            // Quadrants to the right of or below the first take their left or
                            // upper neighbour from inside the same unit, so it counts as
                            // available.
                            boolean z1 = leftAvail || dx > 0;
                            boolean z2 = upAvail || dy > 0;
                            int[] cands1 = new int[3];
                            IntraPredictor.deriveModeCandidates(cands1, px, py, z1, z2, blockMap, sps);
                            modes[idx] = IntraPredictor.findIndex(cu.transformTree.subNodes[idx].modeIdx, cands1);
                            idx++;
                        }
                    }
                    // All four candidate flags come before all four mode codes, and this grouping
                    // must be kept.
                    for (int i = 0; i < 4; i++) {
                        encodePrevIntraFlag(writer, modes[i]);
                    }
                    for (int i = 0; i < 4; i++) {
                        encodeIntraLumaMode(writer, modes[i]);
                    }
                    // In 4:4:4 each quadrant sends its own chroma index; otherwise only quadrant
                    // 0's is sent.
                    if (sps.chromaIdc == 3) {
                        for (int i = 0; i < 4; i++) {
                            encodeIntraChromaMode(writer, deriveChromaPredMode(cu.transformTree.subNodes[i].chromaMode, cu.transformTree.subNodes[i].modeIdx));
                        }
                    } else {
                        encodeIntraChromaMode(writer, deriveChromaPredMode(cu.transformTree.subNodes[0].chromaMode, cu.transformTree.subNodes[0].modeIdx));
                    }
                }
            } else {
                System.out.println("Error inter coding unit should not be called");
            }
            if (cu.predMode == 0) {
                int maxDepth;
                if (predMode == 0) {
                    // The intra transform depth limit is the sps field chromaQpOffset, plus one
                    // for a four-part unit.
                    maxDepth = sps.chromaQpOffset + mergeFlag;
                } else {
                    maxDepth = sps.cuQpDeltaDepth;
                }
                encodeCodingTree(writer, cu.transformTree, cu, x, y, x, y, log2Size, 0, 0, maxDepth, mergeFlag, true);
            }
        }
    }

    /** Sends a coding unit through its quadtree, prediction fields, and recursively
     paired transform tree. */
    final void encodeCodingUnit(BitWriter writer, CodingUnit cu, int x, int y) {
        int log2Ctb;
        log2Ctb = sps.log2CtbSize;
        // x and y are in coding-tree-block units and are shifted to pixels. With log2CtbSize 6,
        // block (2,1) starts at pixel (128,64).
        encodeCodingQuadtree(writer, cu, x << log2Ctb, y << log2Ctb, log2Ctb, 0, true);
    }

    /** Encodes the coding unit skip flag, with a context from the skip state of the
     left and upper neighbours. */
    final void encodeSkipFlag(BitWriter writer, CodingUnit cu, boolean skip) {
        int x = cu.width;
        int y = cu.height;
        boolean leftAvail = picture.isNeighborInSameUnit(x, y, x - 1, y);
        boolean upAvail = picture.isNeighborInSameUnit(x, y, x, y - 1);
        int leftSkip = 0;
        int upSkip = 0;
        if (leftAvail && blockMap.leafAt(x - 1, y).predMode == 2) {
            leftSkip = 1;
        }
        if (upAvail && blockMap.leafAt(x, y - 1).predMode == 2) {
            upSkip = 1;
        }
        // The context is 5 plus one for each available neighbour in mode 2, giving 5 to 7.
        writer.encodeBin(leftSkip + upSkip + 5, skip ? 1 : 0);
    }

    /** Returns 2 when the split flag is coded, 1 when a split is implied, 0 when the block cannot split. */
    final int classifyTransformSize(int x, int y, int log2Size) {
        // A block fully inside the picture and larger than the minimum size gets a coded flag. A
        // larger block crossing the edge must split: a 64 block at x 64 with width 100 returns 1.
        if (x + (1 << log2Size) <= sps.picWidth && y + (1 << log2Size) <= sps.picHeight && log2Size > sps.log2MinCb) {
            return 2;
        }
        if (log2Size > sps.log2MinCb) {
            return 1;
        }
        return 0;
    }
    private static int getScanOrder(int log2Size, int mode, int comp, int chromaIdc) {
        // Only 4x4 blocks, or 8x8 blocks that are luma or 4:4:4 chroma, use a mode-dependent scan.
        // Modes 6 to 14 give order 2, modes 22 to 30 give order 1, and mode 10 at 4x4 gives 2.
        if (log2Size == 2 || log2Size == 3 && (comp == 0 || chromaIdc == 3)) {
            if (mode >= 6 && mode <= 14) {
                return 2;
            }
            if (mode >= 22 && mode <= 30) {
                return 1;
            }
        }
        return 0;
    }
}
