/*
 * Holds the per-picture geometry, the row-major output planes and several block maps that block
 * decoders write and later query. initialize must run first: it derives the chroma plane size from
 * the chroma format, allocates every plane and map from the sequence parameters, and keeps the
 * sequence and slice for neighbour checks. Each map has its own granularity: cells at the minimum
 * coding block, units at the CTB, and the int grid, depth map and size map at the minimum
 * transform block. Most accessors take pixel positions and shift them down to their map, but the
 * unit-level and unit-params accessors take CTB coordinates and fillDepth takes a precomputed
 * index.
 */
package com.fenrevia.image.heic.cabac;

import java.util.HashMap;

/**
 * Per-picture decoding state: geometry, output planes and the block-level maps
 * shared by the block decoders.
 */
public final class PictureDecoder {

    /**
     * Kept for the neighbour checks and fillSize, which read grid sizes and shifts straight from
     * it.
     */
    private SequenceParams sequence;
    /**
     * Supplies the tile offset and tile index tables consulted by the two neighbour checks.
     */
    private TileInfo slice;
    public final CabacContextInit bits = new CabacContextInit();

    public int ctbCols;
    public int ctbRows;
    public int ctbCount;

    /**
     * Output planes, indexed by component (0=luma, 1=Cb, 2=Cr).
     */
    int[][] planes;
    public int width;
    public int height;
    int planeWidth;
    int planeHeight;

    int qpOffset;
    boolean pcmEnabled;
    boolean lossless;

    int sliceX;
    int sliceY;

    final int[] sliceMap = new int[16];

    int chromaFormat = 1;

    public int qp;

    public final HashMap<Integer, CodingTree> codingTrees = new HashMap<>();
    public final HashMap<Integer, TransformBlock> transforms = new HashMap<>();

    public int sliceType;

    public int cropLeft;
    public int cropTop;

    /**
     * One int per minimum transform block, row-major with stride puGridWidth, addressed either by
     * pixel position through depthShift or by a precomputed index.
     */
    private int[] depthMap;
    private int depthShift;
    private int depthStride;

    /**
     * 6 bits of size, 1 bit of flags.
     */
    private int[] sizeMap;
    private int sizeShift;
    private int sizeStride;

    /**
     * After initialize these equal width and planeWidth, so each output row stride matches the
     * decoded width of that component.
     */
    private int outWidth;
    private int outChromaWidth;

    private CellGrid cellGrid;
    private UnitGrid unitGrid;
    private IntGrid intGrid;

    /**
     * Seeds the picture geometry and allocates the scoped buffers from the parsed headers.
     */
    public final void initialize(final SequenceParams sequence, final TileInfo slice) {

        this.sequence = sequence;
        this.slice = slice;

        chromaFormat = sequence.chromaIdc;
        width = sequence.picWidth;
        height = sequence.picHeight;

        //planeWidth/height are the chroma plane dimensions (4:2:0 halves both)
        planeWidth = width;
        planeHeight = height;
        // Chroma sizes round up, so a 17x9 picture with format 1 gets 9x5 chroma planes; format 2
        // halves only the width, format 0 gives zero size, and any other value keeps full
        // resolution.
        switch (sequence.chromaIdc) {
            case 0:
                planeWidth = planeHeight = 0;
                break;
            case 1:
                planeWidth = (planeWidth + 1) / 2;
                planeHeight = (planeHeight + 1) / 2;
                break;
            case 2:
                planeWidth = (planeWidth + 1) / 2;
                break;
        }

        //allocate one row-major plane per component; chroma sized to the subsampled dims
        planes = new int[3][];
        planes[0] = new int[width * height];
        outWidth = width;
        outChromaWidth = planeWidth;

        // For format 0 no chroma arrays are made, so planes[1] and planes[2] stay null and
        // getPlane returns null for them.
        if (sequence.chromaIdc != 0) {

            planes[1] = new int[planeWidth * planeHeight];
            planes[2] = new int[planeWidth * planeHeight];
        }

        cellGrid = new CellGrid(sequence.widthMinCb, sequence.heightMinCb, sequence.log2MinCb);
        unitGrid = new UnitGrid(sequence.widthCtbs, sequence.heightCtbs, sequence.log2CtbSize);

        // The depth map, size map and int grid all cover puGridWidth by puGridHeight entries of
        // one minimum transform block each.
        depthMap = new int[sequence.puGridHeight * sequence.puGridWidth];
        depthShift = sequence.log2MinTb;
        depthStride = sequence.puGridWidth;

        sizeMap = new int[sequence.puGridHeight * sequence.puGridWidth];
        sizeShift = sequence.log2MinTb;
        sizeStride = sequence.puGridWidth;

        intGrid = new IntGrid(sequence.puGridWidth, sequence.puGridHeight, sequence.log2MinTb);
    }

    /**
     * Row stride of the output plane for a component.
     */
    public final int getOutWidth(final int comp) {
        return comp == 0 ? outWidth : outChromaWidth;
    }

    public final int getDecodedWidth(final int comp) {
        return comp == 0 ? width : planeWidth;
    }

    public final int getCtbSize(final int comp) {
        // Returns the component's bit depth from the sequence parameters, luma depth for component
        // 0 and chroma depth for any other.
        return comp == 0 ? sequence.bitDepthLuma : sequence.bitDepthChroma;
    }

    /**
     * Sets the prediction type of every cell covered by the block.
     */
    public final void setCellType(final int posX, final int posY, final int log2Size, final byte type) {

        // With a cell shift of 3, a 16x16 block at (16, 8) gives left 2, top 1 and count 2, so
        // cells (2..3, 1..2) are written; log2Size is expected to be at least the shift.
        final int left = posX >> cellGrid.shift;
        final int top = posY >> cellGrid.shift;
        final int count = 1 << (log2Size - cellGrid.shift);

        for (int row = top; row < top + count; row++) {
            for (int col = left; col < left + count; col++) {
                cellGrid.cells[col + row * cellGrid.columns].predMode = type;
            }
        }
    }

    /**
     * Read one cell at given (x, y) pixel position.
     */
    final byte getCellType(final int posX, final int posY) {
        return cellGrid.getCell(posX, posY).predMode;
    }

    final boolean isIntraCell(final int posX, final int posY) {
        // Cells that were never written still hold the CellFlags default of 2, so they read as
        // intra here.
        return getCellType(posX, posY) == 2;
    }

    /**
     * Flags every cell covered by the block and marks the containing unit as visited.
     */
    final void markEdgeFlag(final int posX, final int posY, final int log2Size) {

        final int left = posX >> cellGrid.shift;
        final int top = posY >> cellGrid.shift;
        final int count = 1 << (log2Size - cellGrid.shift);

        for (int row = top; row < top + count; row++) {
            for (int col = left; col < left + count; col++) {
                cellGrid.cells[col + row * cellGrid.columns].skipped = true;
            }
        }

        // Only the unit holding the block's top-left pixel is marked visited, even if the block
        // spans several units.
        unitGrid.getUnit(posX, posY).visited = true;
    }

    final boolean hasEdgeFlag(final int posX, final int posY) {
        return cellGrid.getCell(posX, posY).skipped;
    }

    /**
     * Sets the transquant flag on every cell covered by the block and marks the containing unit as visited.
     */
    final void markNoFilter(final int posX, final int posY, final int log2Size) {

        final int left = posX >> cellGrid.shift;
        final int top = posY >> cellGrid.shift;
        final int count = 1 << (log2Size - cellGrid.shift);

        for (int row = top; row < top + count; row++) {
            for (int col = left; col < left + count; col++) {
                cellGrid.cells[col + row * cellGrid.columns].transquant = true;
            }
        }
        unitGrid.getUnit(posX, posY).visited = true;
    }

    final boolean isNoFilter(final int posX, final int posY) {
        return cellGrid.getCell(posX, posY).transquant;
    }

    /**
     * Clears the depth of every cell covered by the block, then records log2Size in its top-left cell.
     */
    final void setCellDepth(final int posX, final int posY, final int log2Size) {

        final int left = posX >> cellGrid.shift;
        final int top = posY >> cellGrid.shift;
        final int count = 1 << (log2Size - cellGrid.shift);

        // Zeroing first leaves only the top-left cell with a nonzero depth, so getCellDepth
        // reports the size at a block origin and 0 anywhere else inside it.
        for (int row = top; row < top + count; row++) {
            for (int col = left; col < left + count; col++) {
                cellGrid.cells[col + row * cellGrid.columns].splitDepth = 0;
            }
        }
        cellGrid.getCell(posX, posY).splitDepth = (byte) log2Size;
    }

    final int getCellDepth(final int posX, final int posY) {
        return cellGrid.getCell(posX, posY).splitDepth;
    }

    /**
     * Stores the mode in the cell at the given position only.
     */
    public final void setCellMode(final int posX, final int posY, final int mode) {
        // Only the cell at the position is written; other cells of a larger block keep whatever
        // mode they held, 3 by default.
        cellGrid.getCell(posX, posY).intraMode = (byte) mode;
    }

    final byte getCellMode(final int posX, final int posY) {
        return cellGrid.getCell(posX, posY).intraMode;
    }

    /**
     * Sets the priority of every cell covered by the block.
     */
    final void setCellPriority(final int posX, final int posY, final int log2Size, final int priority) {

        final int left = posX >> cellGrid.shift;
        final int top = posY >> cellGrid.shift;
        final int count = 1 << (log2Size - cellGrid.shift);

        for (int row = top; row < top + count; row++) {
            for (int col = left; col < left + count; col++) {
                cellGrid.cells[col + row * cellGrid.columns].partSize = (byte) priority;
            }
        }
    }

    final byte getCellPriority(final int posX, final int posY) {
        return cellGrid.getCell(posX, posY).partSize;
    }

    /**
     * Sets the tag of every cell covered by the block.
     */
    public final void setCellTag(final int posX, final int posY, final int log2Size, final int tag) {

        final int left = posX >> cellGrid.shift;
        final int top = posY >> cellGrid.shift;
        final int count = 1 << (log2Size - cellGrid.shift);

        for (int row = top; row < top + count; row++) {
            for (int col = left; col < left + count; col++) {
                cellGrid.cells[col + row * cellGrid.columns].qpDelta = (byte) tag;
            }
        }
    }

    final byte getCellTag(final int posX, final int posY) {
        return cellGrid.getCell(posX, posY).qpDelta;
    }

    final void setBitMask(final int posX, final int posY, final int component) {
        // ORs bit (1 << component) into the entry at the position, keeping any bits already set
        // there.
        final IntGrid t = intGrid;
        final int x = posX >> t.shift, y = posY >> t.shift;
        final int temp = t.values[x + y * t.columns] | (1 << component);
        final IntGrid t1 = intGrid;
        final int x1 = posX >> t1.shift, y1 = posY >> t1.shift;
        t1.values[x1 + y1 * t1.columns] = temp;
    }

    /** split_transform_flag bits (1 << depth) at a transform block's origin, bit 7 for coded luma */
    final int getTransformFlags(final int posX, final int posY) {
        return intGrid.values[(posX >> intGrid.shift) + (posY >> intGrid.shift) * intGrid.columns];
    }

    /**
     * Zeroes every int grid entry covered by the block, dropping both the per-depth bits and bit
     * 7.
     */
    final void clearIntBlock(final int posX, final int posY, final int log2Size) {

        final int left = posX >> intGrid.shift;
        final int top = posY >> intGrid.shift;
        final int count = 1 << (log2Size - intGrid.shift);

        for (int row = top; row < top + count; row++) {
            for (int col = left; col < left + count; col++) {
                intGrid.values[col + row * intGrid.columns] = 0;
            }
        }
    }

    final void setFlagBit(final int posX, final int posY, final int log2Size) {

        // Uses the same block-to-entry arithmetic as the cell grid methods, but with the int
        // grid's minimum transform shift.
        final int left = posX >> intGrid.shift;
        final int top = posY >> intGrid.shift;
        final int count = 1 << (log2Size - intGrid.shift);

        //set bit 7 on every covered entry
        for (int row = top; row < top + count; row++) {
            for (int col = left; col < left + count; col++) {
                intGrid.values[col + row * intGrid.columns] |= 128;
            }
        }
    }

    final int getDepthAt(final int posX, final int posY) {
        return depthMap[(posX >> depthShift) + (posY >> depthShift) * depthStride];
    }

    /**
     * Takes a flat depth map index rather than pixel coordinates.
     */
    final int getDepthAtIndex(final int pos) {
        return depthMap[pos];
    }

    /**
     * pos must already be a depth map index (x >> depthShift) + (y >> depthShift) * depthStride;
     * the block's count by count square is filled from there along rows of depthStride.
     */
    final void fillDepth(final int pos, final int log2Size, final int value) {

        final int count = 1 << (log2Size - depthShift);

        for (int row = 0; row < count; row++) {
            for (int col = 0; col < count; col++) {
                depthMap[pos + col + row * depthStride] = value;
            }
        }
    }

    final int getSizeAt(final int posX, final int posY) {
        return sizeMap[(posX >> sizeShift) + (posY >> sizeShift) * sizeStride] & 0x3f;
    }

    final boolean isSizeFlagged(final int posX, final int posY) {
        return (sizeMap[(posX >> sizeShift) + (posY >> sizeShift) * sizeStride] & 0x80) != 0;
    }

    /**
     * Fills the size map over the block, with bit 7 set when flagged.
     */
    final void fillSize(final int posX, final int posY, final int log2Size, final int size, final boolean flagged) {

        // Size 5 with the flag gives 0x85, which getSizeAt reads back as 5 and isSizeFlagged as
        // true; sizes above 63 would be cut by the 0x3f mask on read.
        int value = size;
        if (flagged) {
            value |= 0x80;
        }

        final int count = 1 << (log2Size - sizeShift);
        // Computed from the sequence fields, which initialize also copied into sizeShift and
        // sizeStride, so it matches the index used by getSizeAt.
        final int pos = (posX >> sequence.log2MinTb) + (posY >> sequence.log2MinTb) * sequence.puGridWidth;

        for (int row = 0; row < count; row++) {
            for (int col = 0; col < count; col++) {
                sizeMap[pos + col + row * sizeStride] = value;
            }
        }
    }

    /**
     * posX and posY are CTB column and row, not pixels, unlike setUnitDepth which shifts pixel
     * coordinates through getUnit.
     */
    public final void setUnitLevel(final int posX, final int posY, final int value) {

        final int pos = posX + posY * unitGrid.columns;
        unitGrid.units[pos].level = value;
    }

    public final int getUnitLevel(final int posX, final int posY) {
        return unitGrid.units[posX + posY * unitGrid.columns].level;
    }

    private int getUnitLevelAt(final int pos) {
        return unitGrid.units[pos].level;
    }

    final void setUnitDepth(final int posX, final int posY, final int value) {
        unitGrid.getUnit(posX, posY).depth = value;
    }

    final int getUnitDepthAt(final int pos) {
        return unitGrid.units[pos].depth;
    }

    public final void setUnitParams(final int posX, final int posY, final QuantParams mode) {
        unitGrid.units[posX + posY * unitGrid.columns].mode = mode;
    }

    final QuantParams getUnitParams(final int posX, final int posY) {
        return unitGrid.units[posX + posY * unitGrid.columns].mode;
    }

    /**
     * xpos and ypos locate the current block and xp and yp the neighbour. A neighbour is refused
     * when outside the picture or when its tile offset is greater than the current one's.
     * Otherwise both are mapped to CTBs, and it is available only if level and vertTileIdx match.
     * With log2CtbSize 6, current (70, 10) and neighbour (60, 10) compare CTB (1, 0) with CTB (0,
     * 0).
     */
    final boolean isNeighborAvailable(final int xpos, final int ypos, final int xp, final int yp) {

        if (xp < 0 || yp < 0 || xp >= width || yp >= height) {
            //neighbour outside picture bounds
            return false;
        }

        if (slice.sampleTileOffsets[(xp >> sequence.log2MinTb) + (yp >> sequence.log2MinTb) * sequence.puGridWidth] > slice.sampleTileOffsets[(xpos >> sequence.log2MinTb) + (ypos >> sequence.log2MinTb) * sequence.puGridWidth]) {
            return false;
        }

        final int xPos = xpos >> sequence.log2CtbSize;
        final int yPos = ypos >> sequence.log2CtbSize;
        final int xPp = xp >> sequence.log2CtbSize;
        final int yPp = yp >> sequence.log2CtbSize;

        return getUnitLevel(xPos, yPos) == getUnitLevel(xPp, yPp) &&
                slice.vertTileIdx[xPos + yPos * sequence.widthCtbs] == slice.vertTileIdx[xPp + yPp * sequence.widthCtbs];
    }

    /**
     * Same bounds, level and tile index tests as isNeighborAvailable, but without the tile offset
     * comparison.
     */
    public final boolean isNeighborInSameUnit(final int xpos, final int ypos, final int xp, final int yp) {

        if (xp < 0 || yp < 0 || xp >= width || yp >= height) {
            //neighbour outside picture bounds
            return false;
        }

        final int pos = toBlockIndex(xpos, ypos);
        final int pp = toBlockIndex(xp, yp);

        return getUnitLevelAt(pos) == getUnitLevelAt(pp) &&
                slice.vertTileIdx[pos] == slice.vertTileIdx[pp];
    }

    private int toBlockIndex(final int xpos, final int ypos) {
        return (xpos >> sequence.log2CtbSize) + (ypos >> sequence.log2CtbSize) * sequence.widthCtbs;
    }

    /**
     * Width index cap: 0 for luma, SubWidth-1 for chroma.
     */
    public final int getMaxWidthIndex(final int comp) {
        // With subWidth 2 the chroma cap is 1, while luma is always 0.
        return comp == 0 ? 0 : sequence.subWidth - 1;
    }

    public final int getMaxHeightIndex(final int comp) {
        return comp == 0 ? 0 : sequence.subHeight - 1;
    }

    /**
     * Returns the row-major output plane for a component.
     */
    public final int[] getPlane(final int comp) {
        return planes[comp];
    }

    public final int getChromaFormat() {
        return chromaFormat;
    }

    /**
     * Flat int per grid position; shift converts pixel coordinates to columns and rows.
     */
    static final class IntGrid {

        final int[] values;
        final int columns;
        private int rows;
        final int shift;

        IntGrid(final int columns, final int rows, final int shift) {
            this.columns = columns;
            this.rows = rows;
            this.shift = shift;

            values = new int[columns * rows];
        }
    }

    /**
     * One UnitInfo per CTB, all created up front so getters never see a null entry.
     */
    static final class UnitGrid {

        final UnitInfo[] units;
        final int columns;
        private int rows;
        private int shift;

        UnitGrid(final int columns, final int rows, final int shift) {
            this.columns = columns;
            this.rows = rows;
            this.shift = shift;

            units = new UnitInfo[columns * rows];
            for (int i = 0; i < units.length; i++) {
                units[i] = new UnitInfo();
            }
        }

        /**
         * Takes pixel coordinates and shifts them by the CTB size before indexing.
         */
        final UnitInfo getUnit(final int posX, final int posY) {

            final int x = posX >> shift, y = posY >> shift;
            return units[x + y * columns];
        }
    }

    /**
     * level is compared by the neighbour checks; visited is set by markEdgeFlag and markNoFilter.
     */
    static final class UnitInfo {

        int level;
        int depth;
        QuantParams mode;
        boolean visited;
    }

    /**
     * One CellFlags per minimum coding block, all created up front; getCell shifts pixel
     * coordinates by the cell size.
     */
    static final class CellGrid {

        final CellFlags[] cells;

        final int columns;
        private int rows;
        final int shift;

        CellGrid(final int columns, final int rows, final int shift) {
            this.columns = columns;
            this.rows = rows;
            this.shift = shift;

            final int cellCount = columns * rows;
            cells = new CellFlags[cellCount];
            for (int i = 0; i < cellCount; i++) {
                cells[i] = new CellFlags();
            }
        }

        final CellFlags getCell(final int posX, final int posY) {

            final int x = posX >> shift, y = posY >> shift;
            return cells[x + y * columns];
        }
    }

    /**
     * New cells start with these values, and getters return them until a setter writes the cell;
     * setCellDepth clears to 0, not to this default.
     */
    static final class CellFlags {

        byte splitDepth = 3;

        byte partSize = 2;

        byte predMode = 2;

        byte intraMode = 3;

        byte qpDelta;

        boolean skipped;
        boolean transquant;
    }
}
