/*
 * Reads a header of coding parameters from a bit stream, including an optional tile grid in CTB
 * units, and writes it back in the same field order. parseHeader resets the defaulted fields,
 * reads the fields, may hand the stream to CabacContextInit through the decoder's context tables,
 * then calls buildTables, which turns the grid and the SequenceParams dimensions into lookup
 * tables. Those tables map raster CTB addresses to tile-scan order and tile numbers, and
 * minimum-block grid positions to a decoding order within and across CTBs; isTileStart reads the
 * same grid.
 */
package com.fenrevia.image.heic.cabac;

public final class TileInfo {

    int tileOriginX, tileStride, tileOriginY;

    /**
     * Placeholders sized for one tile; buildTables grows them when numCols or numRows need more,
     * and uniform spacing overwrites their contents.
     */
    private int[] colWidths = {0};
    private int[] rowHeights = {0};
    /**
     * Tile boundaries in CTBs, one more entry than tiles; the last filled entry equals the picture
     * width or height in CTBs.
     */
    int[] colStarts = new int[2];
    int[] rowStarts = new int[2];

    /**
     * scanIndex maps a raster CTB address to its tile-scan position and scanInverse maps back;
     * horizTileIdx gives the tile number per tile-scan position.
     */
    int[] scanIndex, scanInverse, horizTileIdx;

    /**
     * One decoding position per entry of the minimum-block grid, filled by buildTables.
     */
    public int[] sampleTileOffsets;

    /**
     * Tile number per raster CTB address.
     */
    public int[] vertTileIdx;

    byte tilesEnabled, sizeCode, heightCode, signHiding, transformSkip, cuQpDeltaEnabled,
         pcmEnabled, constrainedIntra, strongIntraSmoothing;

    int numCols = 1, numRows = 1, chromaFormat, minCbSize, numRefIdxL0 = 1, numRefIdxL1 = 1,
        sliceQpDelta, sliceTcOffset, betaOffsetDiv, tcOffsetDiv,
        numRegions, firstTile, lastTile;

    byte deblockingDisabled, lumaBitDepth, chromaBitDepth;

    public byte dependentSlices, sliceChromaQpOffsetPresent, persistentRice, cabacBypassAlign,
                cabacInit, loopFilterEnabled = 1, betaOffset, tcOffsetFlag;

    public byte deblockOverride;

    byte uniformSpacing = 1, loopFilterAcrossTiles = 1, scalingListPresent;

    private int maxCbSize;

    private int maxTransformDepth = 2;

    public int initQp = 27;

    private int entryPointOffset;

    private byte listsModification, numEntries;

    private int extraSliceBits;

    /**
     * Defaults to 2 and is copied to tileStride in buildTables.
     */
    private int slotCount = 2;

    private int tileEndOffset;

    int[] regionStarts, regionEnds;

    final void parseHeader(final BitReader bis, final PictureDecoder decoder, final SequenceParams sps) {

        // Clears values from any earlier header first, since many fields are read only in optional
        // branches; lumaBitDepth, chromaBitDepth, numRegions, firstTile, lastTile and the region
        // arrays are not reset and change only when the numEntries branch runs.
        resetDefaults();

        minCbSize = bis.readUnsignedExpGolomb();
        maxCbSize = bis.readUnsignedExpGolomb();
        sizeCode = bis.readBit();
        heightCode = bis.readBit();
        chromaFormat = bis.readBits(3);
        dependentSlices = bis.readBit();
        signHiding = bis.readBit();
        numRefIdxL0 = 1 + bis.readUnsignedExpGolomb();
        numRefIdxL1 = 1 + bis.readUnsignedExpGolomb();
        // Coded relative to 26, so a coded value of 1 gives 27.
        initQp = 26 + bis.readSignedExpGolomb();
        cabacInit = bis.readBit();
        sliceChromaQpOffsetPresent = bis.readBit();
        persistentRice = bis.readBit();

        if (persistentRice != 0) {
            // Present only with persistentRice; buildTables subtracts it from the CTB size
            // exponent to get tileOriginX.
            entryPointOffset = bis.readUnsignedExpGolomb();
        } else {
            entryPointOffset = 0;
        }

        sliceQpDelta = bis.readSignedExpGolomb();
        sliceTcOffset = bis.readSignedExpGolomb();
        deblockingDisabled = bis.readBit();
        constrainedIntra = bis.readBit();
        strongIntraSmoothing = bis.readBit();
        cabacBypassAlign = bis.readBit();
        tilesEnabled = bis.readBit();
        transformSkip = bis.readBit();

        if (tilesEnabled != 0) {
            numCols = 1 + bis.readUnsignedExpGolomb();
            numRows = 1 + bis.readUnsignedExpGolomb();
            // A tile grid may not have more columns or rows than the picture has CTBs across or
            // down.
            if (numCols < 1 || numCols > sps.widthCtbs || numRows < 1 || numRows > sps.heightCtbs) {
                throw new IllegalStateException("Invalid tile layout " + numCols + 'x' + numRows);
            }
            uniformSpacing = bis.readBit();
            // Explicit sizes: all but the last column and row are coded minus one, and the last
            // takes the remainder. With 10 CTBs across and three columns coded as widths 4 and 5
            // the last is 1; widths 4 and 6 leave 0 and checkSizes throws.
            if (uniformSpacing == 0) {
                int widthRemaining = sps.widthCtbs;
                int heightRemaining = sps.heightCtbs;
                colWidths = new int[numCols];
                rowHeights = new int[numRows];
                for (int i = 0; i < numCols - 1; i++) {
                    colWidths[i] = 1 + bis.readUnsignedExpGolomb();
                    widthRemaining -= colWidths[i];
                }
                colWidths[numCols - 1] = widthRemaining;
                for (int i = 0; i < numRows - 1; i++) {
                    rowHeights[i] = 1 + bis.readUnsignedExpGolomb();
                    heightRemaining -= rowHeights[i];
                }
                rowHeights[numRows - 1] = heightRemaining;
                checkSizes(colWidths, sps.widthCtbs);
                checkSizes(rowHeights, sps.heightCtbs);
            }
            loopFilterAcrossTiles = bis.readBit();
        } else {
            // Without tiles the grid is one tile with uniform spacing, and loopFilterAcrossTiles
            // becomes 0 rather than its reset default of 1.
            numCols = 1;
            numRows = 1;
            uniformSpacing = 1;
            loopFilterAcrossTiles = 0;
        }

        // Cleared first so both stay zero unless the override branch reads them.
        betaOffsetDiv = tcOffsetDiv = 0;

        loopFilterEnabled = bis.readBit();

        deblockOverride = bis.readBit();
        if (deblockOverride != 0) {
            betaOffset = bis.readBit();
            tcOffsetFlag = bis.readBit();
            if (tcOffsetFlag == 0) {
                // Stored doubled: a coded -3 becomes -6, and writeHeader halves it back.
                betaOffsetDiv = bis.readSignedExpGolomb() << 1;
                tcOffsetDiv = bis.readSignedExpGolomb() << 1;
            }
        } else {
            betaOffset = 0;
            tcOffsetFlag = 0;
        }

        scalingListPresent = bis.readBit();
        if (scalingListPresent != 0) {
            // The decoder's context tables are created on first use only, before the context data
            // is parsed into them.
            if (decoder.bits.contexts16 == null) {
                decoder.bits.initContexts();
            }

            CabacContextInit.parseContexts(bis, decoder);
        }

        pcmEnabled = bis.readBit();
        // Coded minus two, matching the reset default of 2.
        maxTransformDepth = 2 + bis.readUnsignedExpGolomb();
        cuQpDeltaEnabled = bis.readBit();

        listsModification = bis.readBit();
        if (listsModification != 0) {
            numEntries = bis.readBit();
            // Three bits are read and dropped; writeHeader emits zeros there.
            bis.readBits(3);
            extraSliceBits = bis.readBits(4);
        }

        // numEntries is nonzero only when the listsModification branch read it as set, because
        // resetDefaults clears it.
        if (numEntries != 0) {
            BitReader reader = bis;
            TileInfo slice = this;
            if (slice.sliceChromaQpOffsetPresent != 0) {
                // Without this field slotCount keeps its default of 2.
                slice.slotCount = 2 + reader.readUnsignedExpGolomb();
            }
            slice.lumaBitDepth = reader.readBit();
            slice.chromaBitDepth = reader.readBit();

            if (slice.chromaBitDepth != 0) {
                slice.tileEndOffset = reader.readUnsignedExpGolomb();
                slice.numRegions = 1 + reader.readUnsignedExpGolomb();
                // Between one and six regions are accepted; each has a signed start and end.
                if (slice.numRegions < 1 || slice.numRegions > 6) {
                    throw new IllegalStateException("Invalid region count " + slice.numRegions);
                }
                slice.regionStarts = new int[slice.numRegions];
                slice.regionEnds = new int[slice.numRegions];
                for (int i = 0; i < slice.numRegions; i++) {
                    slice.regionStarts[i] = reader.readSignedExpGolomb();
                    slice.regionEnds[i] = reader.readSignedExpGolomb();
                }
            }
            slice.firstTile = reader.readUnsignedExpGolomb();
            slice.lastTile = reader.readUnsignedExpGolomb();
        }

        // Runs after every field is read because the tables use entryPointOffset, tileEndOffset,
        // slotCount and the tile grid.
        buildTables(sps);

        if (extraSliceBits != 0) {
            // With extraSliceBits set, all remaining data bits are consumed before the trailing
            // bits are skipped.
            while (bis.hasMoreData()) {
                bis.readBit();
            }
        }

        bis.skipTrailingBits();
    }

    /**
     * Each size must lie between 1 and the total, both counted in CTBs.
     */
    private static void checkSizes(final int[] sizes, final int total) {
        for (final int size : sizes) {
            if (size < 1 || size > total) {
                throw new IllegalStateException("Invalid tile size " + size);
            }
        }
    }

    /**
     * Rebuilds the lookup tables from the current grid fields and the SequenceParams dimensions;
     * each call allocates fresh per-CTB and per-block arrays.
     */
    public final void buildTables(final SequenceParams sps) {

        tileOriginX = sps.log2CtbSize - entryPointOffset;
        tileOriginY = sps.log2CtbSize - tileEndOffset;
        tileStride = slotCount;

        // Arrays are only ever grown; a larger array left from an earlier grid keeps entries past
        // numCols or numRows, which the loops below never read.
        if (colWidths.length < numCols) {
            colWidths = new int[numCols];
        }
        if (rowHeights.length < numRows) {
            rowHeights = new int[numRows];
        }
        if (colStarts.length < numCols + 1) {
            colStarts = new int[numCols + 1];
        }
        if (rowStarts.length < numRows + 1) {
            rowStarts = new int[numRows + 1];
        }

        if (uniformSpacing != 0) {
            // Uniform spacing splits with integer division: 10 CTBs in three columns give bounds
            // 0, 3, 6, 10 and widths 3, 3, 4.
            int[] bounds = new int[numCols + 1];
            for (int i = 0; i <= numCols; i++) {
                bounds[i] = (i * sps.widthCtbs) / numCols;
            }

            for (int i = 0; i < numCols; i++) {
                colWidths[i] = bounds[i + 1] - bounds[i];
            }

            bounds = new int[numRows + 1];
            for (int i = 0; i <= numRows; i++) {
                bounds[i] = (i * sps.heightCtbs) / numRows;
            }

            for (int i = 0; i < numRows; i++) {
                rowHeights[i] = bounds[i + 1] - bounds[i];
            }
        }

        colStarts[0] = 0;
        for (int i = 0; i < numCols; i++) {
            colStarts[i + 1] = colStarts[i] + colWidths[i];
        }

        rowStarts[0] = 0;
        for (int i = 0; i < numRows; i++) {
            rowStarts[i + 1] = rowStarts[i] + rowHeights[i];
        }

        scanIndex = new int[sps.numCtbs];
        scanInverse = new int[sps.numCtbs];
        horizTileIdx = new int[sps.numCtbs];
        vertTileIdx = new int[sps.numCtbs];
        sampleTileOffsets = new int[sps.numPu];

        for (int i = 0; i < sps.numCtbs; i++) {
            int ctbX = i % sps.widthCtbs;
            int ctbY = i / sps.widthCtbs;

            int tileColIdx = -1;
            int tileRowIdx = -1;
            // The loops do not stop early, so each index ends as the last tile whose start is at
            // or before the CTB.
            for (int j = 0; j < numCols; j++) {
                if (ctbX >= colStarts[j]) {
                    tileColIdx = j;
                }
            }
            for (int j = 0; j < numRows; j++) {
                if (ctbY >= rowStarts[j]) {
                    tileRowIdx = j;
                }
            }

            // Tile-scan position is the CTBs in full tile rows above, plus those in earlier tiles
            // of the same tile row, plus the raster offset inside the tile. With 4 by 2 CTBs in
            // two 2-wide columns, raster address 2 maps to 4 and raster address 5 to 3.
            scanIndex[i] = 0;
            for (int j = 0; j < tileColIdx; j++) {
                scanIndex[i] += rowHeights[tileRowIdx] * colWidths[j];
            }
            for (int j = 0; j < tileRowIdx; j++) {
                scanIndex[i] += sps.widthCtbs * rowHeights[j];
            }
            scanIndex[i] += (ctbY - rowStarts[tileRowIdx]) * colWidths[tileColIdx];
            scanIndex[i] += (ctbX - colStarts[tileColIdx]);
            scanInverse[scanIndex[i]] = i;
        }

        // Tiles are numbered row by row across the grid.
        int tileIdx = 0;
        for (int tr = 0; tr < numRows; tr++) {
            for (int tc = 0; tc < numCols; tc++) {
                for (int y = rowStarts[tr]; y < rowStarts[tr + 1]; y++) {
                    for (int x = colStarts[tc]; x < colStarts[tc + 1]; x++) {
                        horizTileIdx[scanIndex[y * sps.widthCtbs + x]] = tileIdx;
                        vertTileIdx[y * sps.widthCtbs + x] = tileIdx;
                    }
                }
                tileIdx++;
            }
        }

        // Each minimum-block position gets its CTB's tile-scan index times the blocks per CTB,
        // plus a Z-order index inside the CTB where bit i of x adds 4 to the power i and bit i of
        // y adds twice that.
        for (int y = 0; y < sps.puGridHeight; y++) {
            for (int x = 0; x < sps.puGridWidth; x++) {
                // CTB coordinates come from scaling grid positions up to samples and back down to
                // CTBs.
                int ctbX = (x << sps.log2MinTb) >> sps.log2CtbSize;
                int ctbY = (y << sps.log2MinTb) >> sps.log2CtbSize;
                int ctbIdx = sps.widthCtbs * ctbY + ctbX;
                sampleTileOffsets[x + y * sps.puGridWidth] = (scanIndex[ctbIdx]) << ((sps.log2CtbSize - sps.log2MinTb) << 1);
                // With four blocks per CTB side, x 3 and y 1 inside CTB 0 give 1 + 2 + 4 = 7.
                int orderIdx = 0;
                for (int i = 0; i < sps.log2CtbSize - sps.log2MinTb; i++) {
                    int pos = (1 << i);
                    int odd = (pos & x) != 0 ? pos * pos : 0;
                    int vert = (pos & y) != 0 ? 2 * pos * pos : 0;

                    orderIdx += odd + vert;
                }
                sampleTileOffsets[x + y * sps.puGridWidth] += orderIdx;
            }
        }
    }

    /**
     * Without tiles only the CTB at (0, 0) starts a tile; with tiles a CTB starts one when its x
     * is a column start and its y a row start.
     */
    final boolean isTileStart(final int ctbX, final int ctbY) {

        if (tilesEnabled == 0) {
            if (ctbX == 0 && ctbY == 0) {
                return true;
            } else {
                return false;
            }
        }

        for (int i = 0; i < numCols; i++) {
            if (colStarts[i] == ctbX) {
                for (int j = 0; j < numRows; j++) {
                    if (rowStarts[j] == ctbY) {
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Restores the header fields to their initializer defaults; parseHeader calls it first.
     */
    public final void resetDefaults() {

        minCbSize = 0;
        maxCbSize = 0;
        sizeCode = 0;
        dependentSlices = 0;
        signHiding = 0;
        numRefIdxL0 = 1;
        numRefIdxL1 = 1;
        initQp = 27;
        cabacInit = 0;
        sliceChromaQpOffsetPresent = 0;
        persistentRice = 0;
        entryPointOffset = 0;
        sliceQpDelta = 0;
        sliceTcOffset = 0;
        deblockingDisabled = 0;
        constrainedIntra = 0;
        strongIntraSmoothing = 0;
        heightCode = 0;
        cabacBypassAlign = 0;
        transformSkip = 0;
        tilesEnabled = 0;
        numCols = 1;
        numRows = 1;
        uniformSpacing = 1;
        loopFilterAcrossTiles = 1;
        loopFilterEnabled = 1;
        deblockOverride = 0;
        betaOffset = 0;
        tcOffsetFlag = 0;
        betaOffsetDiv = 0;
        tcOffsetDiv = 0;
        scalingListPresent = 0;
        pcmEnabled = 0;
        maxTransformDepth = 2;
        chromaFormat = 0;
        cuQpDeltaEnabled = 0;
        numEntries = 0;
        listsModification = 0;
        extraSliceBits = 0;
        slotCount = 2;
        tileEndOffset = 0;
    }

    /**
     * Emits the header fields in parseHeader's order and under the same conditions, undoing each
     * offset parseHeader applied, such as the minus one on reference counts and minus 26 on
     * initQp.
     */
    public final void writeHeader(final BitWriter bos) {

        bos.writeUnsignedExpGolomb(minCbSize);
        bos.writeUnsignedExpGolomb(maxCbSize);
        bos.writeBit(sizeCode);
        bos.writeBit(heightCode);
        bos.writeBits(chromaFormat, 3);
        bos.writeBit(dependentSlices);
        bos.writeBit(signHiding);
        bos.writeUnsignedExpGolomb(numRefIdxL0 - 1);
        bos.writeUnsignedExpGolomb(numRefIdxL1 - 1);
        bos.writeSignedExpGolomb(initQp - 26);
        bos.writeBit(cabacInit);
        bos.writeBit(sliceChromaQpOffsetPresent);
        bos.writeBit(persistentRice);

        if (persistentRice != 0) {
            bos.writeUnsignedExpGolomb(entryPointOffset);
        }

        bos.writeSignedExpGolomb(sliceQpDelta);
        bos.writeSignedExpGolomb(sliceTcOffset);
        bos.writeBit(deblockingDisabled);
        bos.writeBit(constrainedIntra);
        bos.writeBit(strongIntraSmoothing);
        bos.writeBit(cabacBypassAlign);
        bos.writeBit(tilesEnabled);
        bos.writeBit(transformSkip);

        if (tilesEnabled != 0) {
            bos.writeUnsignedExpGolomb(numCols - 1);
            bos.writeUnsignedExpGolomb(numRows - 1);
            bos.writeBit(uniformSpacing);
            if (uniformSpacing == 0) {
                // Only the first numCols - 1 widths and numRows - 1 heights are written; the
                // reader derives the last from the picture size.
                for (int i = 0; i < numCols - 1; i++) {
                    bos.writeUnsignedExpGolomb(colWidths[i] - 1);
                }
                for (int i = 0; i < numRows - 1; i++) {
                    bos.writeUnsignedExpGolomb(rowHeights[i] - 1);
                }
            }
            bos.writeBit(loopFilterAcrossTiles);
        }

        bos.writeBit(loopFilterEnabled);
        bos.writeBit(deblockOverride);
        if (deblockOverride != 0) {
            bos.writeBit(betaOffset);
            bos.writeBit(tcOffsetFlag);
            if (tcOffsetFlag == 0) {
                bos.writeSignedExpGolomb(betaOffsetDiv / 2);
                bos.writeSignedExpGolomb(tcOffsetDiv / 2);
            }
        }

        bos.writeBit(scalingListPresent);
        bos.writeBit(pcmEnabled);
        bos.writeUnsignedExpGolomb(maxTransformDepth - 2);
        bos.writeBit(cuQpDeltaEnabled);
        bos.writeBit(listsModification);
        if (listsModification != 0) {
            bos.writeBit(numEntries);
            bos.writeBits(0, 3);
            bos.writeBits(extraSliceBits, 4);
        }

        if (numEntries != 0) {
            if (sliceChromaQpOffsetPresent != 0) {
                // Coded minus two, the inverse of the read in parseHeader.
                bos.writeUnsignedExpGolomb(slotCount - 2);
            }
            bos.writeBit(lumaBitDepth);
            bos.writeBit(chromaBitDepth);

            if (chromaBitDepth != 0) {
                bos.writeUnsignedExpGolomb(tileEndOffset);
                bos.writeUnsignedExpGolomb(numRegions - 1);
                for (int i = 0; i < numRegions; i++) {
                    bos.writeSignedExpGolomb(regionStarts[i]);
                    bos.writeSignedExpGolomb(regionEnds[i]);
                }
            }
            bos.writeUnsignedExpGolomb(firstTile);
            bos.writeUnsignedExpGolomb(lastTile);
        }
    }

}
