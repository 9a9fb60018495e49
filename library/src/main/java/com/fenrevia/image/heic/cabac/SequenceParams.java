/*
 * Reads a sequence header from a BitReader into public and package fields, then derives the sizes,
 * grid counts, bit-depth offsets and coefficient ranges that the rest of the decoder reads.
 * parseHeader first resets most fields through setDefaults, reads the fields in stream order,
 * hands scaling data to CabacContextInit through the decoder's bits tables and short-term sets to
 * RefPicSet, reads past the optional timing and HRD block, and ends with deriveValues and byte
 * alignment. writeHeader emits the same fields in the same order up to hrdParamsPresent, with
 * fixed zero bits where parseHeader would find scaling-list data or an extension flag. The setters
 * change raw fields only; derived fields follow once deriveValues runs again.
 */
package com.fenrevia.image.heic.cabac;

import java.util.ArrayList;
import java.util.List;

/**
 * Sequence Parameter Set header parsing and derived values.
 */
public final class SequenceParams {

    public int subWidth;
    public int subHeight;
    public int chromaIdc;
    private int chromaSubX;
    private int chromaSubY;
    public int bitDepthLuma;
    public int bitDepthChroma;
    public int qpBdOffsetLuma;
    public int qpBdOffsetChroma;
    public int log2MinCb;
    public int log2CtbSize;
    private int minCbSize;
    public int ctbSize;
    private int chromaCtbWidth;
    private int chromaCtbHeight;
    public int log2MinTb;
    public int log2MaxTb;
    public int widthMinCb;
    public int heightMinCb;
    private int numMinCb;
    public int widthCtbs;
    public int heightCtbs;
    public int numCtbs;
    private int numSamples;
    private int chromaPicWidth;
    private int chromaPicHeight;
    private int numTileCols;
    private int numTileRows;
    private int qpScale;
    private int minCoeffLuma;
    private int minCoeffChroma;
    private int maxCoeffLuma;
    private int maxCoeffChroma;
    private int lumaShift;
    private int chromaShift;
    public int lumaRound;
    public int chromaRound;
    public int pcmMinSize;
    public int pcmMaxSize;
    public int minCbLog2Minus1;
    public int ctbGridWidth;
    public int ctbGridHeight;
    public int puGridWidth;
    public int puGridHeight;
    public int numPu;
    /**
     * Per-layer sum of deltaPocS0 and deltaPocS1, filled by deriveValues.
     */
    private int[] weightSums = new int[7];
    private int vpsIdx;
    int maxSubLayers = 1;
    private byte temporalIdNesting = 1;
    private ContextSet subLayerInfo = new ContextSet();
    private int slotCount;
    public int chromaFormatIdc = 1;
    byte separateColourPlane;
    public int picWidth;
    public int picHeight;
    private byte vuiPresent;
    private int displayWindowLeft;
    private int displayWindowRight;
    private int displayWindowTop;
    private int displayWindowBottom;
    private int lumaBitDepthOffset = 8;
    private int chromaBitDepthOffset = 8;
    /**
     * Read as 4 + ue; it is the bit width of each long-term LSB and the exponent of qpScale.
     */
    public int coeffBits = 4;
    private byte scalingListPredMode;
    /**
     * Length 7 caps maxSubLayers; parseHeader throws on more.
     */
    final int[] maxDecPicBuffering = {1, 0, 0, 0, 0, 0, 0};
    private final int[] deltaPocS0 = new int[7];
    /**
     * Stored as the coded value minus one; writeHeader adds the one back.
     */
    private final int[] deltaPocS1 = new int[7];
    private int log2MinTbSize;
    private int log2DiffTb;
    private int log2MinPu;
    private int log2DiffPu;
    public int cuQpDeltaDepth = 1;
    public int chromaQpOffset = 1;
    public byte scalingListPresent;
    private byte scalingListDataPresent;
    private byte transformSkipFlag;
    public byte pcmEnabled;
    public byte tileEnabled;
    /**
     * Parsed as 1 to 16 from four bits, and set to 0 when tileEnabled is 0.
     */
    public int tileColumnsCount = 8;
    public int tileRowsCount = 8;
    private int pcmMinLog2;
    private int pcmDiffLog2;
    byte saoEnabled = 1;
    int numShortTermRefSets;
    byte longTermRefPresent;
    int numLongTermRefPics;
    int[] longTermPocLsb;
    byte[] usedByCurrPic;
    byte temporalMvpEnabled;
    public byte strongIntraSmoothing;
    private byte hrdParamsPresent;
    private byte extensionPresent;
    private byte rangeExtFlag;
    private int extension4Bits;
    /**
     * Rebuilt on each parseHeader, with set i at index i.
     */
    List<RefPicSet> refPicSets = new ArrayList<>();
    public byte transformSkipRotation;
    public byte transformSkipContext;
    public byte implicitRdpcm;
    public byte explicitRdpcm;
    private byte extendedPrecision; // values > 32K possible in transform
    public byte intraSmoothingDisabled;
    private byte highPrecisionOffsets; // no bit shifting in prediction weighting
    public byte persistentRice;
    private byte cabacBypassAlign;

    /**
     * Parse and decode the SPS header.
     */
    public final void parseHeader(BitReader reader, PictureDecoder picDec) {
        // Resets fields so that parts absent from this header, such as the display window or the
        // range-extension flags, do not keep values from an earlier parse.
        setDefaults();
        vpsIdx = reader.readBits(4);
        // Three bits give 1 to 8; 8 exceeds the seven per-layer slots and throws.
        maxSubLayers = 1 + reader.readBits(3);
        if (maxSubLayers > maxDecPicBuffering.length) {
            throw new IllegalStateException("Invalid number of sub layers: " + maxSubLayers);
        }
        temporalIdNesting = reader.readBit();
        subLayerInfo.parse(reader, maxSubLayers);
        slotCount = reader.readUnsignedExpGolomb();
        chromaFormatIdc = reader.readUnsignedExpGolomb();
        // Forced to 0 unless chromaFormatIdc is 3, which makes deriveValues take chromaFormatIdc
        // as chromaIdc.
        if (chromaFormatIdc == 3) {
            separateColourPlane = reader.readBit();
        } else {
            separateColourPlane = 0;
        }
        picWidth = reader.readUnsignedExpGolomb();
        picHeight = reader.readUnsignedExpGolomb();
        vuiPresent = reader.readBit();
        if (vuiPresent != 0) {
            displayWindowLeft = reader.readUnsignedExpGolomb();
            displayWindowRight = reader.readUnsignedExpGolomb();
            displayWindowTop = reader.readUnsignedExpGolomb();
            displayWindowBottom = reader.readUnsignedExpGolomb();
        }
        // Bit depths are coded as offsets from 8.
        lumaBitDepthOffset = 8 + reader.readUnsignedExpGolomb();
        chromaBitDepthOffset = 8 + reader.readUnsignedExpGolomb();
        coeffBits = 4 + reader.readUnsignedExpGolomb();

        // parse DPB info
        scalingListPredMode = reader.readBit();
        // With scalingListPredMode 0 only the top layer is read and then copied down; e.g.
        // maxSubLayers 3 reads layer 2 and copies it into layers 0 and 1.
        for (int layer = (scalingListPredMode != 0) ? 0 : maxSubLayers - 1; layer <= maxSubLayers - 1; layer++) {
            maxDecPicBuffering[layer] = 1 + reader.readUnsignedExpGolomb();
            deltaPocS0[layer] = reader.readUnsignedExpGolomb();
            deltaPocS1[layer] = reader.readUnsignedExpGolomb() - 1;
        }
        if (scalingListPredMode == 0) {
            int last = maxSubLayers - 1;
            for (int layer = 0; layer < maxSubLayers - 1; layer++) {
                maxDecPicBuffering[layer] = maxDecPicBuffering[last];
                deltaPocS0[layer] = deltaPocS0[last];
                deltaPocS1[layer] = deltaPocS1[last];
            }
        }

        // parse TB Transform Block sizes
        log2MinTbSize = reader.readUnsignedExpGolomb() + 3;
        // deriveValues adds this difference to the minimum to get log2CtbSize; e.g. coded 0 then 3
        // give log2MinCb 3 and a 64-sample CTB.
        log2DiffTb = reader.readUnsignedExpGolomb();
        
        // Minimum coded minus 2; together with log2DiffPu it becomes log2MinTb and log2MaxTb in
        // deriveValues.
        log2MinPu = reader.readUnsignedExpGolomb() + 2;
        log2DiffPu = reader.readUnsignedExpGolomb();

        cuQpDeltaDepth = reader.readUnsignedExpGolomb();
        chromaQpOffset = reader.readUnsignedExpGolomb();
        scalingListPresent = reader.readBit();
        if (scalingListPresent != 0) {
            scalingListDataPresent = reader.readBit();
            // The tables must exist before parseContexts writes into them; when the data flag is 0
            // they keep whatever they hold, which is the fixed lists right after allocation.
            if (picDec.bits.contexts16 == null) {
                picDec.bits.initContexts();
            }
            if (scalingListDataPresent != 0) {
                CabacContextInit.parseContexts(reader, picDec);
            }
        }
        transformSkipFlag = reader.readBit();
        pcmEnabled = reader.readBit();
        tileEnabled = reader.readBit();
        // Five fields depend on tileEnabled; when it is 0 they are zeroed, including saoEnabled,
        // whose default is 1.
        if (tileEnabled != 0) {
            tileColumnsCount = 1 + reader.readBits(4);
            tileRowsCount = 1 + reader.readBits(4);
            pcmMinLog2 = 3 + reader.readUnsignedExpGolomb();
            pcmDiffLog2 = reader.readUnsignedExpGolomb();
            saoEnabled = reader.readBit();
        } else {
            tileColumnsCount = 0;
            tileRowsCount = 0;
            pcmMinLog2 = 0;
            pcmDiffLog2 = 0;
            saoEnabled = 0;
        }

        // RPS parsing
        // Parse Reference Picture Sets
        numShortTermRefSets = reader.readUnsignedExpGolomb();
        // Accepts 0 to 64 sets.
        if (numShortTermRefSets < 0 || numShortTermRefSets > 64) {
            throw new IllegalStateException("Invalid number of short-term reference picture sets: " + numShortTermRefSets);
        }
        refPicSets.clear();
        for (int i = 0; i < numShortTermRefSets; i++) {
            RefPicSet rpcSet = new RefPicSet();
            // Each set joins the list before it is parsed, so it sits at index i when
            // parseRefPicSet receives the list with all earlier sets.
            refPicSets.add(rpcSet);
            RefPicSet.parseRefPicSet(reader, this, rpcSet, i, refPicSets, false);
        }

        // Parse long-term reference pictures
        longTermRefPresent = reader.readBit();
        if (longTermRefPresent != 0) {
            numLongTermRefPics = reader.readUnsignedExpGolomb();
            // Accepts 0 to 32; the arrays are sized to the count, and each LSB takes coeffBits
            // bits.
            if (numLongTermRefPics < 0 || numLongTermRefPics > 32) {
                throw new IllegalStateException("Invalid number of long-term reference pictures: " + numLongTermRefPics);
            }
            longTermPocLsb = new int[numLongTermRefPics];
            usedByCurrPic = new byte[numLongTermRefPics];
            for (int i = 0; i < numLongTermRefPics; i++) {
                longTermPocLsb[i] = reader.readBits(coeffBits);
                usedByCurrPic[i] = reader.readBit();
            }
        } else {
            numLongTermRefPics = 0;
        }
        temporalMvpEnabled = reader.readBit();
        strongIntraSmoothing = reader.readBit();

        // parse VUI information
        hrdParamsPresent = reader.readBit();
        if (hrdParamsPresent != 0) {
            // Everything in this block is read only to move the reader past it; nothing is stored
            // except subLayerMax, which sizes the HRD arrays.
            int subLayerMax = maxSubLayers;

            // Read VUI parameters
            // Process aspect ratio info
            if (reader.readBit() != 0) { // aspect_ratio_info_present_flag
                // Only an idc of 255 is followed by the two sample-aspect fields.
                if (reader.readByte() == 255) { // aspect_ratio_idc
                    reader.readShort(); // sar_width
                    reader.readShort(); // sar_height
                }
            }

            // Read overscan info
            if (reader.readBit() != 0) { // overscan_info_present_flag
                reader.readBit(); // overscan_appropriate_flag
            }

            // Read video signal type info
            if (reader.readBit() != 0) { // video_signal_type_present_flag
                reader.readBits(3); // video_format
                reader.readBit(); // video_full_range_flag
                if (reader.readBit() != 0) { // colour_description_present_flag
                    reader.readByte(); // colour_primaries
                    reader.readByte(); // transfer_characteristics
                    reader.readByte(); // matrix_coeffs
                }
            }

            // Read chroma loc info
            if (reader.readBit() != 0) { // chroma_loc_info_present_flag
                reader.readUnsignedExpGolomb(); // chroma_sample_loc_type_top_field
                reader.readUnsignedExpGolomb(); // chroma_sample_loc_type_bottom_field
            }

            reader.readBit(); // neutral_chroma_indication_flag
            reader.readBit(); // field_seq_flag
            reader.readBit(); // frame_field_info_present_flag

            // Read default display window
            if (reader.readBit() != 0) { // default_display_window_flag
                reader.readUnsignedExpGolomb(); // def_disp_win_left_offset
                reader.readUnsignedExpGolomb(); // def_disp_win_right_offset
                reader.readUnsignedExpGolomb(); // def_disp_win_top_offset
                reader.readUnsignedExpGolomb(); // def_disp_win_bottom_offset
            }

            // Read timing info
            if (reader.readBit() != 0) { // vui_timing_info_present_flag
                reader.readInt(); // vui_num_units_in_tick
                reader.readInt(); // vui_time_scale
                if (reader.readBit() != 0) { // vui_poc_proportional_to_timing_flag
                    reader.readUnsignedExpGolomb(); // vui_num_ticks_poc_diff_one_minus1
                }

                // Read HRD parameters
                if (reader.readBit() != 0) {
                    subLayerMax = maxSubLayers;
                    boolean commonInfPresentFlag = true;
                    // Process HRD parameters
                    System.out.println(" reading HRD ..... ");
                    
                    byte nalHrdParametersPresentFlag = reader.readBit();
                    byte vclHrdParametersPresentFlag = reader.readBit();
                    
                    byte subPicHrdParamsPresentFlag = 0;
                    // The common fields follow only if NAL or VCL HRD data is present; otherwise
                    // subPicHrdParamsPresentFlag stays 0, which also drops two values per entry in
                    // parseSubLayerHrd.
                    if (nalHrdParametersPresentFlag != 0 || vclHrdParametersPresentFlag != 0) {
                        subPicHrdParamsPresentFlag = reader.readBit();
                        
                        if (subPicHrdParamsPresentFlag != 0) {
                            reader.readByte(); // tickDivisorMinus2
                            reader.readBits(5); // du_cpb_removal_delay_increment_length_minus1
                            reader.readBit(); // sub_pic_cpb_params_in_pic_timing_sei_flag
                            reader.readBits(5); // dpb_output_delay_du_length_minus1
                        }
                        
                        reader.readBits(4); // bit_rate_scale
                        reader.readBits(4); // cpb_size_scale
                        
                        if (subPicHrdParamsPresentFlag != 0) {
                            reader.readBits(4); // cpb_size_du_scale
                        }
                        
                        reader.readBits(5); // initial_cpb_removal_delay_length_minus1
                        reader.readBits(5); // au_cpb_removal_delay_length_minus1
                        reader.readBits(5); // dpb_output_delay_length_minus1
                    }
                    
                    byte[] fixedPicRateGeneralFlag = new byte[subLayerMax];
                    byte[] fixedPicRateWithinCvsFlag = new byte[subLayerMax];
                    byte[] lowDelayHrdFlag = new byte[subLayerMax];
                    int[] cpbCntMinus1 = new int[subLayerMax];
                    byte[] elementalDuratioInTcMinus1 = new byte[subLayerMax];
                    
                    for (int i = 0; i < subLayerMax; i++) {
                        fixedPicRateGeneralFlag[i] = reader.readBit();
                        
                        // A set general flag implies the within-sequence flag without reading it.
                        if (fixedPicRateGeneralFlag[i] == 0) {
                            fixedPicRateWithinCvsFlag[i] = reader.readBit();
                        } else {
                            fixedPicRateWithinCvsFlag[i] = 1;
                        }
                        
                        // The low-delay flag is read only when the within-sequence flag is 0, and
                        // the CPB count only when low delay is 0; otherwise the count stays 0 and
                        // parseSubLayerHrd still reads one entry.
                        if (fixedPicRateWithinCvsFlag[i] != 0) {
                            elementalDuratioInTcMinus1[i] = (byte) reader.readUnsignedExpGolomb();
                        } else {
                            lowDelayHrdFlag[i] = reader.readBit();
                        }
                        
                        if (lowDelayHrdFlag[i] == 0) {
                            cpbCntMinus1[i] = reader.readUnsignedExpGolomb();
                        }
                        
                        // NAL and VCL blocks share one layout and are both read when both flags
                        // are set.
                        if (nalHrdParametersPresentFlag != 0) {
                            parseSubLayerHrd(reader, cpbCntMinus1[i], subPicHrdParamsPresentFlag);
                        }
                        if (vclHrdParametersPresentFlag != 0) {
                            parseSubLayerHrd(reader, cpbCntMinus1[i], subPicHrdParamsPresentFlag);
                        }
                    }
                }
            }

            // Read bitstream restriction flag
            if (reader.readBit() != 0) {
                reader.readBit(); // tiles_fixed_structure_flag
                reader.readBit(); // motion_vectors_over_pic_boundaries_flag
                reader.readBit(); // restricted_ref_pic_lists_flag
                reader.readUnsignedExpGolomb(); // min_spatial_segmentation_idc
                reader.readUnsignedExpGolomb(); // max_bytes_per_pic_denom
                reader.readUnsignedExpGolomb(); // max_bits_per_min_cu_denom
                reader.readUnsignedExpGolomb(); // log2_max_mv_length_horizontal
                reader.readUnsignedExpGolomb(); // log2_max_mv_length_vertical
            }
        }

        extensionPresent = reader.readBit();
        // The three bits after rangeExtFlag are discarded; a nonzero extension4Bits later makes
        // the parser skip all remaining data.
        if (extensionPresent != 0) {
            rangeExtFlag = reader.readBit();
            reader.readBits(3);
            extension4Bits = reader.readBits(4);
        }

        // parse range extensions  
        if (rangeExtFlag != 0) {
            // rangeExtFlag is still 0 from setDefaults when no extension flag was set, so these
            // nine flags then keep their defaults.
            transformSkipRotation = reader.readBit();
            transformSkipContext = reader.readBit();
            implicitRdpcm = reader.readBit();
            explicitRdpcm = reader.readBit();
            extendedPrecision = reader.readBit();
            intraSmoothingDisabled = reader.readBit();
            highPrecisionOffsets = reader.readBit();
            persistentRice = reader.readBit();
            cabacBypassAlign = reader.readBit();
        }

        // derived values used in other parts of decoder
        deriveValues();

        // if extension4Bits then want to read all data in byteStream until
        // no more exists - the RBSP end
        if (extension4Bits != 0) {

            // skip any remaining extension data
            while (reader.hasMoreData()) {
                // Consumes bits until hasMoreData reports none, before the final alignment.
                reader.readBit();
            }
        }

        // byte-align the reader at the end of the SPS
        reader.skipTrailingBits();
    }

    /**
     * The derived values below are required in other places in the decoder
     * classes.
     */
    public final void deriveValues() {
        // Uses only fields set by parseHeader, setDefaults or the setters, so it can run again
        // after a setter; e.g. coeffBits 8 gives qpScale 256.
        qpScale = 1 << coeffBits;

        // Same layer range that parseHeader read; with scalingListPredMode 0 the lower layers of
        // weightSums are left unchanged.
        for (int layer = (scalingListPredMode != 0) ? 0 : maxSubLayers - 1; layer <= maxSubLayers - 1; layer++) {
            weightSums[layer] = deltaPocS0[layer] + deltaPocS1[layer];
        }
        // Follows chromaFormatIdc even with separate planes: 1 gives 2 and 2, 2 gives 2 and 1, 0
        // and 3 give 1 and 1.
        this.subWidth = chromaSubWidth(chromaFormatIdc);
        this.subHeight = chromaSubHeight(chromaFormatIdc);

        // Separate colour planes are handled as monochrome, chromaIdc 0, which sets chromaSubX and
        // chromaSubY to 1.
        chromaIdc = (separateColourPlane == 0) ? chromaFormatIdc : 0;

        if (chromaIdc == 0) {       // mono ie YUV400
            chromaSubX = 1;
            chromaSubY = 1;
        } else {
            chromaSubX = chromaSubWidth(chromaFormatIdc);
            chromaSubY = chromaSubHeight(chromaFormatIdc);
        }
        this.bitDepthLuma = lumaBitDepthOffset;
        // Six per bit above 8; a 10-bit depth gives 12.
        qpBdOffsetLuma = 6 * (lumaBitDepthOffset - 8);
        bitDepthChroma = chromaBitDepthOffset;
        qpBdOffsetChroma = 6 * (chromaBitDepthOffset - 8);

        // CB sizes come from the TB fields: log2MinCb 3 and log2DiffTb 3 give minCbSize 8 and
        // ctbSize 64.
        log2MinCb = log2MinTbSize;
        log2CtbSize = log2MinCb + log2DiffTb;
        minCbSize = 1 << log2MinCb;
        ctbSize = 1 << log2CtbSize;
        // Chroma CTB size is zero for monochrome or separate planes; 4:2:0 with a 64-sample CTB
        // gives 32 by 32.
        if (chromaFormatIdc != 0 && (separateColourPlane == 0)) {
            chromaCtbWidth = ctbSize / subWidth;
            chromaCtbHeight = ctbSize / subHeight;
        } else {
            chromaCtbWidth = 0;
            chromaCtbHeight = 0;
        }
        // Ceiling divisions: a 1000-wide picture with 64-sample CTBs needs (1000 + 63) / 64 = 16
        // columns, and 125 columns of 8-sample min CBs.
        widthMinCb = (picWidth + minCbSize - 1) / minCbSize;
        widthCtbs = (picWidth + ctbSize - 1) / ctbSize;
        heightMinCb = (picHeight + minCbSize - 1) / minCbSize;
        heightCtbs = (picHeight + ctbSize - 1) / ctbSize;
        numMinCb = widthMinCb * heightMinCb;
        numCtbs = widthCtbs * heightCtbs;

        numSamples = picWidth * picHeight;

        // log2MinTb and log2MaxTb come from the PU fields; pcmMinSize and pcmMaxSize below are
        // log2 values as well.
        log2MinTb = log2MinPu;
        log2MaxTb = log2MinPu + log2DiffPu;
        minCbLog2Minus1 = this.log2MinCb - 1;
        // The grid counts units of 2^(log2MinCb - 1): log2CtbSize 6 and log2MinCb 3 give shift 4,
        // so 16 CTBs make 256 columns.
        ctbGridWidth = widthCtbs << (log2CtbSize - minCbLog2Minus1);
        ctbGridHeight = heightCtbs << (log2CtbSize - minCbLog2Minus1);
        pcmMinSize = pcmMinLog2;
        pcmMaxSize = pcmMinLog2 + pcmDiffLog2;

        // Units of 2^log2MinPu; with a 64-sample CTB and log2MinPu 3, 16 CTBs give 128 columns.
        puGridWidth = widthCtbs << (log2CtbSize - log2MinPu);
        puGridHeight = heightCtbs << (log2CtbSize - log2MinPu);
        numPu = puGridWidth * puGridHeight;

        // Truncating division: width 1001 with subWidth 2 gives 500.
        chromaPicWidth = picWidth / this.subWidth;
        chromaPicHeight = picHeight / this.subHeight;
        numTileCols = this.tileColumnsCount;
        numTileRows = this.tileRowsCount;

        // acceptable dynamic range 
        minCoeffLuma = -(1 << (extendedPrecision != 0 ? Math.max(15, bitDepthLuma + 6) : 15));
        // The coefficient range is 16-bit signed, -32768 to 32767, unless extendedPrecision raises
        // the exponent to bitDepth + 6; at 12 bits that gives -262144 to 262143.
        minCoeffChroma = -(1 << (extendedPrecision != 0 ? Math.max(15, bitDepthChroma + 6) : 15));
        maxCoeffLuma = (1 << (extendedPrecision != 0 ? Math.max(15, bitDepthLuma + 6) : 15)) - 1;
        maxCoeffChroma = (1 << (extendedPrecision != 0 ? Math.max(15, bitDepthChroma + 6) : 15)) - 1;
        // Without highPrecisionOffsets, weights shift by depth - 8 and round with 128; with it
        // there is no shift and the rounding is half the depth range, e.g. 512 at 10 bits.
        lumaShift = (highPrecisionOffsets != 0 ? 0 : bitDepthLuma - 8);
        chromaShift = (highPrecisionOffsets != 0 ? 0 : bitDepthChroma - 8);
        lumaRound = 1 << (highPrecisionOffsets != 0 ? bitDepthLuma - 1 : 7);
        chromaRound = 1 << (highPrecisionOffsets != 0 ? bitDepthChroma - 1 : 7);

    }

    /**
     * Formats 1 and 2 halve chroma width; every other value, including unknown ones, gives 1.
     */
    private static int chromaSubWidth(int chromaIdc) {
        switch (chromaIdc) {
            case 1: case 2:
                return 2;

        }
        return 1;
    }

    /**
     * Reads cpbCnt + 1 entries, so a count of 0 still reads one; each entry has two extra values
     * when sub-picture parameters are on.
     */
    private static void parseSubLayerHrd(BitReader reader, int cpbCnt, byte subPicHrdParamsPresentFlag) {
        for (int j = 0; j <= cpbCnt; j++) {
            reader.readUnsignedExpGolomb(); // bit_rate_value_minus1
            reader.readUnsignedExpGolomb(); // cpb_size_value_minus1
            if (subPicHrdParamsPresentFlag != 0) {
                reader.readUnsignedExpGolomb(); // cpb_size_du_value_minus1
                reader.readUnsignedExpGolomb(); // bit_rate_du_value_minus1
            }
            reader.readBit(); // cbr_flag
        }
    }

    /**
     * Only format 1 halves chroma height.
     */
    private static int chromaSubHeight(int chromaIdc) {
        switch (chromaIdc) {
            case 1:
                return 2;
        }
        return 1;
    }

    /**
     * Set the header defaults.
     */
    public final void setDefaults() {
        // Resets what parseHeader may skip; numShortTermRefSets, refPicSets and longTermPocLsb are
        // not touched here and change only in parseHeader.
        vpsIdx = 0;
        maxSubLayers = 1;
        temporalIdNesting = 1;
        subLayerInfo.base.reset(0, 6, 2);
        slotCount = 0;
        chromaFormatIdc = 1;
        separateColourPlane = 0;
        picWidth = 0;
        picHeight = 0;
        vuiPresent = 0;
        displayWindowLeft = 0;
        displayWindowRight = 0;
        displayWindowTop = 0;
        displayWindowBottom = 0;
        lumaBitDepthOffset = 8;
        chromaBitDepthOffset = 8;
        // The default is 8 here, although the field initializer is 4.
        coeffBits = 8;
        // DPB INFO
        scalingListPredMode = 0;
        // Only layer 0 is reset, matching maxSubLayers 1.
        maxDecPicBuffering[0] = 1;
        this.deltaPocS0[0] = 0;
        deltaPocS1[0] = 0;
        // Log2 TB range 4 to 4, which is a 16-sample CTB, and PU range 3 to 4.
        setLog2Tb(4, 4);
        setLog2Pu(3, 4);
        cuQpDeltaDepth = 1;
        chromaQpOffset = 1;
        scalingListPresent = 0;
        scalingListDataPresent = 0;
        transformSkipFlag = 0;
        pcmEnabled = 0;
        tileEnabled = 0;
        tileColumnsCount = 8;
        tileRowsCount = 8;
        saoEnabled = 1;
        longTermRefPresent = 0;
        numLongTermRefPics = 0;
        temporalMvpEnabled = 0;
        strongIntraSmoothing = 0;
        hrdParamsPresent = 0;// 0 means no VUI
        extensionPresent = 0;// 0 means no extension
        rangeExtFlag = 0;
        extension4Bits = 0;
        transformSkipRotation = 0;
        transformSkipContext = 0;
        implicitRdpcm = 0;
        explicitRdpcm = 0;
        extendedPrecision = 0;
        intraSmoothingDisabled = 0;
        highPrecisionOffsets = 0;
        persistentRice = 0;
        cabacBypassAlign = 0;

    }

    /**
     * Emits fields in parseHeader's order and undoes its offsets: bit depths minus 8, coeffBits
     * minus 4, deltaPocS1 plus 1, log2MinTbSize minus 3, log2MinPu minus 2, tile counts minus 1,
     * pcmMinLog2 minus 3.
     */
    public final void writeHeader(BitWriter bw) {
        bw.writeBits(vpsIdx, 4);
        bw.writeBits(maxSubLayers - 1, 3);
        bw.writeBit(temporalIdNesting);
        subLayerInfo.write(bw, maxSubLayers);
        bw.writeUnsignedExpGolomb(slotCount);
        bw.writeUnsignedExpGolomb(chromaFormatIdc);
        if (chromaFormatIdc == 3) {
            bw.writeBit(separateColourPlane);
        }
        bw.writeUnsignedExpGolomb(picWidth);
        bw.writeUnsignedExpGolomb(picHeight);
        bw.writeBit(vuiPresent);
        if (vuiPresent != 0) {
            bw.writeUnsignedExpGolomb(displayWindowLeft);
            bw.writeUnsignedExpGolomb(displayWindowRight);
            bw.writeUnsignedExpGolomb(displayWindowTop);
            bw.writeUnsignedExpGolomb(displayWindowBottom);
        }
        bw.writeUnsignedExpGolomb(lumaBitDepthOffset - 8);
        bw.writeUnsignedExpGolomb(chromaBitDepthOffset - 8);
        bw.writeUnsignedExpGolomb(coeffBits - 4);
        bw.writeBit(scalingListPredMode);
        for (int layer = (scalingListPredMode != 0) ? 0 : maxSubLayers - 1; layer <= maxSubLayers - 1; layer++) {
            bw.writeUnsignedExpGolomb(maxDecPicBuffering[layer] - 1);
            bw.writeUnsignedExpGolomb(this.deltaPocS0[layer]);
            bw.writeUnsignedExpGolomb(deltaPocS1[layer] + 1);
        }
        bw.writeUnsignedExpGolomb(log2MinTbSize - 3);
        bw.writeUnsignedExpGolomb(log2DiffTb);
        bw.writeUnsignedExpGolomb(log2MinPu - 2);
        bw.writeUnsignedExpGolomb(log2DiffPu);
        bw.writeUnsignedExpGolomb(cuQpDeltaDepth);
        bw.writeUnsignedExpGolomb(chromaQpOffset);
        bw.writeBit(scalingListPresent);
        if (scalingListPresent != 0) {
            // A zero data-present bit, so no list data follows and a reader keeps its current
            // tables.
            bw.writeBit(0);
        }
        bw.writeBit(transformSkipFlag);
        bw.writeBit(pcmEnabled);
        bw.writeBit(tileEnabled);
        if (tileEnabled != 0) {
            bw.writeBits(tileColumnsCount - 1, 4);
            bw.writeBits(tileRowsCount - 1, 4);
            bw.writeUnsignedExpGolomb(pcmMinLog2 - 3);
            bw.writeUnsignedExpGolomb(pcmDiffLog2);
            bw.writeBit(saoEnabled);
        }
        // Only the count of short-term sets is written here.
        bw.writeUnsignedExpGolomb(numShortTermRefSets);
        bw.writeBit(longTermRefPresent);
        if (longTermRefPresent != 0) {
            bw.writeUnsignedExpGolomb(numLongTermRefPics);
            for (int i = 0; i < numLongTermRefPics; i++) {
                bw.writeBits(longTermPocLsb[i], coeffBits);
                bw.writeBit(usedByCurrPic[i]);
            }
        }
        bw.writeBit(temporalMvpEnabled);
        bw.writeBit(strongIntraSmoothing);
        bw.writeBit(hrdParamsPresent);
        // A single 0 bit sits where parseHeader reads the extension flag when hrdParamsPresent is
        // 0; no VUI fields are written.
        bw.writeBit(0);
    }

    /**
     * The picture area to output: the conformance window in luma samples
     */
    final java.awt.Rectangle getConformanceWindow() {
        // Offsets count in chroma units, 2 horizontally for chromaIdc 1 or 2 and 2 vertically only
        // for 1; chromaIdc comes from deriveValues. e.g. 4:2:0, height 1088, bottom 4 gives 1088 -
        // 8 = 1080.
        final int unitX = chromaIdc == 1 || chromaIdc == 2 ? 2 : 1, unitY = chromaIdc == 1 ? 2 : 1;
        return new java.awt.Rectangle(unitX * displayWindowLeft, unitY * displayWindowTop,
                picWidth - unitX * (displayWindowLeft + displayWindowRight),
                picHeight - unitY * (displayWindowTop + displayWindowBottom));
    }

    /**
     * Crops the output by the given luma samples on the right and at the bottom (in chroma units for 4:2:0)
     */
    final void setConformanceWindow(final int right, final int bottom) {
        // Marks the window present so writeHeader emits all four offsets; left and top keep their
        // values.
        vuiPresent = 1;
        displayWindowRight = right;
        displayWindowBottom = bottom;
    }

    /**
     * Stores the minimum and the difference; ctbSize and the fields built on it change only on the
     * next deriveValues.
     */
    public final void setLog2Tb(int minSize, int maxSize) {
        log2MinTbSize = minSize;
        log2DiffTb = maxSize - minSize;
    }

    /**
     * Sets log2MinPu and log2DiffPu, which deriveValues turns into log2MinTb, log2MaxTb and the PU
     * grid.
     */
    public final void setLog2Pu(int minSize, int maxSize) {
        log2MinPu = minSize;
        log2DiffPu = maxSize - minSize;
    }

}
