package com.fenrevia.image.heic.cabac;

import com.fenrevia.image.heic.common.Cabac;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Main decoder class - handles the top level parsing of Video Parameter Set, Sequence Parameter Set, 
 * Picture Parameter Set and Picture Slice data.
 */
final class CodingTreeDecoder {


    //CABAC context values
    private CodingTree contextModels = new CodingTree();
    private final Cabac binDecoder = new Cabac();
    private final int[] riceParams = new int[4];

    //Intra predictions
    private final IntraPredictor intraPredictor = new IntraPredictor();

    //Coefficient data transforms
    private int bypassFlag;
    private final int[] cbf = new int[3];
    private int residualPresent;
    private int crossScale;

    //Coefficient modes context storage
    private int greater1Count;
    private int lastGreater1;
    private int ctxSet;

    //Coefficient buffer arrays
    private final int[] coeffs4 = new int[24], coeffs8 = new int[72];
    private final int[] coeffs16 = new int[264], coeffs32 = new int[1032];
    private final int[][] coeffValues = new int[3][1024];
    private final int[][] coeffIndices = new int[3][1024];
    private final int[] coeffCount = new int[3];
    private final int[] residualBuffer = new int[1024];
    private final int[] sigMap = new int[64];

    //Temp coeffs
    private final short[] baseLevels =  new short[16];
    private final int[] coeffPositions = new int[16];
    private final int[] signFlags = new int[16];
    private final int[] nonZeroFlags = new int[16];


    //Quantization params
    private int prevQuantX = 0;
    private int prevQuantY = 0;
    private int qpPredicted;
    private int qpY, qpCb, qpCr;
    private int qpPrevious;
    private final int[] defaultScale4 = new int[16];
    private final int[] flatScale4 = new int[16];
    private final int[] scale8 = new int[64], scale16 = new int[256], scale32 = new int[1024];

    private Map<String, Integer> nameIndex = new LinkedHashMap<>();

    private static boolean traceEnabled = false;

    private BitReader bitReader;
    private BitReader streamReader;
    private TransformBlock slice;

    private static final int[] partModeTable = {0, 26, 10, 1};

    private static final byte[] chromaQpTable = {0, 1, 2, 2, 2, 2, 3, 5, 7, 8, 10, 12, 13, 15, 17, 18, 19, 20, 21, 22, 23, 23, 24, 24, 25, 25,
            26, 27, 27, 28, 28, 29, 29, 30, 31};

    private VideoParams vps;      //Parsed video parameter set
    TileInfo pps; //Parsed picture parameter set
    SequenceParams sps; //Parsed sequence parameter set
    PictureDecoder picture;    //Parsed picture instance



    /**
     * Extract picture parameter set from data
     * @param d_data data from frame
     */
    final void parsePps(final byte[] d_data) {
        pps = new TileInfo();
        pps.parseHeader(new BitReader(d_data), picture, sps);
        picture.initialize(sps, pps);
    }


    //Decode sequence params and apply to sequence state
    final void parseSps(final byte[] d_data) {
        sps = new SequenceParams();
        sps.parseHeader(new BitReader(d_data), picture);
    }


    /**
     * Extract video level parameter set
     * @param d_data data
     */
    final void parseVps(final byte[] d_data)
    {
        vps = new VideoParams();
        vps.parseHeader(new BitReader(d_data));
    }


    /**
     * main entry method, decodes slice data into blocks
     * @param block parameter block holding the slice data
     */
    final void decodeSlice(ParameterBlock block)
    {
        //Read slice property parameters
        slice = new TransformBlock();
        bitReader = new BitReader(block.payload);

        if (!slice.parseHeader(bitReader, picture, sps, pps, block.type, block.index)) {
            return;
        }

        //Add new slice block for later use
        slice.index = picture.transforms.size();
        picture.transforms.put(picture.transforms.size(), slice);

        // Get ready for CABAC initialization
        bitReader.alignToByte();

        boolean wavefront = (pps.transformSkip != 0);
        boolean tiles = (pps.tilesEnabled != 0);

        if (wavefront) {
            //Wavefront initialization
            int entryPoints = slice.entryPointCount + 1;   //Entry point count
            int ctbsPerRow = sps.widthCtbs;    //Ctbs per row

            // Ensure ready for wavefront coding
            if (slice.rowContexts != 0) {
                for (int codingTreeIx = 0; codingTreeIx < sps.heightCtbs; codingTreeIx++) {
                    if (!picture.codingTrees.containsKey(codingTreeIx)) {
                        picture.codingTrees.put(codingTreeIx, new CodingTree());
                    }
                }
            }

            // Process all streams
            int ctbPixY, ctbIndex = ctbPixY = slice.segmentAddress;
            int ctbRow = ctbPixY / ctbsPerRow;

            if (entryPoints > 1 && (slice.entryPointOffsets == null || slice.entryPointOffsets.length < entryPoints - 1)) {
                return;
            }
            for (ctbPixY = 0; ctbPixY < entryPoints; ctbPixY++) {
                //Go to next row
                if (ctbPixY > 0) {
                    ctbRow++;
                    ctbIndex = ctbRow * ctbsPerRow;
                } else if ((entryPoints > 1) && (ctbIndex % ctbsPerRow != 0)) {
                    return; //Return unconcealed error
                }

                if (ctbIndex < 0 || ctbIndex >= pps.scanIndex.length) {
                    return;
                }

                picture.ctbRows = pps.scanIndex[ctbIndex];

                initCtuState();

                int start = 0;

                //Extract substream to decode
                if (ctbPixY != 0) {
                    start = slice.entryPointOffsets[ctbPixY - 1];
                }

                int end;
                if (ctbPixY == entryPoints - 1) {
                    end = bitReader.bytesRemaining();
                } else {
                    end = slice.entryPointOffsets[ctbPixY];
                }

                if (!isSubstreamInRange(start, end)) {
                    return;
                }

                byte[] bytes = new byte[end - start];
                System.arraycopy(bitReader.data, bitReader.pos + start, bytes, 0, bytes.length);
                BitReader subReader = new BitReader(bytes);
                streamReader = subReader;

                //Prepare pixel data extractor
                binDecoder.initDecoder(subReader, bytes.length);

                decodeEntryPoint(AngleTable.WAVEFRONT, ctbPixY == 0);
            }
        } else {
            if (tiles) {
                int ctbAddr = slice.segmentAddress;
                int tileIdx = pps.vertTileIdx[ctbAddr];
                int entryPoints = slice.entryPointCount + 1;
                int ctbsPerRow = sps.widthCtbs;

                if (entryPoints > 1 && (slice.entryPointOffsets == null || slice.entryPointOffsets.length < entryPoints - 1)) {
                    return;
                }

                for (int entry = 0; entry < entryPoints; entry++) {
                    if (entry > 0) {
                        tileIdx++;

                        if (tileIdx >= pps.numCols * pps.numRows) {
                            return;
                        }

                        int colStart = pps.colStarts[tileIdx % pps.numCols];
                        int rowStart = pps.rowStarts[tileIdx / pps.numCols];

                        ctbAddr = rowStart * ctbsPerRow + colStart;
                    }

                    if (ctbAddr < 0 || ctbAddr >= pps.scanIndex.length) {
                        return;
                    }

                    picture.ctbRows  = pps.scanIndex[ctbAddr];

                    initCtuState();

                    int start = 0;

                    //Extract substream to decode
                    if (entry != 0) {
                        start = slice.entryPointOffsets[entry - 1];
                    }

                    int end;
                    if (entry == entryPoints - 1) {
                        end = bitReader.bytesRemaining();
                    } else {
                        end = slice.entryPointOffsets[entry];
                    }

                    if (!isSubstreamInRange(start, end)) {
                        return;
                    }

                    byte[] bytes = new byte[end - start];
                    System.arraycopy(bitReader.data, bitReader.pos + start, bytes, 0, bytes.length);
                    BitReader subReader = new BitReader(bytes);
                    streamReader = subReader;

                    //Prepare pixel data extractor
                    binDecoder.initDecoder(subReader, bytes.length);

                    decodeEntryPoint(AngleTable.TILES, entry == 0);
                }
            } else {
                picture.ctbRows = pps.scanIndex[slice.segmentAddress];

                initCtuState();

                streamReader = bitReader;
                binDecoder.initDecoder(bitReader, bitReader.bytesRemaining());

                // Context table reset
                if (pps.transformSkip != 0) {
                    // Ensure ready for wavefront coding
                    if (slice.rowContexts != 0) {
                        for (int codingTreeIx = 0; codingTreeIx < sps.heightCtbs; codingTreeIx++) {
                            if (!picture.codingTrees.containsKey(codingTreeIx)) {
                                picture.codingTrees.put(codingTreeIx, new CodingTree());
                            }
                        }
                    }
                }

                // Decode
                setCtuPosition();
                syncWavefront();
                binDecoder.initDecoder2();

                int status;
                boolean firstCtu = (slice.dependent == 0);

                while ((status = decodeCtuStep(firstCtu)) != 0) {
                    if (status == 2) {
                        return;
                    }

                    if (firstCtu) {
                        firstCtu = false;
                    }

                    if (pps.tilesEnabled != 0) {
                        resetPredictors();
                    }
                }
            }
        }
    }


    //Checks that a substream lies within the remaining slice data
    private boolean isSubstreamInRange(int start, int end) {
        int remaining = bitReader.bytesRemaining();
        return start >= 0 && end >= start && end <= remaining
                && bitReader.pos >= 0 && (long) bitReader.pos + end <= bitReader.data.length;
    }


    /**
     * Perform pre-decoding initialization and prepare state buffers (some initial data)
     */
    private void initCtuState()
    {
        Arrays.fill(coeffs4, 0);
        Arrays.fill(coeffs8, 0);
        Arrays.fill(coeffs16, 0);
        Arrays.fill(coeffs32, 0);

        prevQuantX = -1;
        prevQuantY = -1;

        // Predicted QP from the last CTU of the previous segment
        if (slice.segmentAddress > 0) {
            int prevCtbAddr = pps.scanInverse[pps.scanIndex[slice.segmentAddress] - 1];
            int predX = prevCtbAddr % sps.widthCtbs;
            int predY = prevCtbAddr / sps.widthCtbs;

            int endX = ((predX + 1) << sps.log2CtbSize) - 1;
            int endY = ((predY + 1) << sps.log2CtbSize) - 1;

            //Take end values to within picture size
            endX = Math.min(endX, picture.width - 1);
            endY = Math.min(endY, picture.height - 1);

            qpPredicted = picture.getCellTag(endX, endY);
        }
    }


    /**
     * Process a coding block for a transform block
     * @param d_determineStart Determine the start of data block
     * @return Status code
     */
    private int decodeCtuStep(boolean d_determineStart)
    {
        int codingTreeLines = sps.widthCtbs;

        // Restore the saved contexts of the row above at the start of a wavefront row
        if (!d_determineStart && (pps.transformSkip != 0) && (picture.sliceType > 0)) {
            if (picture.qp == 0) {
                if (sps.widthCtbs > 1) {
                    if (picture.sliceType - 1 >= picture.codingTrees.size()) {
                        return 2;
                    }

                    contextModels = picture.codingTrees.get(picture.sliceType - 1);
                } else {
                    resetPredictors();
                }
            }
        }

        while (true) {
            int ctbX = picture.qp;
            int ctbY = picture.sliceType;

            // Exit on bounds exceeded
            if ((ctbX + ctbY * codingTreeLines) >= pps.scanIndex.length) {
                return 2;
            }

            // Exit if the CTU lies outside the picture
            if ((ctbX >= sps.widthCtbs) || (ctbY >= sps.heightCtbs)) {
                return 2;
            }

            // Decode the CTU
            prepareCtu();

            // Store context model after the second CTU of a row for wavefront processing
            if ((pps.transformSkip != 0) && (ctbX == 1) && (ctbY < (sps.heightCtbs - 1))) {
                if (picture.codingTrees.size() <= ctbY) {
                    return 2;
                }

                picture.codingTrees.put(ctbY, contextModels.copy());
            }

            int endOfSlice = binDecoder.decodeTermBit();
            // End of slice segment: keep contexts for dependent segments
            if (endOfSlice != 0) {
                if (pps.sizeCode != 0) {
                    slice.savedContext = contextModels.copy();
                    slice.contextSaved = true;
                }
            }

            //Advance block position
            int prevRow = picture.sliceType;
            boolean pictureEnd = advanceCtu();

            if (pictureEnd && endOfSlice == 0) {
                System.out.println("@@@@@@ : error ending picture");
                // Exit block
                return 2; // Undecoded condition
            }

            if (endOfSlice != 0) {
                //End of slice segment reached
                return 0;
            }

            if (endOfSlice == 0) {
                //New tile started
                boolean tileStart = (pps.tilesEnabled != 0) && (pps.horizTileIdx[picture.ctbRows] != pps.horizTileIdx[picture.ctbRows - 1]);

                //New CTU row started in wavefront mode
                boolean rowStart = (pps.transformSkip != 0) && (prevRow != picture.sliceType);

                if (tileStart || rowStart) {
                    if (binDecoder.decodeTermBit() == 0) {
                        return 2;    //Exit on substream end failure
                    }

                    binDecoder.initDecoder2();
                    return 1; //Decode successful - restart stream
                }
                else {
                    //Stream still in progress (no CABAC reset required)
                    continue;
                }
            }
        }
    }


    //Increments CTU address in tile scan and sets the CTU co-ords
    private boolean advanceCtu()
    {
        picture.ctbRows++;
        return setCtuPosition();
    }


    /**
     * Sets CTU co-ords from the current tile scan address
     * @return true when the end of the picture is reached
     */
    private boolean setCtuPosition()
    {
        if (picture.ctbRows < sps.numCtbs) {
            picture.ctbCols = pps.scanInverse[picture.ctbRows];
            picture.qp = picture.ctbCols % sps.widthCtbs;
            picture.sliceType = picture.ctbCols / sps.widthCtbs;
            return false;
        }

        picture.ctbCols = sps.numCtbs;
        picture.qp = picture.ctbCols % sps.widthCtbs;
        picture.sliceType = picture.ctbCols / sps.widthCtbs;

        return true;
    }


    /**
     * Perform wavefront/tile processing setup prior to decoding a substream
     * @param d_entryTypeFlag Entry type (wavefront or tiles)
     * @param d_ctuline First substream indicator
     */
    private void decodeEntryPoint(int d_entryTypeFlag, boolean d_ctuline)
    {
        if (d_entryTypeFlag == AngleTable.TILES) {
            setCtuPosition();

            //Tile processing
            if (d_ctuline) {
                syncWavefront();
            }
            else {
                //Clear state buffers
                resetPredictors();
            }

            //Initialise arithmetic decoder
            binDecoder.initDecoder2();

            //Process CTU block(s)
            decodeCtuStep(d_ctuline);
        }
        else {
            setCtuPosition();

            //Wavefront processing
            if (d_ctuline) {
                syncWavefront();
            }

            binDecoder.initDecoder2();
            boolean d_boundsStart = ((slice.dependent == 0) && d_ctuline);
            decodeCtuStep(d_boundsStart);
        }
    }


    /**
     * Take over CABAC contexts from the previous slice segment for dependent segments
     * @return migration state
     */
    private boolean syncWavefront()
    {
        if (slice.dependent != 0) {
            int prevCtbAddr = pps.scanInverse[pps.scanIndex[slice.segmentAddress] - 1];
            int d_ctuOffset = picture.getUnitDepthAt(prevCtbAddr);

            // Size check of data block array against CTU entries
            if (d_ctuOffset >= picture.transforms.size()) {
                return false;       //Early exit
            }

            TransformBlock d_prevSlice = picture.transforms.get(d_ctuOffset);

            if (pps.isTileStart(slice.segmentAddress % sps.widthCtbs, slice.segmentAddress / sps.widthCtbs)) {
                resetPredictors();
            }
            else {
                // Previous segment must have stored its contexts
                if (!d_prevSlice.contextSaved) {
                    return false;
                }

                contextModels = d_prevSlice.savedContext;
            }
        }
        else {
            resetPredictors();
        }

        return true;
    }


    private void prepareCtu()
    {
        int xCtb = picture.ctbCols % sps.widthCtbs;
        int yCtb = picture.ctbCols / sps.widthCtbs;
        int x = xCtb << sps.log2CtbSize;
        int y = yCtb << sps.log2CtbSize;

        picture.setUnitLevel(xCtb, yCtb, slice.sliceAddress);
        picture.setUnitDepth(x, y, slice.index);

        // Sample adaptive offset parameters
        if ((slice.saoLuma != 0) || (slice.saoChroma != 0)) {
            decodeQuantParams(xCtb, yCtb);
        }

        //Fill layer data block segments and recurses over split CU data
        decodeQuadtree(x, y, sps.log2CtbSize, 0);
    }


    /**
     * Initialize CABAC syntax model - resets initial context values for session
     */
    private void resetPredictors()
    {
        contextModels.init(slice.initType, slice.sliceQp);

        for (int ix = 0; ix < 4; ix++) {
            riceParams[ix] = 0;
        }
    }


    private void decodeQuadtree(int x0, int y0, int log2Size, int d_depth)
    {
        boolean split = ((x0 + (1 << log2Size) <= sps.picWidth) && (y0 + (1 << log2Size) <= sps.picHeight) && (log2Size > sps.log2MinCb)) ? (decodeSplitCuFlag(x0, y0, d_depth) != 0) : log2Size > sps.log2MinCb;

        if (pps.persistentRice != 0 && log2Size >= pps.tileOriginX) {
            picture.pcmEnabled = false;
            picture.qpOffset = 0;
        }

        if (slice.chromaQpOffsets != 0 && log2Size >= pps.tileOriginY) {
            picture.lossless = false;
        }

        if (split) {
            int d_xHalf = x0 + (1 << (log2Size - 1));
            int d_yHalf = y0 + (1 << (log2Size - 1));

            //Recurse layer
            decodeQuadtree(x0, y0, log2Size - 1, d_depth + 1);

            if (d_xHalf < sps.picWidth) {
                decodeQuadtree(d_xHalf, y0, log2Size - 1, d_depth + 1);
            }

            if (d_yHalf < sps.picHeight) {
                decodeQuadtree(x0, d_yHalf, log2Size - 1, d_depth + 1);
            }

            if (d_xHalf < sps.picWidth && d_yHalf < sps.picHeight) {
                decodeQuadtree(d_xHalf, d_yHalf, log2Size - 1, d_depth + 1);
            }
        }
        else {
            picture.setCellPriority(x0, y0, log2Size, d_depth);

            decodeCodingUnit(x0, y0, log2Size);
        }
    }


    /**
     *
     * @param d_x0 Pixel x
     * @param d_y0 Pixel y
     * @param d_log2CbSize Coding blocksize
     */
    private void decodeCodingUnit(final int d_x0, final int d_y0, final int d_log2CbSize) {
        //Modes and partition count for current block
        int d_partitions;                       // partition mode
        int d_partCount = 0;                        //IntraSplitFlag

        //Fill layer data block segments
        picture.setCellDepth(d_x0, d_y0, d_log2CbSize);
        picture.clearIntBlock(d_x0, d_y0, d_log2CbSize);

        int d_cbSize = 1 << d_log2CbSize;
        deriveQpPredictor(d_x0, d_y0, d_x0, d_y0);

        //Transform bypass mode initialization
        if (pps.cabacBypassAlign != 0) {
            bypassFlag = decodeTransquantFlag();

            //Bypass block
            if (bypassFlag != 0) {
                picture.markNoFilter(d_x0, d_y0, d_log2CbSize);
            }
        }
        else {
            bypassFlag = 0;
        }

        //Read CU skip marker
        int d_skipFlag = 0;
        if (slice.sliceType != 2) {
            d_skipFlag = decodeCuSkipFlag(d_x0, d_y0);
        }

        if (d_skipFlag != 0) {
            System.out.println( "Decoding prediction unit for MOTION");

            return;
        }

        // Read CU type
        // Intra data type
        int d_predType;
        if (slice.sliceType != 2) {
            int flag = decodeIntraModeFlag();
            d_predType = flag != 0 ? 0 : 1;
        }
        else {
            d_predType = 0;
        }

        //Unit indication
        picture.setCellType(d_x0, d_y0, d_log2CbSize, (byte) d_predType);

        if (d_predType == 0 && d_log2CbSize != sps.log2MinCb) {
            d_partitions = 0;
        }
        else {
            // Partition mode
            d_partitions = decodeInterPartMode(d_predType);
            //Intra partitioning index indicator
            if ((d_partitions == 3) && (d_predType == 0)) {
                d_partCount = 1;
            }
        }

        //Fill layer data block segments
        picture.setCellMode(d_x0, d_y0, d_partitions);

        // Intra chroma processing
        boolean d_pcmFlag = false;      //pcm_flag
        if (d_predType == 0) {
            //Read PCM flag
            if ((d_partitions == 0) && sps.tileEnabled != 0 && d_log2CbSize >= sps.pcmMinSize && d_log2CbSize <= sps.pcmMaxSize) {
                d_pcmFlag = (binDecoder.decodeTermBit() != 0);
            }

            //PCM block type
            if (d_pcmFlag) {
                //Flag PCM segment (reconstruct as required)
                picture.markEdgeFlag(d_x0, d_y0, d_log2CbSize);
                decodeBlockResidual(d_x0, d_y0, d_log2CbSize);
            }
            else {
                // Prediction unit cross-component iterator
                int d_pbOffset = (d_partitions == 3) ? (d_cbSize / 2) : d_cbSize;

                //PB-specific block segments index
                int d_log2IntraSize = (d_partitions == 3) ? (d_log2CbSize - 1) : d_log2CbSize;

                // Intra luma prediction mode
                int prevFlagCount = 0;
                int[] d_prevIntra = new int[4]; // prev_intra_mode
                for (int y = 0; y < d_cbSize; y += d_pbOffset) {
                    for (int x = 0; x < d_cbSize; x += d_pbOffset) {
                        d_prevIntra[prevFlagCount++] = decodeMpmFlag();
                    }
                }

                int[] d_mpmIndex = new int[4];
                int[] d_remIntra = new int[4];
                int d_intraIndex = 0;

                boolean d_leftAvaliable = picture.isNeighborInSameUnit(d_x0, d_y0, d_x0 - 1, d_y0);
                boolean d_upAvaliable = picture.isNeighborInSameUnit(d_x0, d_y0, d_x0, d_y0 - 1);
                for (int y = 0; y < d_cbSize; y += d_pbOffset) {
                    for (int x = 0; x < d_cbSize; x += d_pbOffset) {
                        //Load available intra values
                        if (d_prevIntra[d_intraIndex] != 0) {
                            d_mpmIndex[d_intraIndex] = decodeMpmIdx();
                        }
                        else {
                            d_remIntra[d_intraIndex] = decodeRemIntraMode();
                        }

                        //Select PB region
                        int d_pu = (x + d_x0);
                        int d_pv = (y + d_y0);

                        // Create candidate list
                        boolean leftAvailable = d_leftAvaliable || (x > 0);
                        boolean upAvailable = d_upAvaliable || (y > 0);

                        int d_puIndex = (d_pu >> sps.log2MinTb) + (d_pv >> sps.log2MinTb) * sps.puGridWidth;
                        int[] candidates = new int[3];

                        //Candidate mode flags
                        IntraPredictor.computeEdgeFlags(picture, sps, candidates, d_pu, d_pv, d_puIndex, leftAvailable, upAvailable);

                        // Process intra luma mode indicator
                        int lumaMode;

                        if (d_prevIntra[d_intraIndex] == 1) {
                            lumaMode = candidates[d_mpmIndex[d_intraIndex]];
                        }
                        else {
                            //Sort candidates ascending
                            if (candidates[0] > candidates[1]) {
                                int swap = candidates[0];
                                candidates[0] = candidates[1];
                                candidates[1] = swap;
                            }

                            if (candidates[0] > candidates[2]) {
                                int swap = candidates[0];
                                candidates[0] = candidates[2];
                                candidates[2] = swap;
                            }

                            if (candidates[1] > candidates[2]) {
                                int swap = candidates[1];
                                candidates[1] = candidates[2];
                                candidates[2] = swap;
                            }

                            lumaMode = d_remIntra[d_intraIndex];

                            for (int candIdx = 0; candIdx <= 2; candIdx++) {
                                if (lumaMode >= candidates[candIdx])
                                    lumaMode++;
                            }
                        }

                        picture.fillDepth(d_puIndex, d_log2IntraSize, lumaMode);
                        d_intraIndex++;
                    }
                }

                // Override chroma mode for 4:4:4 specifics
                if (sps.chromaIdc == 3) {
                    for (int y = 0; y < d_cbSize; y += d_pbOffset) {
                        for (int x = 0; x < d_cbSize; x += d_pbOffset) {
                            int puX = x + d_x0;
                            int puY = y + d_y0;
                            int chromaPredMode = decodeChromaPartMode();
                            int chromaMode = mapChromaIntraMode(chromaPredMode, picture.getDepthAt(puX, puY));
                            picture.fillSize(puX, puY, d_log2IntraSize, chromaMode, chromaPredMode == 4);
                        }
                    }
                }
                else if (sps.chromaIdc != 0) {
                    int chromaPredMode = decodeChromaPartMode();
                    int chromaMode = mapChromaIntraMode(chromaPredMode, picture.getDepthAt(d_x0, d_y0));

                    if (sps.chromaIdc == 2) {
                        chromaMode = chromaQpTable[chromaMode];
                    }

                    picture.fillSize(d_x0, d_y0, d_log2CbSize, chromaMode, chromaPredMode == 4);
                }
            }
        }
        else {
            System.out.println("NO inter Part Mode be called");
        }

        // Residual data present flag
        if (!d_pcmFlag) {
            int hasResidual;
            if (d_predType != 0) {
                hasResidual = (decodeRqtRootCbf() != 0) ? 1 : 0;
            }
            else {
                hasResidual = 1;
            }

            if (hasResidual != 0) {
                int maxDepth = (d_predType == 0) ? (sps.chromaQpOffset + (d_partCount)) : sps.cuQpDeltaDepth;
                int chromaCbf = (sps.chromaIdc == 0) ? 0 : 1;
                decodeTransformTree(d_x0, d_y0, d_x0, d_y0, d_x0, d_y0, d_log2CbSize, 0, 0, maxDepth, (d_partCount) != 0, d_predType, chromaCbf, chromaCbf);
            }
        }
    }


    /**
     * Also referred to as Residual Quad Tree (RQT) subtree
     * @param d_x0 Luma RQT area top left x
     * @param d_y0 Luma RQT area top left y
     * @param d_xBase Base top left x
     * @param d_yBase Base top left y
     * @param d_xCuBase CU top left x
     * @param d_yCuBase CU top left y
     * @param d_log2TrafoSize Transform block size
     * @param d_trafoDepth Transform block depth
     * @param d_blkIdx Transform block index
     * @param d_maxTrafoDepth Maximum transform depth
     * @param interSplit Split flag of an NxN intra CU
     * @param d_predType Prediction type (0 -> Intra, 1 -> Inter) (MODE)
     * @param d_c1Cbf First chroma component presence indicator
     * @param d_c2Cbf Second chroma component presence indicator
     */
    private void decodeTransformTree(int d_x0, int d_y0, int d_xBase, int d_yBase, int d_xCuBase, int d_yCuBase, int d_log2TrafoSize, int d_trafoDepth, int d_blkIdx, int d_maxTrafoDepth, boolean interSplit, int d_predType, int d_c1Cbf, int d_c2Cbf)
    {
        byte d_cellType = picture.getCellType(d_x0, d_y0);
        boolean d_split;

        //Split flag indicating presence of sub-trees
        if ((d_log2TrafoSize <= sps.log2MaxTb) && (d_log2TrafoSize > sps.log2MinTb) && (d_trafoDepth < d_maxTrafoDepth) && !(interSplit && (d_trafoDepth == 0))) {
            d_split = decodeCodedSubBlock(d_log2TrafoSize) != 0;
        }
        else {
            byte d_trafoUnit = picture.getCellMode(d_x0, d_y0);
            boolean interSplitMode = (sps.cuQpDeltaDepth == 0) && (d_trafoDepth == 0) && (d_cellType == 1) && (d_trafoUnit != 0);
            d_split = (d_log2TrafoSize > sps.log2MaxTb) || (interSplit && (d_trafoDepth == 0)) || (interSplitMode);
        }

        if (d_split) {
            picture.setBitMask(d_x0, d_y0, d_trafoDepth);
        }

        //Chroma component detection
        int cbfCb = -1;
        int cbfCr = -1;

        boolean chroma422Split;
        if ((d_log2TrafoSize > 2 && sps.chromaIdc != 0) || (sps.chromaIdc == 3)) {
            if (d_c1Cbf != 0) {
                cbfCb = decodeCoeffGreater(d_trafoDepth);
                chroma422Split = (sps.chromaIdc == 2) && (!d_split || (d_log2TrafoSize == 3));

                if (chroma422Split) {
                    cbfCb |= (decodeCoeffGreater(d_trafoDepth) << 1);
                }
            }
            if (d_c2Cbf != 0) {
                cbfCr = decodeCoeffGreater(d_trafoDepth);
                chroma422Split = (sps.chromaIdc == 2) && (!d_split || (d_log2TrafoSize == 3));

                if (chroma422Split) {
                    cbfCr |= (decodeCoeffGreater(d_trafoDepth) << 1);
                }
            }
        }

        //Not decoded
        if (cbfCb < 0) {
            //Inferred value
            cbfCb = ((d_trafoDepth > 0) && (d_log2TrafoSize == 2)) ? d_c1Cbf : 0;
        }

        //Not decoded
        if (cbfCr < 0) {
            //Inferred value
            cbfCr = ((d_trafoDepth > 0) && (d_log2TrafoSize == 2)) ? d_c2Cbf : 0;
        }

        //Request additional sub-tree loading
        if (d_split) {
            int half = 1 << (d_log2TrafoSize - 1);
            int d_xSubPos = d_x0 + half;
            int d_ySubPos = d_y0 + half;

            decodeTransformTree(d_x0, d_y0, d_x0, d_y0, d_xCuBase, d_yCuBase, d_log2TrafoSize - 1, d_trafoDepth + 1, 0, d_maxTrafoDepth, interSplit, d_predType, cbfCb, cbfCr);
            decodeTransformTree(d_xSubPos, d_y0, d_x0, d_y0, d_xCuBase, d_yCuBase, d_log2TrafoSize - 1, d_trafoDepth + 1, 1, d_maxTrafoDepth, interSplit, d_predType, cbfCb, cbfCr);
            decodeTransformTree(d_x0, d_ySubPos, d_x0, d_y0, d_xCuBase, d_yCuBase, d_log2TrafoSize - 1, d_trafoDepth + 1, 2, d_maxTrafoDepth, interSplit, d_predType, cbfCb, cbfCr);
            decodeTransformTree(d_xSubPos, d_ySubPos, d_x0, d_y0, d_xCuBase, d_yCuBase, d_log2TrafoSize - 1, d_trafoDepth + 1, 3, d_maxTrafoDepth, interSplit, d_predType, cbfCb, cbfCr);

            return;
        }
        else {
            //Luma flag is coded for intra blocks, sub-depths or coded chroma
            boolean readLuma = (d_cellType == 0) || (d_trafoDepth != 0) || (cbfCb != 0) || (cbfCr != 0);

            //Extract base luma component flag
            int cbfLuma = readLuma ? decodeCoeffBase(d_trafoDepth) : 1;

            
            decodeTransformUnit(d_x0, d_y0, d_xBase, d_yBase, d_xCuBase, d_yCuBase, d_log2TrafoSize, d_blkIdx, cbfLuma, cbfCb, cbfCr);
            return;
        }
    }


    /**
     * Decodes a transform unit
     * @param d_x0 Luma block area top left x
     * @param d_y0 Luma block area top left y
     * @param d_xBase Base top left x
     * @param d_yBase Base top left y
     * @param d_xCuBase CU top left x
     * @param d_yCuBase CU top left y
     * @param d_log2TrafoSize Transform block size
     * @param d_blkIdx Transform block index
     * @param c0Flag First component flag
     * @param c1Flag Second component flag
     * @param c2Flag Third component flag
     */
    private void decodeTransformUnit(int d_x0, int d_y0, int d_xBase, int d_yBase, int d_xCuBase, int d_yCuBase, int d_log2TrafoSize, int d_blkIdx, int c0Flag, int c1Flag, int c2Flag) {
        //Chroma subsampling handling
        int d_log2TrafoSizeC = Math.max(2, (sps.chromaIdc == 3) ? d_log2TrafoSize : (d_log2TrafoSize - 1));
        int c3Flag = c1Flag | c2Flag;

        Arrays.fill(cbf, 0);

        //Member-wide state indication
        residualPresent = 0;
        byte d_cellType = picture.getCellType(d_x0, d_y0);

        if (c0Flag != 0 || c3Flag != 0) {
            boolean qpChanged = false;

            if ((pps.persistentRice != 0) && !picture.pcmEnabled) {
                int deltaAbs = decodeCuQpDeltaAbs();
                int deltaSign = 0;
                if (deltaAbs != 0) {
                    deltaSign = binDecoder.decodeBypass();
                }

                //Cell QP delta
                picture.pcmEnabled = true;
                picture.qpOffset = deltaAbs * (1 - 2 * deltaSign);

                qpChanged = true;
            }

            // Chroma QP offset
            if ((slice.chromaQpOffsets != 0) && (c3Flag != 0) && (bypassFlag == 0) && !picture.lossless) {
                int offsetFlag = binDecoder.decodeBit(contextModels.models[23]);
                int offsetIdx = 0;
                if ((offsetFlag != 0) && (pps.numRegions > 1)) {
                    offsetIdx = binDecoder.decodeBit(contextModels.models[24]);
                }

                picture.lossless = true;

                //Apply QP
                if (offsetFlag != 0) {
                    picture.sliceX = pps.regionStarts[offsetIdx];
                    picture.sliceY = pps.regionEnds[offsetIdx];
                }
                else {
                    picture.sliceX = 0;
                    picture.sliceY = 0;
                }

                qpChanged = true;
            }

            if (qpChanged) {
                deriveQpPredictor(d_x0, d_y0, d_xCuBase, d_yCuBase);
            }
        }

        int d_cbSize = 1 << d_log2TrafoSize;
        int d_cbSizeC = 1 << d_log2TrafoSizeC;
        int subWidth = sps.subWidth;
        int subHeight = sps.subHeight;

        picture.ctbCount = 0;
        if (c0Flag != 0) {
            decodeResidualCoding(d_x0, d_y0, d_log2TrafoSize, 0);
        }

        decodeCbfResidual(d_x0, d_y0, d_cbSize, 0, d_cellType, c0Flag);

        // Chroma value storage
        if (d_log2TrafoSize <= 2 && sps.chromaIdc != 3) {
            if (d_blkIdx == 3) {
                // 1st-half chroma transform unit
                if ((c1Flag & 1) != 0) {
                    decodeResidualCoding(d_xBase, d_yBase, d_log2TrafoSize, 1);
                }
                if (sps.chromaIdc != 0) {
                    decodeCbfResidual(d_xBase / subWidth, d_yBase / subHeight, d_cbSize, 1, d_cellType, (c1Flag & 1));
                }
                if ((c1Flag & 2) != 0) {
                    decodeResidualCoding(d_xBase, d_yBase + d_cbSize, d_log2TrafoSize, 1);
                }
                if (sps.chromaIdc == 2) {
                    decodeCbfResidual(d_xBase / subWidth, (d_yBase / subHeight) + d_cbSize, d_cbSize, 1, d_cellType, (c1Flag & 2));
                }

                //2nd-half chroma transform unit
                if ((c2Flag & 1) != 0) {
                    decodeResidualCoding(d_xBase, d_yBase, d_log2TrafoSize, 2);
                }
                if (sps.chromaIdc != 0) {
                    decodeCbfResidual(d_xBase / subWidth, d_yBase / subHeight, d_cbSize, 2, d_cellType, (c2Flag & 1));
                }
                if ((c2Flag & 2) != 0) {
                    decodeResidualCoding(d_xBase, d_yBase + d_cbSizeC, d_log2TrafoSize, 2);
                }
                if (sps.chromaIdc == 2) {
                    decodeCbfResidual(d_xBase / subWidth, (d_yBase / subHeight) + d_cbSize, d_cbSize, 2, d_cellType, (c2Flag & 2));
                }
            }
            return;
        }
        else {
            //Cross-component prediction
            boolean d_crossComponent = (pps.lumaBitDepth != 0) && (c0Flag != 0) && ((d_cellType == 1) || picture.isSizeFlagged(d_x0, d_y0));

            if (d_crossComponent) {
                decodeCrossAlpha(0);
            }
            else {
                picture.ctbCount = 0;
            }

            // 1st-chroma transform unit
            if ((c1Flag & 1) != 0) {
                decodeResidualCoding(d_x0, d_y0, d_log2TrafoSizeC, 1);
            }

            if (sps.chromaIdc != 0) {
                decodeCbfResidual((d_x0 / subWidth), (d_y0 / subHeight), d_cbSizeC, 1, d_cellType, (c1Flag & 1));
            }

            if (sps.chromaIdc == 2) {
                if ((c1Flag & 2) != 0) {
                    decodeResidualCoding(d_x0, d_y0 + d_cbSizeC * subHeight, d_log2TrafoSizeC, 1);
                }

                decodeCbfResidual(d_x0 / subWidth, d_y0 / subHeight + d_cbSizeC, d_cbSizeC, 1, d_cellType, (c1Flag & 2));
            }

            if (d_crossComponent) {
                decodeCrossAlpha(1);
            }
            else {
                picture.ctbCount = 0;
            }

            // 2nd-chroma transform unit
            if ((c2Flag & 1) != 0) {
                decodeResidualCoding(d_x0, d_y0, d_log2TrafoSizeC, 2);
            }

            if (sps.chromaIdc != 0) {
                decodeCbfResidual((d_x0 / subWidth), (d_y0 / subHeight), d_cbSizeC, 2, d_cellType, (c2Flag & 1));
            }

            if (sps.chromaIdc == 2) {
                if ((c2Flag & 2) != 0) {
                    decodeResidualCoding(d_x0, d_y0 + d_cbSizeC * subHeight, d_log2TrafoSizeC, 2);
                }

                decodeCbfResidual(d_x0 / subWidth, d_y0 / subHeight + d_cbSizeC, d_cbSizeC, 2, d_cellType, (c2Flag & 2));
            }
        }
    }


    /**
     * Runs intra prediction where needed and reconstructs the residual of a block
     * @param d_x0 Block x
     * @param d_y0 Block y
     * @param d_cbSize Block size
     * @param d_cIdx Colour channel index
     * @param d_transformType Transform type (unit)
     * @param d_cbf CBF presence flag
     */
    private void decodeCbfResidual(int d_x0, int d_y0, int d_cbSize, int d_cIdx, int d_transformType, int d_cbf) {
        //RDPCM mode (0 none, 1 horizontal, 2 vertical)
        int d_type = 0;

        if (d_transformType != 0) {
            if (residualPresent == 0) {
                d_type = 0;
            }
            else {
                d_type = crossScale != 0 ? 2 : 1;
            }
        }
        else {
            int offsetX = d_x0;
            int offsetY = d_y0;

            if (d_cIdx != 0) {
                offsetX = d_x0 * sps.subWidth;
                offsetY = d_y0 * sps.subHeight;
            }

            //Retrieve intra mode
            int d_intraMode = d_cIdx == 0 ? picture.getDepthAt(offsetX, offsetY) : picture.getSizeAt(offsetX, offsetY);

            if ((d_intraMode < 0) || (d_intraMode >= 35)) {
                d_intraMode = 1; // Default DC
            }

            //Run intra predictions
            intraPredictor.predict(picture, sps, pps, d_x0, d_y0, d_intraMode, d_cbSize, d_cIdx);

            // Implicit RDPCM for horizontal and vertical modes
            if ((sps.implicitRdpcm != 0) && ((bypassFlag != 0) || (cbf[d_cIdx] != 0)) && ((d_intraMode == 10) || (d_intraMode == 26))) {
                d_type = 1;
            }

            if (d_type != 0) {
                if (d_intraMode == 26) {
                    d_type = 2;
                }
            }
        }

        if (d_cbf != 0)
            dequantizeBlock(d_x0, d_y0, d_cbSize, d_cIdx, cbf[d_cIdx], (d_transformType == 0), d_type);
        else if ((d_cbf == 0) && (d_cIdx != 0 && (picture.ctbCount != 0))) {
            //Cross-component prediction without coded chroma residual
            coeffCount[d_cIdx] = 0;
            dequantizeBlock(d_x0, d_y0, d_cbSize, d_cIdx, cbf[d_cIdx], (d_transformType == 0), 0);
        }
    }


    /**
     * Derive Prediction QP values for cells
     * @param x0 Block luma x
     * @param y0 Block luma y
     * @param xCuBase Cell base x
     * @param yCuBase Cell base y
     */
    private void deriveQpPredictor(int x0, int y0, int xCuBase, int yCuBase) {
        int xQG = xCuBase - (xCuBase & ((1 << pps.tileOriginX) - 1));
        int yQG = yCuBase - (yCuBase & ((1 << pps.tileOriginX) - 1));

        if ((xQG != prevQuantX) || (yQG != prevQuantY)) {
            qpPrevious = qpPredicted;
            prevQuantX = xQG;
            prevQuantY = yQG;
        }

        //Cell QP enablement check for slice operation
        boolean d_firstWavefront = (xQG == 0) && ((yQG & (1 << (sps.log2CtbSize)) - 1) == 0);
        boolean d_initAtTile = (xQG == (slice.sliceAddress % sps.widthCtbs) * sps.ctbSize) && (yQG == (slice.sliceAddress / sps.widthCtbs) * sps.ctbSize);
        boolean d_initAtTileOrigin = false;
        if (pps.tilesEnabled != 0 && (((xQG & (1 << (sps.log2CtbSize)) - 1) == 0) && ((yQG & (1 << (sps.log2CtbSize)) - 1) == 0))) {
            d_initAtTileOrigin = pps.isTileStart(xQG >> (sps.log2CtbSize), yQG >> (sps.log2CtbSize));
        }

        //QP predictor setup source
        int predQp;

        //From start of slice or tile, or start of a row in wavefront mode
        if (d_initAtTile || d_initAtTileOrigin || (d_firstWavefront && (pps.transformSkip != 0))) {
            predQp = slice.sliceQp;
        }
        else {
            predQp = qpPrevious;
        }

        //Left CUs QP (if exists)
        int qpLeft = predQp;

        int xLeft = xQG - 1;
        if (picture.isNeighborAvailable(xQG, yQG, xLeft, yQG)) {
            int minTbX = xLeft >> sps.log2MinTb;
            int minTbY = yQG >> sps.log2MinTb;
            int d_cuTileIndex;

            d_cuTileIndex = pps.sampleTileOffsets[minTbX + minTbY * sps.puGridWidth] >> (2 * (sps.log2CtbSize - sps.log2MinTb));

            if (d_cuTileIndex == picture.ctbRows) {
                qpLeft = picture.getCellTag(xLeft, yQG);
            }
        }

        //Above CUs QP (if exists)
        int qpAbove = predQp;
        int yAbove = yQG - 1;
        if (picture.isNeighborAvailable(xQG, yQG, xQG, yAbove)) {
            int minTbX = xQG >> sps.log2MinTb;
            int minTbY = yAbove >> sps.log2MinTb;
            int d_ctuTileIndex;

            d_ctuTileIndex = pps.sampleTileOffsets[minTbX + minTbY * sps.puGridWidth] >> (2 * (sps.log2CtbSize - sps.log2MinTb));

            if (d_ctuTileIndex == picture.ctbRows) {
                qpAbove = picture.getCellTag(xQG, yAbove);
            }
        }

        //Rounded average of neighbour values
        int qpAvg = (qpLeft + qpAbove + 1) >> 1;
        int qpWrapped = (qpAvg + picture.qpOffset + 52 + 2 * sps.qpBdOffsetLuma) % (52 + sps.qpBdOffsetLuma);
        int d_qPY = qpWrapped - sps.qpBdOffsetLuma;
        qpY = d_qPY + sps.qpBdOffsetLuma;

        //Sanity check hold-in range
        if (qpY < 0) {
            qpY = 0;
        }

        //Chroma QP derivation
        int qpiCb = d_qPY + pps.sliceQpDelta + slice.cbQpOffset + picture.sliceX;
        qpiCb = BitReader.clipRange((-sps.qpBdOffsetChroma), 57, qpiCb);

        int qpiCr = d_qPY + pps.sliceTcOffset + slice.crQpOffset + picture.sliceY;
        qpiCr = BitReader.clipRange((-sps.qpBdOffsetChroma), 57, qpiCr);

        if (sps.chromaIdc == 1) {
            qpiCb = TransformUtil.mapChromaQp(qpiCb);
            qpiCr = TransformUtil.mapChromaQp(qpiCr);
        }

        //Surround with boundaries
        qpCb = (qpiCb + sps.qpBdOffsetChroma);

        if (qpCb < 0)
            qpCb = 0;

        qpCr = (qpiCr + sps.qpBdOffsetChroma);

        if (qpCr < 0)
            qpCr = 0;

        //Coding block size
        int cellDepth = picture.getCellDepth(xCuBase, yCuBase);

        if (cellDepth < 3)
            cellDepth = 3;

        //Store QP for the coding block
        picture.setCellTag(xCuBase, yCuBase, cellDepth, d_qPY);

        qpPredicted = d_qPY;
    }


    //Get reference to required coefficient buffer
    private int[] selectCoeffArray(int size) {
        switch (size) {
            case 4 :
                return coeffs4;
            case 8 :
                return coeffs8;
            case 16 :
                return coeffs16;
            default:
                return coeffs32;
        }
    }


    /**
     * Dequantizes the coefficients of a block and adds the reconstructed residual to the plane
     * @param x0 Block x
     * @param y0 Block y
     * @param size Block size
     * @param cIdx Colour component
     * @param cbf Transform skip flag
     * @param doDC Intra prediction flag
     * @param isSC RDPCM mode (0 none, 1 horizontal, 2 vertical)
     */
    private void dequantizeBlock(int x0, int y0, int size, int cIdx, int cbf, boolean doDC, int isSC) {
        int qp = this.qpY;

        switch (cIdx) {
            case 1:
                qp = qpCb;
                break;
            case 2:
                qp = qpCr;
                break;
        }

        //Transform coefficient buffers
        int[] coeffs = selectCoeffArray(size);
        
        //Pixel data storage
        int[] d_pixelData = picture.planes[cIdx];

        //Co-ordinates for conversion
        int offset = (picture.getOutWidth(cIdx) * y0) + x0;
        int d_pxBlockSize = picture.getCtbSize(cIdx);

        boolean d_intraTransform = ((picture.getCellType(cIdx == 0 ? x0 : x0 * sps.subWidth, cIdx == 0 ? y0 : y0 * sps.subHeight) == 0));
        boolean rotateFlag = sps.transformSkipRotation != 0 && size == 4 && d_intraTransform;

        boolean lossless = (this.bypassFlag != 0);

        int coeffCount = this.coeffCount[cIdx];
        int[] coeffPos = this.coeffIndices[cIdx];
        int[] coeffVal = this.coeffValues[cIdx];

        // Lossless mode conversion routine
        if (lossless) {
            int[] dctCoeffs;
            if (cIdx == 0) {
                dctCoeffs = residualBuffer;
            }
            else {
                // Temp pixel block storage
                dctCoeffs = new int[size * size];
            }

            //Place coefficients
            for (int ltx = 0; ltx < coeffCount; ltx++) {
                int value = coeffVal[ltx];
                coeffs[coeffPos[ltx]] = value;
            }

            if (rotateFlag) {
                TransformUtil.rotate(coeffs, size);
            }

            if (isSC != 0) {
                if (isSC == 2) {
                    TransformUtil.bypassVertical(dctCoeffs, coeffs, size);
                }
                else {
                    TransformUtil.bypassHorizontal(dctCoeffs, coeffs, size);
                }
            }
            else {
                TransformUtil.bypassCopy(dctCoeffs, coeffs, size);
            }


            // Cross-component residual addition
            if ((cIdx != 0) && (picture.ctbCount != 0)) {
                applyCrossComponent(dctCoeffs, size);
            }

            // Add residual to the plane
            TransformUtil.addResidual(d_pixelData, offset, picture.getOutWidth(cIdx), dctCoeffs, size, d_pxBlockSize);

            if (rotateFlag) {
                Arrays.fill(coeffs, 0);
            }
        }
        else {
            //Bitshift adjuster for block size difference
            int order = (cIdx == 0) ? sps.bitDepthLuma : sps.bitDepthChroma;
            int adjustShift = order + BitReader.log2Floor(size) - 5;

            //Dequantization scale factor
            int scale = TransformUtil.levelScale[qp % 6] << qp / 6;

            //Scaling modes
            if (sps.scalingListPresent == 0) {
                adjustShift -= 4; //Standard case
                int adjustFactor = 1 << (adjustShift - 1);

                // Value scaling of coefficients (no scaling lists)
                for (int ltx = 0;  ltx < coeffCount; ltx++) {
                    int clipValue = BitReader.clipRange(-32768, 32767, (coeffVal[ltx] * scale + adjustFactor) >> adjustShift);
                    coeffs[coeffPos[ltx]] = clipValue;
                }
            }
            else {
                //Scaling with scaling lists
                int round = 1 << (adjustShift - 1);

                int[] table = null;

                //Offset for scale table entry
                int idx = cIdx;
                if (!doDC) {
                    idx = cIdx + (size < 32 ? 3 : 1);
                }

                switch (size) {
                    case 4:
                        table = picture.bits.contexts16[idx];
                        break;
                    case 8:
                        table = picture.bits.contexts64[idx];
                        break;
                    case 16:
                        table = picture.bits.contexts256[idx];
                        break;
                    case 32:
                        table = picture.bits.contexts1024[idx];
                        break;
                }

                //Map quantization parameters
                for (int ltx = 0; ltx < coeffCount; ltx++) {
                    int multfac = table[coeffPos[ltx] % size + coeffPos[ltx] / size * size] * scale;

                    int mapped = (int) ((((long) (coeffVal[ltx]) * multfac + round) >> adjustShift));

                    //Clip to 16 bits
                    int clipValue = BitReader.clipRange(-32768, 32767, mapped);
                    coeffs[coeffIndices[cIdx][ltx]] = clipValue;
                }
            }

            // Transform skip
            if (cbf != 0) {
                int log2TrafoSize = BitReader.log2Floor(size);
                int add = Math.max(20 - d_pxBlockSize, 0);
                int shift = log2TrafoSize + 5;

                if (rotateFlag) {
                    TransformUtil.rotate(coeffs, size);
                }

                int[] dctCoeffs;
                if (cIdx == 0) {
                    dctCoeffs = residualBuffer;
                }
                else {
                    // Temp pixel block storage
                    dctCoeffs = new int[size * size];
                }

                if (isSC != 0) {
                    if (isSC == 2) {
                        TransformUtil.skipVertical(dctCoeffs, coeffs, size, shift, add);

                    }
                    else
                    {
                        TransformUtil.skipHorizontal(dctCoeffs, coeffs, size, shift, add);
                    }
                }
                else {
                    TransformUtil.transformSkip(dctCoeffs, coeffs, size, shift, add);
                }

                if ((cIdx != 0) && (picture.ctbCount != 0)) {
                    applyCrossComponent(dctCoeffs, size);
                }

                // Add residual to the plane
                TransformUtil.addResidual(d_pixelData, offset, picture.getOutWidth(cIdx), dctCoeffs, size, d_pxBlockSize);

                if (rotateFlag) {
                    Arrays.fill(coeffs, 0);
                }
            }
            else {
                // 4x4 intra luma blocks use the DST
                boolean default4x4FlatBlock = (size == 4 && cIdx == 0 && d_intraTransform);

                if (pps.lumaBitDepth != 0) {
                    inverseTransformBlock(coeffs, size, default4x4FlatBlock ? 1 : 0, d_pixelData, offset, picture.getOutWidth(cIdx), d_pxBlockSize, cIdx);
                }
                else {
                    inverseTransformDefault(coeffs, size, default4x4FlatBlock ? 1 : 0, d_pixelData, offset, picture.getOutWidth(cIdx), d_pxBlockSize);
                }
            }
        }

        //Clear the used coefficient positions
        for (int ltx = 0; ltx < coeffCount; ltx++) {
            coeffs[coeffPos[ltx]] = 0;
        }
    }


    /**
     * Add the scaled luma residual to a chroma residual (cross-component prediction)
     * @param residualBuffer Residual storage
     * @param size Block size (width)
     */
    private void applyCrossComponent(int[] residualBuffer, int size) {
        for (int row = 0; row < size; row++) {
            for (int col = 0; col < size; col++) {
                residualBuffer[row * size + col] += (picture.ctbCount * ((this.residualBuffer[row * size + col] << sps.bitDepthChroma) >> sps.bitDepthLuma)) >> 3;
            }
        }
    }


    /**
     * Apply block transform and store in cells
     * 
     * @param coeffs Transform coefficient storage
     * @param size Block size
     * @param flag Block type flag
     * @param planeBuffer Block data storage
     * @param offset Data block offset
     * @param d_linestride Pixel stride value
     * @param d_ctbSize Bit depth of the component
     * @param component Component number
     */
    private void inverseTransformBlock(int[] coeffs, int size, int flag, int[] planeBuffer, int offset, int d_linestride, int d_ctbSize, int component)
    {
        //Dequantization target
        int[] transCoeffs;

        if (component == 0) {
            transCoeffs = residualBuffer;
        }
        else {
            transCoeffs = new int[size * size];
        }

        int shift = 20 - d_ctbSize;

        if (flag == 1) {
            TransformUtil.inverseDst(transCoeffs, coeffs, shift, 15);
        }
        else {
            TransformUtil.inverseDct(transCoeffs, coeffs, size, shift, 15);
        }

        if ((component != 0) && (picture.ctbCount != 0)) {
            applyCrossComponent(transCoeffs, size);
        }

        TransformUtil.addResidual(planeBuffer, offset, d_linestride, transCoeffs, size, d_ctbSize);
    }


    //Inverse transform and add straight to the plane
    private void inverseTransformDefault(int[] coeffs, int size, int flag, int[] plane, int offset, int stride, int d_ctbSize) {
        if (flag == 1) {
            TransformUtil.addInverseDst(plane, offset, coeffs, defaultScale4, stride, d_ctbSize);
        }
        else {
            int[] linecoeff;

            switch (size) {
                //Map work buffer by size
                case 8:
                    linecoeff = scale8;
                    break;
                case 16:
                    linecoeff = scale16;
                    break;
                case 32:
                    linecoeff = scale32;
                    break;
                default:
                    linecoeff = flatScale4;
                    break;
            }

            //Calculate plane pixel samples per alignment
            TransformUtil.addInverseDct(plane, offset, stride, coeffs, linecoeff, size, d_ctbSize);
        }
    }


    /**
     * Decode Residual Coding for transform blocks
     * 
     * @param d_x0 Luma coding block area top left (x)
     * @param d_y0 Luma coding block area top left (y)
     * @param d_log2TrafoSize Transform block size
     * @param d_cIdx Coding block colour index
     */
    private void decodeResidualCoding(int d_x0, int d_y0, int d_log2TrafoSize, int d_cIdx) {
        final byte d_cellType = picture.getCellType(d_x0, d_y0);

        //Luma-specific
        if (d_cIdx == 0) {
            picture.setFlagBit(d_x0, d_y0, d_log2TrafoSize);
        }

        //Transform skip flag
        if (pps.sliceChromaQpOffsetPresent != 0 && (bypassFlag == 0) && (d_log2TrafoSize <= pps.tileStride)) {
            cbf[d_cIdx] = decodeCbf(d_cIdx);
        }
        else {
            cbf[d_cIdx] = 0;
        }

        //Reset RDPCM state
        residualPresent = 0;

        //Explicit RDPCM for inter blocks
        if ((d_cellType == 1) && (sps.explicitRdpcm != 0) && ((cbf[d_cIdx] != 0) || (bypassFlag != 0))) {
            residualPresent = decodeRefFlag0(d_cIdx);
            if (residualPresent != 0) {
                crossScale = decodeRefFlag1(d_cIdx);
            }
        }

        // Rice statistics index
        int riceIdx = 0;
        if (d_cIdx == 0) {
            riceIdx = 2;
        }

        if ((cbf[d_cIdx] != 0) || (bypassFlag != 0)) {
            riceIdx++;
        }

        int d_lastSigCoeffX = decodeLastPosition(d_log2TrafoSize, d_cIdx, 25); // last_significant_coeff_x_prefix
        int d_lastSigCoeffY = decodeLastPosition(d_log2TrafoSize, d_cIdx, 43); //last_significant_coeff_y_prefix

        //Add suffixes
        int lastX;
        if (d_lastSigCoeffX > 3) {
            int suffixBits = (d_lastSigCoeffX >> 1) - 1;
            lastX = ((2 + (d_lastSigCoeffX & 1)) << suffixBits) + binDecoder.decodeBypassFL(suffixBits);
        }
        else {
            lastX = d_lastSigCoeffX;
        }

        int lastY;
        if (d_lastSigCoeffY > 3) {
            int suffixBits = (d_lastSigCoeffY >> 1) - 1;
            lastY = ((2 + (d_lastSigCoeffY & 1)) << suffixBits) + binDecoder.decodeBypassFL(suffixBits);
        }
        else {
            lastY = d_lastSigCoeffY;
        }

        int d_scanIdx = 0;
        if (d_cellType == 0) {
            if (d_cIdx == 0) {
                int d_intraPredMode = picture.getDepthAt(d_x0, d_y0);
                d_scanIdx = IntraPredictor.filterMode(d_log2TrafoSize, d_intraPredMode, d_cIdx, sps.chromaIdc);
            }
            else {
                int d_intraPredMode = picture.getSizeAt(d_x0, d_y0);
                d_scanIdx = IntraPredictor.filterMode(d_log2TrafoSize, d_intraPredMode, d_cIdx, sps.chromaIdc);
            }
        }

        //Vertical scan swaps the co-ordinates
        int scanX;
        int scanY;
        if (d_scanIdx == 2) {
            scanX = lastY;
            scanY = lastX;
        }
        else {
            scanX = lastX;
            scanY = lastY;
        }

        // Scan order of the sub-blocks
        int[] scanOrderStandard = CabacContextInit.getScan(d_log2TrafoSize - 2, d_scanIdx);

        // Scan order inside a sub-block
        int[] scanOrderInternal = CabacContextInit.getScan(2, d_scanIdx);

        // Calculate position for last coefficient
        int lastSigCoeff = CabacContextInit.lookupScan(scanX, scanY, d_scanIdx, d_log2TrafoSize);
        int lastScanPos = lastSigCoeff >> 16;
        int lastSubBlock = lastSigCoeff & 0xffff;

        // Coded sub-block map
        int sbWidth = 1 << (d_log2TrafoSize - 2);
        Arrays.fill(sigMap, 0);

        int prevGt1 = 1;

        int blockSize = 1 << d_log2TrafoSize;
        greater1Count = 0;
        lastGreater1 = 0;
        ctxSet = 0;

        //Reset coefficient count for current component
        coeffCount[d_cIdx] = 0;

        int[] rorderCoeffValues = coeffValues[d_cIdx];
        int[] rorderCoeffIndices = coeffIndices[d_cIdx];

        //Step blocks backwards
        for (int i = lastScanPos; i >= 0; i--) {
            //Current block extraction
            int xS = scanOrderStandard[i] >> 16;
            int yS = scanOrderStandard[i] & 0xffff;
            boolean widthCheck = false;
            int done = 0;

            //Coded sub-block flag is only read for inner sub-blocks
            if ((i < lastScanPos) && (i > 0)) {
                done = decodeIntraChromaMode(d_cIdx, sigMap[xS + yS * sbWidth]);
                widthCheck = true;
            }
            else {
                if ((i == 0) || (i == lastScanPos)) {
                    done = 1;
                }
            }

            //Mark connections
            if (done != 0) {
                if (xS > 0) {
                    int left = sigMap[xS - 1 + yS * sbWidth] & 0xff;
                    sigMap[xS - 1 + yS * sbWidth] = left | 0x1;
                }

                if (yS > 0) {
                    int above = sigMap[xS + (yS - 1) * sbWidth] & 0xff;
                    sigMap[xS + (yS - 1) * sbWidth] = above | 0x2;
                }
            }

            //4x4 subgroup entities
            int nBase = 0;

            Arrays.fill(baseLevels, (short) 0);
            Arrays.fill(coeffPositions, 0);
            Arrays.fill(signFlags, 0);
            Arrays.fill(nonZeroFlags, 0);

            if (done != 0) {
                int log2TsbSIze = d_log2TrafoSize - 2;
                int neighbours = sigMap[xS + yS * sbWidth];
                int scanType = (d_scanIdx == 0 ? 0 : 1);
                int d_firstBlock = (d_cIdx == 0 ? 0 : 1);
                byte[] ctxTable = CodingTree.sigCtxTable[log2TsbSIze][d_firstBlock][scanType][neighbours];
                
                int xC = (xS << 2);
                int yC = (yS << 2);

                //Current block
                int lastScan = i == lastScanPos ? lastSubBlock - 1 : 15;

                if (i == lastScanPos) {
                    baseLevels[0] = 1;
                    nonZeroFlags[0] = 1;
                    coeffPositions[0] = lastSubBlock;
                    nBase += 1;
                }

                //CABAC
                for (int n = lastScan; n > 0; n--) {
                    int blockXC = (scanOrderInternal[n] >> 16);
                    int blockYC = (scanOrderInternal[n] & 0xffff);
                    int sigCtx;

                    int xSamples = xC + blockXC;
                    int ySamples = yC + blockYC;

                    if (sps.transformSkipContext != 0 && (bypassFlag != 0 || cbf[d_cIdx] != 0)) {
                        sigCtx = d_cIdx == 0 ? 42 : 43;
                    }
                    else {
                        sigCtx = ctxTable[xSamples + (ySamples << d_log2TrafoSize)] & 0xff;
                    }

                    if (decodeSigFlag(sigCtx) != 0) {
                        baseLevels[nBase] = 1;
                        nonZeroFlags[nBase] = 1;
                        coeffPositions[nBase] = n;

                        widthCheck = false;
                        nBase += 1;
                    }
                }

                //DC position of the sub-block
                if (lastScan >= 0)
                {
                    if (!widthCheck) {
                        int sigCtx;

                        if (sps.transformSkipContext != 0 && (bypassFlag != 0 || cbf[d_cIdx] != 0)) {
                            sigCtx = d_cIdx == 0 ? 42 : 43;
                        }
                        else {
                            sigCtx = ctxTable[xC + (yC << d_log2TrafoSize)] & 0xff;
                        }

                        if (decodeSigFlag(sigCtx) != 0) {
                            baseLevels[nBase] = 1;
                            nonZeroFlags[nBase] = 1;
                            coeffPositions[nBase] = 0;
                            nBase += 1;
                        }
                    }
                    else {
                        //Inferred significant DC
                        baseLevels[nBase] = 1;
                        nonZeroFlags[nBase] = 1;
                        coeffPositions[nBase] = 0;
                        nBase += 1;
                    }
                }
            }

            if (nBase != 0) {
                int lastIdx = nBase - 1;

                int greaterCtxSet = i != 0 && d_cIdx <= 0 ? 2 : 0;
                if (prevGt1 == 0) {
                    greaterCtxSet += 1;
                }

                prevGt1 = 1;
                int firstGreater1 = -1;
                int bound = Math.min(8, nBase);
                for (int subpos = 0; subpos < bound; subpos++) {
                    int greater1 = decodeGreater1Flag(d_cIdx, (subpos == 0), greaterCtxSet);
                    if (greater1 != 0) {
                        baseLevels[subpos]++;
                        prevGt1 = 0;

                        if (firstGreater1 == -1) {
                            firstGreater1 = subpos;
                        }
                    }
                    else {
                        nonZeroFlags[subpos] = 0;

                        if ((prevGt1 < 3) && (prevGt1 > 0)) {
                            prevGt1++;
                        }
                    }
                }

                //Decode greater 2 flag for the first greater 1 coefficient
                if (firstGreater1 != -1) {
                    int dc = decodeGreater2Flag(d_cIdx, ctxSet);
                    baseLevels[firstGreater1] += dc;
                    nonZeroFlags[firstGreater1] = dc;
                }

                int predMode;
                if (d_cIdx == 0) {
                    predMode = picture.getDepthAt(d_x0, d_y0);
                }
                else {
                    predMode = picture.getSizeAt(d_x0, d_y0);
                }

                //Sign data hiding applies
                boolean signHidden = (bypassFlag == 0) && ((d_cellType != 0) || (sps.implicitRdpcm == 0) || (cbf[d_cIdx] == 0) || ((predMode != 10) && (predMode != 26))) && (residualPresent == 0)
                        && (coeffPositions[0] - coeffPositions[lastIdx]) > 3;

                int signIdx = 0;
                while (signIdx < lastIdx) {
                    signFlags[signIdx] = binDecoder.decodeBypass();
                    signIdx++;
                }

                if ((pps.dependentSlices != 0) && signHidden) {
                    signFlags[lastIdx] = 0;
                }
                else {
                    signFlags[lastIdx] = binDecoder.decodeBypass();
                }

                int absSum = 0;
                int riceId = sps.persistentRice == 0 ? 0 : (riceParams[riceIdx] / 4);
                boolean firstCoeff = true;

                //Coefficient reconstruction
                for (int idx = 0; idx < nBase; idx++) {
                    int base = baseLevels[idx];
                    int threshold = 3 * (1 << riceId);

                    int remaining = 0;
                    if (nonZeroFlags[idx] != 0) {
                        //Retrieve remaining levels
                        remaining = decodeCoeffRemaining(riceId);

                        if (sps.persistentRice == 0) {
                            if (base + remaining > threshold) {
                                riceId++;

                                if (riceId > 4)
                                {
                                    riceId = 4;
                                }
                            }
                        }
                        else {
                            if (base + remaining > threshold) {
                                riceId++;
                            }
                        }

                        //Update persistent Rice statistics on the first remaining level
                        if (sps.persistentRice != 0 && firstCoeff) {
                            if (remaining >= (3 << (riceParams[riceIdx] / 4)))
                            {
                                riceParams[riceIdx]++;
                            }
                            else if ((2 * remaining) < (1 << (riceParams[riceIdx] / 4)) && (riceParams[riceIdx] > 0))
                                riceParams[riceIdx]--;
                        }

                        firstCoeff = false;
                    }

                    int value = base + remaining;   //Coeff value
                    if (signFlags[idx] != 0) {
                        value = -value;    //Set sign
                    }

                    //Hidden sign from parity
                    if ((pps.dependentSlices != 0) && signHidden) {
                        absSum += base + remaining;
                        if ((idx == nBase - 1) && ((absSum & 1) != 0)) {
                            value = -value;
                        }
                    }

                    int pos = coeffPositions[idx];
                    int xSamples = (xS << 2) + (scanOrderInternal[pos] >> 16);
                    int ySamples = (yS << 2) + (scanOrderInternal[pos] & 0xffff);
                    int slot = coeffCount[d_cIdx];

                    rorderCoeffValues[slot] = value;
                    rorderCoeffIndices[slot] = xSamples + ySamples * blockSize;
                    coeffCount[d_cIdx]++;
                }
            }
        }
    }


    /**
     * Decodes a block for intra PCM
     * 
     * @param d_x0 Picture block which transform starts (x)
     * @param d_y0 Picture block which transform starts (y)
     * @param d_log2CbSize Coding block size
     */
    private void decodeBlockResidual(int d_x0, int d_y0, int d_log2CbSize)
    {
        //Decode PCM coding elements for luma/chroma
        readPcmSamples(d_x0, d_y0, d_log2CbSize, 0);

        if (sps.chromaIdc != 0) {
            readPcmSamples(d_x0, d_y0, d_log2CbSize, 1);
            readPcmSamples(d_x0, d_y0, d_log2CbSize, 2);
        }

        streamReader.alignToByte();
        binDecoder.initDecoder2();
    }


    /**
     * Process a set of luma and chroma samples
     * @param d_x0 Pixel block which decoding starts (x)
     * @param d_y0 Pixel block which decoding starts (y)
     * @param d_log2CbSize Coding block size  log2
     * @param d_cIdx Colour component index
     */
    private void readPcmSamples(int d_x0, int d_y0, int d_log2CbSize, int d_cIdx) {
        int d_outWidth = 1 << d_log2CbSize;
        int d_outHeight = 1 << d_log2CbSize;

        int d_samples;
        int d_sampleDepth;

        //Chroma offset application
        if (d_cIdx > 0) {
            d_outWidth /= sps.subWidth;
            d_outHeight /= sps.subHeight;

            d_x0 = d_x0 / sps.subWidth;
            d_y0 = d_y0 / sps.subHeight;

            d_samples = sps.tileRowsCount;
            d_sampleDepth = sps.bitDepthChroma;
        }
        else {
            d_samples = sps.tileColumnsCount;
            d_sampleDepth = sps.bitDepthLuma;
        }

        final int[] pixelData = picture.planes[d_cIdx];
        final int pxStride = picture.getOutWidth(d_cIdx);
        final int bOffset = d_sampleDepth - d_samples;

        int inputCtr = picture.getOutWidth(d_cIdx) * d_y0 + d_x0;

        // Process line(s) of values
        for (int y = 0; y < d_outHeight; y++) {
            for (int x = 0; x < d_outWidth; x++) {
                final int prestripped = streamReader.readBits(d_samples);
                final int sample = prestripped << bOffset;

                pixelData[inputCtr + y * pxStride + x] = sample;
            }
        }
    }


    /**
     * Decodes QuantParams object for unit
     * @param d_x CTB column
     * @param d_y CTB row
     */
    private void decodeQuantParams(final int d_x, final int d_y) {
        QuantParams d_param = new QuantParams();
        final boolean[] d_merge = new boolean[2];

        if (d_x > 0) {
            final boolean leftInSlice = picture.ctbCols > slice.sliceAddress;
            final boolean leftSameTile = pps.vertTileIdx[d_x + d_y * sps.widthCtbs] == pps.vertTileIdx[(d_x - 1) + d_y * sps.widthCtbs];

            if (leftInSlice && leftSameTile) {
                d_merge[0] = decodeMergeFlag() != 0;
            }
        }

        if ((d_y > 0) && (!d_merge[0])) {
            final boolean upInSlice = (picture.ctbCols - sps.widthCtbs) >= slice.sliceAddress;
            final boolean upSameTile = pps.vertTileIdx[d_x + d_y * sps.widthCtbs] == pps.vertTileIdx[d_x + (d_y - 1) * sps.widthCtbs];

            if (upInSlice && upSameTile) {
                d_merge[1] = decodeMergeFlag() != 0;
            }
        }

        // No-merge indication
        if (!d_merge[1] && (!d_merge[0])) {
            int componentCount = 3;
            if (sps.chromaIdc == 0) {
                componentCount = 1;
            }

            for (int cIdx = 0; cIdx < componentCount; cIdx++) {
                int typeIdx;

                if ((slice.saoLuma == 0 || (cIdx != 0)) && ((slice.saoChroma == 0) || (cIdx <= 0))) {
                    continue;
                }

                switch (cIdx) {
                    case 0:
                        typeIdx = decodeRefIdx();
                        d_param.flags = typeIdx;
                        break;

                    case 1:
                        typeIdx = decodeRefIdx();
                        d_param.flags |= typeIdx << 2;
                        d_param.flags |= typeIdx << 4;
                        break;

                    default:
                        //Equivalent to (d_param.flags >> (2 * cIdx)) & 3
                        typeIdx = (d_param.flags / (1 << (2 * cIdx))) & 3;
                        break;
                }

                final int classIdx;
                if (typeIdx != 0) {
                    // Entries for element
                    for (int k = 0; k < 4; k++) {
                        d_param.table[cIdx][k] = decodeBypassBits(picture.getCtbSize(cIdx));
                    }

                    int[] signFlags = new int[4];
                    if (typeIdx == 1) {
                        for (int k = 0; k < 4; k++) {
                            if (d_param.table[cIdx][k] != 0) {
                                int sign;
                                if (binDecoder.decodeBypass() != 0) {
                                    sign = -1;
                                }
                                else {
                                    sign = 1;
                                }

                                signFlags[k] = sign;
                            }
                            else {
                                signFlags[k] = 0;
                            }
                        }

                        d_param.weights[cIdx] = decodeQpOffset();
                    }
                    else {
                        // value pass
                        signFlags[0] = signFlags[1] = 1;
                        signFlags[2] = signFlags[3] = -1;

                        if (cIdx == 0) {
                            classIdx = decodeMvdBits();
                            d_param.index = classIdx;
                        }
                        else if (cIdx == 1) {
                            classIdx = decodeMvdBits();
                            d_param.index |= classIdx << 2;
                            d_param.index |= classIdx << 4;
                        }
                    }

                    int offsetBits;
                    if (cIdx == 0) {
                        offsetBits = pps.firstTile;
                    } else {
                        offsetBits = pps.lastTile;
                    }

                    for (int k = 0; k < 4; k++) {
                        d_param.table[cIdx][k] = signFlags[k] * (d_param.table[cIdx][k] << offsetBits);
                    }
                }
            }

            picture.setUnitParams(d_x, d_y, d_param);
        }

        if (d_merge[0]) {
            picture.setUnitParams(d_x, d_y, picture.getUnitParams(d_x - 1, d_y));
        }

        if (d_merge[1]) {
            picture.setUnitParams(d_x, d_y, picture.getUnitParams(d_x, d_y - 1));
        }
    }


    /**
     * Decode a value 0..2 from one context bin and one bypass bin
     * @return decoded value
     */
    private int decodeRefIdx()
    {
        if (binDecoder.decodeBit(contextModels.models[1]) == 0) {
            return 0;
        }

        if (binDecoder.decodeBypass() == 0) {
            return 1;
        }

        return 2;
    }


    /**
     * @param sizeRelative Bit depth of the component
     * @return decoded value
     */
    private int decodeBypassBits(int sizeRelative)
    {
        //Size threshold check
        int limit;

        if (sizeRelative < 10) {
            limit = sizeRelative;
        }
        else {
            limit = 10;
        }

        return binDecoder.decodeBypassTU((1 << (limit - 5)) - 1);
    }


    //Reads two bypass bits
    private int decodeMvdBits()
    {
        int d_bitSet = binDecoder.decodeBypassFL(2);
        return d_bitSet;
    }


    //Reads five bypass bits
    private int decodeQpOffset() {
        int ret = binDecoder.decodeBypassFL(5);
        return ret;
    }


    //Decode transquant bypass flag
    private int decodeTransquantFlag()
    {
        int ret = binDecoder.decodeBit(contextModels.models[161]);
        return ret;
    }


    //Returns indicator if skip-current mode is enabled
    private int decodeCuSkipFlag(int x0, int y0)
    {
        //Test if neighbour from the same slice
        boolean leftAvailable = picture.isNeighborInSameUnit(x0, y0, x0 - 1, y0);

        //Test if neighbour from the same slice
        boolean upAvailable = picture.isNeighborInSameUnit(x0, y0, x0, y0 - 1);

        int condLeft = 0;
        if (leftAvailable && picture.isIntraCell(x0 - 1, y0))
        {
            condLeft = 1;
        }

        int condUp = 0;
        if (upAvailable && picture.isIntraCell(x0, y0 - 1))
        {
            condUp = 1;
        }

        int ret = binDecoder.decodeBit(contextModels.models[condLeft + condUp + 5]);
        return ret;
    }


    //Determine if split of CU is required and returns indicator
    private int decodeSplitCuFlag(int x0, int y0, int d_ctDepth) {
        //Test if neighbour from the same slice
        boolean leftAvailable = picture.isNeighborInSameUnit(x0, y0, x0 - 1, y0);

        //Test if neighbour from the same slice
        boolean upAvailable = picture.isNeighborInSameUnit(x0, y0, x0, y0 - 1);

        int condLeft = 0;
        if (leftAvailable && picture.getCellPriority(x0 - 1, y0) > d_ctDepth)
        {
            condLeft = 1;
        }

        int condUp = 0;
        if (upAvailable && picture.getCellPriority(x0, y0 - 1) > d_ctDepth)
        {
            condUp = 1;
        }

        int ret = binDecoder.decodeBit(contextModels.models[condLeft + condUp + 2]);
        return ret;
    }


    //Counts set prefix bins (up to four)
    private int countPrefixBins(int ctxBase)
    {
        int count = 0;
        int d_bit = 1;

        int binIdx = 0;
        while ((binIdx < 4) && (d_bit != 0)) {
            d_bit = binDecoder.decodeBit(contextModels.models[4 * ctxBase + binIdx + 162]);

            if (d_bit != 0) {
                count++;
            }

            binIdx++;
        }

        return count;
    }


    //Decode sign bin
    private int decodeChromaQpSign(int d_qpSign)
    {
        return binDecoder.decodeBit(contextModels.models[d_qpSign + 170]);
    }


    //Decode cross-component scale
    private void decodeCrossAlpha(int d_c2Flag)
    {
        int prefix = countPrefixBins(d_c2Flag);
        int scale;
        if (prefix != 0) {
            int sign = decodeChromaQpSign(d_c2Flag);
            scale = (1 << (prefix - 1)) * (1 - 2 * sign);
        }
        else {
            scale = 0;
        }

        picture.ctbCount = scale;
    }


    //Returns partition mode indicator
    private int decodeInterPartMode(int d_predType) {
        if (d_predType == 0) {
            //Intra-contingency data
            int d_bit = binDecoder.decodeBit(contextModels.models[8]);

            if (d_bit == 0) {
                return 3;
            }
            else {
                return 0;
            }
        }
        else {
            //Inter-specific interop
            System.out.println("Decoding Inter Part");
            return 0;
        }
    }


    //Decode MPM flag
    private int decodeMpmFlag()
    {
        int ret = binDecoder.decodeBit(contextModels.models[12]);
        return ret;
    }


    //Decode MPM index
    private int decodeMpmIdx()
    {
        int ret = binDecoder.decodeBypassTU(2);
        return ret;
    }


    //Returns remaining intra mode value
    private int decodeRemIntraMode() {
        int ret = binDecoder.decodeBypassFL(5);
        return ret;
    }


    //Returns intra chroma prediction mode
    private int decodeChromaPartMode() {
        int firstBin = binDecoder.decodeBit(contextModels.models[13]);

        if (firstBin == 0) {
            return 4;
        }

        return binDecoder.decodeBypassFL(2);
    }


    //Decode transform split flag
    private int decodeCodedSubBlock(int ctx) {
        int ctxOffset = 5 - ctx;
        int ret = binDecoder.decodeBit(contextModels.models[ctxOffset + 20]);
        return ret;
    }


    //Decode chroma coded block flag
    private int decodeCoeffGreater(int ctx) {
        int ret = binDecoder.decodeBit(contextModels.models[ctx + 16]);
        return ret;
    }


    //Decode luma coded block flag
    private int decodeCoeffBase(int d_trDepth) {
        int ctxOffset = d_trDepth == 0 ? 1 : 0;
        return binDecoder.decodeBit(contextModels.models[ctxOffset + 14]);
    }


    //Decode coded sub-block flag
    private int decodeIntraChromaMode(int d_cIdx, int d_state) {
        int ctxOffset = d_state & 1;
        d_state >>= 1;
        ctxOffset = d_state | ctxOffset;
        if (d_cIdx != 0) {
            ctxOffset += 2;
        }

        int ret = binDecoder.decodeBit(contextModels.models[61 + ctxOffset]);
        return ret;
    }


    //Returns absolute CU quantization parameter
    private int decodeCuQpDeltaAbs() {
        int prefix = 0;
        int firstBin = binDecoder.decodeBit(contextModels.models[139]);
        
        if (firstBin == 0) {
            return 0;
        }

        prefix = 1;

        for (int binIdx = 0; binIdx < 4; binIdx++) {
            int d_bit = binDecoder.decodeBit(contextModels.models[140]);
            if (d_bit != 0) {
                prefix++;
            }
            else {
                break;
            }
        }

        if (prefix == 5) {
            int ret = binDecoder.decodeBypassEGK(0) + 5;
            prefix = ret;
        }

        return prefix;
    }


    //Returns indicator for position of last significant coeff group
    private int decodeLastPosition(int log2Size, int cIdx, int base) {
        int d_size = (log2Size << 1) - 1;

        int d_ctOffset;
        int d_ctShift;

        if (cIdx == 0) {
            d_ctOffset = 3 * (log2Size - 2) + ((log2Size - 1) >> 2);
            d_ctShift = (log2Size + 1) >> 2;
        }
        else {
            d_ctOffset = 15;
            d_ctShift = log2Size - 2;
        }

        int i;
        for (i = 0; i < d_size; i++) {
            int d_bit = binDecoder.decodeBit(contextModels.models[base + d_ctOffset + (i >> d_ctShift)]);

            if (d_bit == 0) {
                break;
            }
        }

        return i;
    }


    //Decode significant coefficient flag
    private int decodeSigFlag(int d_ctbIdx) {
        final int flag = binDecoder.decodeBit(contextModels.models[d_ctbIdx + 65]);
        return flag;
    }


    //Returns amplitude checking flag
    private int decodeGreater1Flag(int cIdx, boolean firstCtb, int blocksize) {
        int baseLevel;

        int ctxInc, inc;

        if (firstCtb) {
            baseLevel = 1;
        }
        else {
            if (greater1Count <= 0) {
                inc = greater1Count;
            }
            else {
                if (lastGreater1 == 1) {
                    inc = 0;
                }
                else {
                    inc = 1 + greater1Count;
                }
            }

            baseLevel = inc;
        }

        ctxInc = (baseLevel >= 3 ? 3 : baseLevel) + (4 * blocksize);
        if (cIdx > 0) {
            ctxInc += 16;
        }

        int flag = binDecoder.decodeBit(contextModels.models[ctxInc + 109]);
        greater1Count = baseLevel;
        lastGreater1 = flag;

        ctxSet = blocksize;
        return flag;
    }


    //Returns greater 2 flag rating system indicator
    private int decodeGreater2Flag(int cIdx, int ctxSet) {
        int ctxInc = ctxSet;

        if (cIdx > 0) {
            ctxInc += 4;
        }

        int ret = binDecoder.decodeBit(contextModels.models[ctxInc + 133]);
        return ret;
    }


    //Decode coefficient remaining level
    private int decodeCoeffRemaining(int baseLevel) {
        int d_preLim = -1;
        int d_bit;

        do {
            d_preLim++;
            d_bit = binDecoder.decodeBypass();

            if (d_preLim > 31) {
                return 0;
            }
        } while ((d_bit != 0));

        int value;

        if (d_preLim <= 3) {
            value = (((d_preLim) << baseLevel) + binDecoder.decodeBypassFL(baseLevel));
        }
        else {
            int d_bitsToRead = d_preLim + (-3) + baseLevel;
            value = (((((1 << (d_preLim - 3)) + 3) - 1) << baseLevel) + binDecoder.decodeBypassFL(d_bitsToRead));
        }

        return value;
    }


    //Returns root indicator for transform tree
    private int decodeRqtRootCbf() {
        int ret = binDecoder.decodeBit(contextModels.models[153]);
        return ret;
    }


    //Decode prediction mode flag
    private int decodeIntraModeFlag()
    {
        int ret = binDecoder.decodeBit(contextModels.models[149]);
        return ret;
    }


    //Decode Explicit RDPCM flag
    private int decodeRefFlag0(int cIdx) {
        int ctxOffset = 0;
        if (cIdx != 0) {
            ctxOffset = 1;
        }

        int ret = binDecoder.decodeBit(contextModels.models[ctxOffset + 143]);
        return ret;
    }


    //Decode directional RDPCM flag
    private int decodeRefFlag1(int cIdx) {
        int ctxOffset = 0;
        if (cIdx != 0) {
            ctxOffset = 1;
        }

        int ret = binDecoder.decodeBit(contextModels.models[ctxOffset + 145]);
        return ret;
    }


    //Returns intra context position for chroma values
    private static int mapChromaIntraMode(int d_chromaMode, int d_predMode) {
        if (d_chromaMode == 4) {
            return d_predMode;
        }

        int ret = partModeTable[d_chromaMode];

        if (ret == d_predMode) {
            ret = 34;
        }

        return ret;
    }


    //Decode transform skip flag
    private int decodeCbf(int cbfCrossPred) {
        int ctxOffset = cbfCrossPred == 0 ? 0 : 1;
        int ret = binDecoder.decodeBit(contextModels.models[ctxOffset + 141]);
        return ret;
    }


    //Decode merge flag
    private int decodeMergeFlag()
    {
        int ret = binDecoder.decodeBit(contextModels.models[0]);
        return ret;
    }
}
