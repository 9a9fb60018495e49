/*
 * Builds HEVC intra predictions into a block's predictor buffer and maps intra modes to most
 * probable mode candidates. deriveModeCandidates picks three candidates from the left and top
 * neighbours' modes, and findIndex turns a mode into a candidate index or a negative
 * remaining-mode code. predict works on one component in four stages. It marks which neighbours
 * are usable by picture edge, CTB unit level, tile, sampleTileOffsets order and prediction mode.
 * It gathers reconstructed samples into the shared samples array around START_POINT and fills the
 * gaps. It may smooth them, then writes planar, DC or angular output. The fields hold per-call
 * state that predict resets on each call.
 */
package com.fenrevia.image.heic.encoder;

import com.fenrevia.image.heic.cabac.AngleTable;
import com.fenrevia.image.heic.cabac.BitReader;
import com.fenrevia.image.heic.cabac.PictureDecoder;
import com.fenrevia.image.heic.cabac.SequenceParams;
import com.fenrevia.image.heic.cabac.TileInfo;

import java.util.Arrays;

/**
 * Intra prediction for HEVC intra coded blocks
 */
final class IntraPredictor {

    /**
     * Side length in samples of the current component's block; set at the start of predict.
     */
    private int blockSize;
    private int component;
    private int originX;
    private int originY;

    //is the left/top available
    private boolean leftAvailable,topAvailable,topRightAvailable,topLeftAvailable;

    //How many samples we can use on the top/left or the left
    private int rowCount,colCount;

    //Number of samples filled in
    private int sampleCount;

    private int firstSample; //First available sample, used to substitute the bottom-left one

    /**
     * Marks, per reference position, whether a neighbour sample was read; indexed like samples.
     */
    private boolean[] available=new boolean[LOOKUP_TABLE_SIZE];
    /**
     * Reference samples: START_POINT is the top-left corner, START_POINT-1-r is left column row r
     * and START_POINT+1+c is top row column c, each reaching 2*blockSize from the corner.
     */
    private int[] samples=new int[LOOKUP_TABLE_SIZE];

    //Reference array for directional intra pred
    private int[] refSamples=new int[LOOKUP_TABLE_SIZE];

    //Used to scale positions for luma component of  YUV420
    private int scaleX,scaleY;

    //Index of the top-left corner sample in the reference arrays
    private static final int START_POINT=300;

    /**
     * Must exceed START_POINT + 2*blockSize so that the top-right reference span fits.
     */
    private static final int LOOKUP_TABLE_SIZE = 557;

    /**
     * predMode value for intra coding units; neighbours with any other value are skipped for
     * candidates and, when cabacInit is non-zero, for reference samples.
     */
    private static final int MODE_INTRA = 0;

    private static final int PLANAR_IDX = 0;

    private static final int DC_IDX = 1;

    /**
     * Derive the three most probable intra prediction mode candidates from the left and top neighbours
     */
    static void deriveModeCandidates(final int[] candidates, final int x0, final int y0,
                                     final boolean leftAvail, final boolean topAvail,
                                     final CodingTreeGrid ctbInfo, final SequenceParams sps) {
        // Both candidates start as DC and stay DC when the neighbour is missing, not intra, or
        // merged.
        int candIntraPredModeA=1,candIntraPredModeB=1;

        if(!leftAvail){
            candIntraPredModeA=1; // Intra_DC
        }else{
            final CodingUnit cbAbove = ctbInfo.leafAt(x0-1,y0);
            if(cbAbove.predMode==MODE_INTRA && !cbAbove.merged){
                final TransformTree block=cbAbove.findTransformNode(x0-1,y0);
                candIntraPredModeA=block.modeIdx;
            }
        }

        if(!topAvail){
            candIntraPredModeB=1; // Intra_DC
        }else{
            final CodingUnit cbAbove = ctbInfo.leafAt(x0,y0-1);
            if(cbAbove.predMode==MODE_INTRA && !cbAbove.merged){

                //Check if is in current CTU line
                final int lineY=(y0>>sps.log2CtbSize)<<sps.log2CtbSize;
                // lineY is y0 rounded down to its CTB row; e.g. log2CtbSize 6 and y0 64 give lineY
                // 64, and 63 < 64, so a top neighbour in the CTB row above counts as DC.
                if(y0-1 < lineY){
                    candIntraPredModeB=1; // Intra_DC
                }else{
                    final TransformTree block=cbAbove.findTransformNode(x0,y0-1);
                    candIntraPredModeB=block.modeIdx;
                }
            }
        }

        if(candIntraPredModeA == candIntraPredModeB){
            if(candIntraPredModeA>=2){
                candidates[0]=candIntraPredModeA;
                // Adjacent angular modes wrapped within 2..33; e.g. mode 10 gives 9 and 11, and
                // mode 2 gives 33 and 3.
                candidates[1]=2 + ( ( candIntraPredModeA - 2 - 1 + 32 ) % 32 );
                candidates[2]=2 + ( ( candIntraPredModeA - 2 + 1 ) % 32 );
            }else{
                // Both candidates are planar or DC, so a fixed list of planar, DC, 26 is used.
                candidates[0]=PLANAR_IDX;
                candidates[1]=DC_IDX;
                candidates[2]=26;
            }
        }else{
            candidates[0]=candIntraPredModeA;
            candidates[1]=candIntraPredModeB;
            
            // The third candidate is the first of planar, DC and 26 not already present; e.g. A 0,
            // B 1 gives 26, and A 10, B 26 gives 0.
            if ( candIntraPredModeA != PLANAR_IDX && candIntraPredModeB != PLANAR_IDX ){
                candidates[2]=0;
            }else if ( candIntraPredModeA != DC_IDX && candIntraPredModeB != DC_IDX ){
                candidates[2]=1;
            }else{
                candidates[2]=26;
            }
        }
    }

    /**
     * Fills block.predictors[comp] for one component. block.width and block.height are read as the
     * block's position, and block.channels as log2 of its luma size. The mode comes from modeIdx
     * for luma and from chromaMode otherwise.
     */
    final void predict(final PictureDecoder image, final SequenceParams sps, final TileInfo tile,
                       final TransformTree block, final CodingTreeGrid ctbInfo,
                       final int comp){

        int predModeIntra;
        if(comp==0){
            predModeIntra=block.modeIdx;
        }else{
            predModeIntra=block.chromaMode;
        }

        final int[] dst=block.predictors[comp].coefs;
        final int stride=block.predictors[comp].stride;
        final int dstOffset=block.predictors[comp].offset;

        // For example, channels 3 gives an 8-sample block.
        blockSize=1<<block.channels;
        originX=block.width;
        originY=block.height;

        // Non-4:4:4 chroma halves position and size; a 4x4 luma block (channels 2) instead takes
        // its parent's position and a 4-sample block, e.g. a parent at (16, 8) gives chroma (8,
        // 4).
        if(sps.chromaIdc != 3 && comp>0){
            originX>>=1;
            originY>>=1;
            blockSize>>=1;
            if(block.channels==2){
                originX=block.parent.width>>1;
                originY=block.parent.height>>1;
                blockSize=4;
            }
        }


        this.component=comp;
        this.originX=originX;
        this.originY=originY;

        leftAvailable=topAvailable=true;
        topRightAvailable=topLeftAvailable=true;

        // Factors that turn component positions back into luma coordinates for the picture-bound,
        // CTB, tile and min-TB lookups.
        this.scaleX=component==0 ? 1 : sps.subWidth;
        this.scaleY=component==0 ? 1 : sps.subHeight;

        final int x0=originX*scaleX;
        final int y0=originY*scaleY;

        final int log2CtbSize=sps.log2CtbSize;

        final int widthInCtbsY=sps.widthCtbs;

        if(x0==0){
            leftAvailable=topLeftAvailable=false;
        }
        if(y0==0){
            topAvailable=topLeftAvailable=topRightAvailable=false;
        }

        // Top-right is unavailable once the block reaches the right picture edge; e.g. x0 56, 8
        // samples, picWidth 64 gives 64 >= 64.
        if(x0+blockSize * scaleX >= sps.picWidth){
            topRightAvailable=false;
        }
        final int ctbX = x0>>log2CtbSize;
        final int ctbY = y0>>log2CtbSize;

        final int ctbXleft = (x0-1)>>log2CtbSize;
        final int ctbXright = (x0+blockSize * scaleX)>>log2CtbSize;
        final int ctbYtop = (y0-1)>>log2CtbSize;

        // A neighbour stays available only if its CTB has the same getUnitLevel value and the same
        // vertTileIdx entry as the current CTB.
        final int ptrMain=image.getUnitLevel(ctbX,ctbY);

        final int ptrLeft=leftAvailable ? image.getUnitLevel(ctbXleft,ctbY) : -1;
        final int ptrTop=topAvailable ? image.getUnitLevel(ctbX,ctbYtop) : -1;
        final int ptrTopRight=topRightAvailable ? image.getUnitLevel(ctbXright,ctbYtop) : -1;
        final int ptrTopLeft=topLeftAvailable ? image.getUnitLevel(ctbXleft,ctbYtop) : -1;

        final int tileIdx=tile.vertTileIdx[ctbX + ctbY * widthInCtbsY];
        final int leftTile=leftAvailable ? tile.vertTileIdx[ctbXleft + ctbY * widthInCtbsY] : -1;
        final int topTile=topAvailable ? tile.vertTileIdx[ctbX + ctbYtop * widthInCtbsY] : -1;
        final int topLeftTile=topLeftAvailable ? tile.vertTileIdx[ctbXleft + ctbYtop * widthInCtbsY] : -1;
        final int topRightTile=topRightAvailable ? tile.vertTileIdx[ctbXright + ctbYtop * widthInCtbsY] : -1;

        if(ptrLeft!=ptrMain || leftTile!=tileIdx){
            leftAvailable=false;
        }
        if(ptrTop!=ptrMain || topTile!=tileIdx){
            topAvailable=false;
        }
        if(ptrTopLeft!=ptrMain || topLeftTile!=tileIdx){
            topLeftAvailable=false;
        }
        if(ptrTopRight != ptrMain || topRightTile!=tileIdx){
            topRightAvailable=false;
        }

        //Limit the samples
        rowCount=image.height-originY*scaleY;
        // Rows from the origin to the picture bottom, converted to component rows rounding up and
        // capped at 2*blockSize; e.g. height 100, luma origin 96, scaleY 2 gives (4 + 1) / 2 = 2.
        rowCount=(rowCount+scaleY-1)/scaleY;
        if(rowCount>2*blockSize){
            rowCount=2*blockSize;
        }

        colCount=image.width-originX*scaleX;
        colCount=(colCount+scaleX-1)/scaleX;
        if(colCount>2*blockSize){
            colCount=2*blockSize;
        }

        // A count of 4*blockSize+1 means every reference position was filled, so no substitution
        // is needed.
        sampleCount = 0;

        // Clears only this block's reference span; entries outside it are not touched.
        Arrays.fill(available, START_POINT - 2 * blockSize, START_POINT + 2 * blockSize + 1, false);

        //Cache these
        final int xC = originX*scaleX;
        final int yC = originY*scaleY;
        // The current block's sampleTileOffsets value at min-TB resolution; a neighbour is used
        // only if its value is not greater.
        final int zScanA = tile.sampleTileOffsets[(xC >> sps.log2MinTb) + (yC >> sps.log2MinTb) * sps.puGridWidth];

        //Down left
        for (int y = rowCount - 1; y >=0; y -= 4) {

            // The left column is visited bottom-up in groups of rows y down to y-3, so the first
            // sample read is the lowest one found and seeds substitution.
            if (leftAvailable){

                //Get component to check it is in same slice segment
                final int z = tile.sampleTileOffsets[((originX - 1) * scaleX >> sps.log2MinTb) + ((originY + y) * scaleY >> sps.log2MinTb) * sps.puGridWidth];

                final boolean isInSameSlice = (z <= zScanA);
                final CodingUnit cbAbove = ctbInfo.leafAt((originX - 1) * scaleX, (y + originY) * scaleY);

                // A neighbour sample is used when it passes the order test and either cabacInit is
                // 0, no leaf is found there, or that leaf is intra.
                final boolean zScanOkay=isInSameSlice && (tile.cabacInit==0 || cbAbove == null || cbAbove.predMode==MODE_INTRA);

                if (zScanOkay) {
                    if (sampleCount == 0) {
                        firstSample = reconAt(image, y + originY, originX - 1);
                    }
                    for (int k = 0; k < 4; ++k) {
                        // START_POINT - y + k - 1 equals START_POINT - 1 - r for row r = y - k.
                        available[START_POINT - y + k - 1] = zScanOkay;
                        samples[START_POINT - y + k - 1] = reconAt(image, y + originY - k, originX - 1);
                    }
                    sampleCount += 4;
                }
            }
        }

        //Top left
        if (topLeftAvailable){
            // The corner sample goes to START_POINT itself and counts as one sample.
            final int z = tile.sampleTileOffsets[((originX-1) * scaleX >> sps.log2MinTb) + ((originY - 1) * scaleY >> sps.log2MinTb) * sps.puGridWidth];
            final boolean isInSameSlice=(z <= zScanA);
            final CodingUnit cbAbove= ctbInfo.leafAt((originX-1)*scaleX,(originY-1)*scaleY);

            final boolean zScanOkay=isInSameSlice && (tile.cabacInit==0 || cbAbove == null || cbAbove.predMode==MODE_INTRA);

            if(zScanOkay) {

                samples[START_POINT] = reconAt(image, originY - 1, originX - 1);
                available[START_POINT] = zScanOkay;

                if (sampleCount == 0) {
                    firstSample = samples[START_POINT];
                }
                ++sampleCount;
            }
        }

        //Top
        for (int x = 0; x < colCount; x += 4) {

            // Columns below blockSize come from the top neighbour, the rest from the top-right
            // one.
            final boolean isAvail = (x < blockSize ? topAvailable : topRightAvailable);
            if (isAvail) {

                final int z = tile.sampleTileOffsets[((x + originX) * scaleX >> sps.log2MinTb) + ((originY - 1) * scaleY >> sps.log2MinTb) * sps.puGridWidth];

                final boolean isInSameSlice = (z <= zScanA);
                final CodingUnit cbAbove=ctbInfo.leafAt((x+originX)*scaleX,(originY-1)*scaleY);

                final boolean zScanOkay=isInSameSlice && (tile.cabacInit==0 || cbAbove == null || cbAbove.predMode==MODE_INTRA);

                if (zScanOkay) {

                    if (sampleCount == 0) {
                        firstSample = reconAt(image, originY - 1, x + originX);
                    }

                    for (int k = 0; k < 4; ++k) {
                        // Column c of the row above goes to START_POINT + 1 + c.
                        samples[x + START_POINT + k + 1] = reconAt(image, originY - 1, x + originX + k);
                        available[x + START_POINT + k + 1] = zScanOkay;
                    }

                    sampleCount += 4;
                }
            }
        }

        //Substitute unavailable samples
        final int bitDepthY =image.getCtbSize(component);

        //Check if it needs substituting with first found
        if (sampleCount != 4 * blockSize + 1) {
            // With no neighbours, every entry becomes 1 << (n - 1), where n is getCtbSize for the
            // component; e.g. n 8 gives 128.
            if (sampleCount == 0) {
                Arrays.fill(samples, START_POINT - 2 * blockSize, START_POINT + 2 * blockSize + 1, 1 << (bitDepthY - 1));
            }
            else {

                // Otherwise the lowest left entry takes firstSample if missing. The scan then
                // moves up the left column, through the corner and along the top, and each missing
                // entry copies its predecessor.
                if (!available[-2 * blockSize + START_POINT]) {
                    samples[-2 * blockSize + START_POINT] = firstSample;
                }

                for (int y = -2 * blockSize + 1; y <= 2 * blockSize; ++y) {
                    if (!available[y + START_POINT]) {
                        samples[y + START_POINT] = samples[y + START_POINT - 1];
                    }
                }
            }
        }

        /*
          Filter here if mode and block size requires
        */
        int size=1<<block.channels;

        // Halved for 4:2:0 chroma above a 4x4 luma block; with channels 2 the chroma size stays 4,
        // matching blockSize.
        if(component>0 && block.channels > 2 && sps.chromaIdc==1) {
            size=size>>1;
        }
        
        // Smoothing applies only when intraSmoothingDisabled is 0.
        if(sps.intraSmoothingDisabled==0) {

            //luma, or chroma when the chroma format is 4:4:4
            if(component==0 || sps.chromaIdc == 3) {

                boolean filter = false;

                // The distance to the nearer of modes 26 and 10 must exceed 7, 1 or 0 for sizes 8,
                // 16 and 32. E.g. size 8 with mode 2 gives min(24, 8) = 8 and is filtered, while
                // mode 17 gives 7 and is not. Planar gives 10 and is filtered at all three sizes;
                // DC, size 4 and size 64 never are.
                if(predModeIntra!=DC_IDX && size !=4) {
                    final int minDistVerHor=Math.min(Math.abs(predModeIntra-26), Math.abs(predModeIntra-10));

                    switch(size){
                        case 8:
                            filter=minDistVerHor>7;
                            break;
                        case 16:
                            filter=minDistVerHor>1;
                            break;
                        case 32:
                            filter=minDistVerHor>0;
                            break;

                        case 64:
                            filter=false;
                            break;
                    }
                }


                if(filter) {

                    boolean bilinearAboveLeft = false;

                    //Strong intra smoothing 32x32 block size just luma
                    if(sps.strongIntraSmoothing!=0 && component==0 && size==32) {

                        // E.g. bitDepthLuma 8 gives a threshold of 8.
                        final int threshold=1<<(sps.bitDepthLuma-5);

                        // The top row and the left column must both be nearly linear: corner plus
                        // far end minus twice the middle sample stays below threshold on each
                        // side.
                        bilinearAboveLeft=(Math.abs(samples[START_POINT]+samples[START_POINT + 2*32]-2*samples[START_POINT + 32])<threshold) &&
                            (Math.abs(samples[START_POINT]+samples[START_POINT-2*32]-2*samples[START_POINT - 32])<threshold);
                    }

                    // A separate array keeps each [1 2 1] output reading unfiltered neighbours.
                    final int[] filtered=new int[429];

                    if(bilinearAboveLeft) {

                        filtered[-2*size+START_POINT]=samples[START_POINT-2*size];
                        filtered[2*size+START_POINT]=samples[START_POINT+2*size];
                        filtered[START_POINT]=samples[START_POINT];

                        // Linear ramp from the corner to the samples 64 away on each side; e.g. p0
                        // 100, p64 164, y 32 gives 100 + (2080 >> 6) = 132.
                        for (int y = 1; y <= 63; y++) {
                            //p_f[ -k ] = p[ 0 ] + ( ( k * ( p[ -64 ] - p[ 0 ] ) + 32 ) >> 6 )
                            filtered[START_POINT-y]=samples[START_POINT]+( ( y * ( samples[START_POINT - 64] - samples[START_POINT] ) + 32 ) >> 6 );
                            //p_f[ k ] = p[ 0 ] + ( ( k * ( p[ 64 ] - p[ 0 ] ) + 32 ) >> 6 )
                            filtered[y+START_POINT]=samples[START_POINT]+( ( y * ( samples[START_POINT + 64] - samples[START_POINT] ) + 32 ) >> 6 );
                        }
                    }else{
                        // [1 2 1] smoothing filter

                        filtered[-2*size+START_POINT] = samples[START_POINT-2*size];
                        filtered[2*size+START_POINT] = samples[START_POINT+2*size];

                        // The two end samples stay unchanged; e.g. neighbours 10, 20, 30 give (30
                        // + 40 + 10 + 2) >> 2 = 20.
                        for (int i = -(2*size-1); i <= 2*size-1; ++i) {
                            filtered[i + START_POINT] = (
                                    samples[i + START_POINT+1] + 2 * samples[i + START_POINT] +
                                        samples[i+START_POINT-1] + 2
                                    ) >> 2;
                        }
                    }

                    //Now copy over all filtered pixels
                    System.arraycopy(filtered,START_POINT-2*size,samples,START_POINT-2*size,4*size+1);
                }
            }
        }

        switch (predModeIntra) {
            case PLANAR_IDX: //Planar
            {

                // Holds log2Floor(size); shifting by it plus one divides by 2*size.
                final int log2SizePlus1 = BitReader.log2Floor(size);

                for (int y = 0; y < size; ++y) {

                    for (int x = 0; x < size; ++x) {
                        // Averages two blends. One runs horizontally from row y's left sample to
                        // the top-right sample samples[START_POINT+size+1]. The other runs
                        // vertically from column x's top sample to the bottom-left sample
                        // samples[START_POINT-1-size]. E.g. size 4 with all references 100 gives
                        // (300 + 100 + 300 + 100 + 4) >> 3 = 100.
                        dst[dstOffset + x + y * stride] = (
                                (size - 1 - x) * samples[START_POINT - 1 - y] + (x + 1) * samples[size + START_POINT + 1] +
                                    (size - 1 - y) * samples[START_POINT + 1 + x] + (y + 1) * samples[START_POINT - 1 - size] +
                                    size
                                ) >> (log2SizePlus1 + 1);
                    }
                }
                break;
            }
            case DC_IDX: //DC
            {

                final int log2SizePlus1 = BitReader.log2Floor(size);
                int sum = 0;

                for (int i = 0; i < size; ++i) {
                    sum += samples[START_POINT + i + 1];
                    sum += samples[START_POINT - i - 1];
                }
                // Rounded mean of size top and size left samples; e.g. size 8 with sum 1600 gives
                // (1600 + 8) >> 4 = 100.
                final int value = (sum + size) >> (log2SizePlus1 + 1);

                //just luma and less than 32
                if (component == 0 && size < 32) {

                    // The corner blends both neighbours with twice the DC value. The loop over y
                    // fills row 0 from top samples, and the loop over x fills column 0 from left
                    // samples, each weighting DC by 3.
                    dst[dstOffset] = (samples[START_POINT - 1] + value * 2 + samples[START_POINT + 1] + 2) >> 2;

                    for (int y = 1; y < size; ++y) {
                        //pF[ x 0 ] = ( p[ x ][ -1 ] + 3 * predSamples [ x, 0 ] + 2 ) >> 2
                        dst[dstOffset + y] = (samples[START_POINT + y + 1] + 3 * value + 2) >> 2;
                    }
                    for (int x = 1; x < size; ++x) {
                        //pf[ 0 y ] = ( p[ -1 ][ y ] + 3 * predSamples [ 0, y ] + 2 ) >> 2
                        dst[dstOffset + x * stride] = (samples[START_POINT - x - 1] + 3 * value + 2) >> 2;
                    }

                    for (int y = 1; y < size; ++y) {
                        for (int x = 1; x < size; ++x) {
                            dst[dstOffset + x + y * stride] = value;
                        }
                    }

                }else{

                    for (int y = 0; y < size; ++y) {
                        for (int x = 0; x < size; ++x) {
                            dst[dstOffset + x + y * stride] = value;
                        }
                    }
                }
                break;
            }
            default: //Angular
            {
                final int bitDepth=image.getCtbSize(comp);

                // When implicitRdpcm is set and the coding unit's skip flag is set, the edge
                // adjustment after pure vertical or horizontal prediction is left out.
                final boolean isRdpcmEnabled=(sps.implicitRdpcm!=0 && block.codingUnit.skip);

                // Clears leftovers from earlier calls, since only part of refSamples is written
                // below.
                Arrays.fill(refSamples,0);

                final int intraPredAngle=AngleTable.intraPredAngle[predModeIntra];

                // Modes 18 and up predict from the top row: refSamples[START_POINT+i] starts as
                // the top sample at index i, with the corner at 0.
                if (predModeIntra >= 18){

                    for(int x=0;x<=size;x++) {
                        refSamples[x+START_POINT]=samples[x+START_POINT];
                    }

                    //Project samples with the inverse angle
                    if(intraPredAngle<0) {
                        final int invAngle=AngleTable.invAngle[predModeIntra-11];

                        // When the projection reaches past -1, left-column samples are mapped onto
                        // negative ref indices using invAngle with rounding (+128, >> 8).
                        if ( ( size * intraPredAngle ) >> 5 < -1 ){
                            for(int i=((size * intraPredAngle )>>5); i<0; ++i){
                                refSamples[i+START_POINT]=samples[START_POINT-((i*invAngle +128)>>8)];
                            }
                        }
                    }else{ //Positive values

                        // For positive angles the top-right samples extend the reference to
                        // 2*size.
                        for(int i=size+1;i<=2*size;i++) {
                            refSamples[i+START_POINT]=samples[i+START_POINT];
                        }
                    }

                    for(int y=0;y<size;++y) {
                        for(int x=0;x<size;++x) {

                            // iIdx is the whole-sample offset and iFact the 1/32 fraction. E.g.
                            // (y+1)*angle = -13 gives iIdx -1 (the shift floors) and iFact 19, so
                            // the output is (13*ref[x] + 19*ref[x+1] + 16) >> 5.
                            final int iIdx = ( ( y + 1 ) * intraPredAngle ) >> 5;
                            final int iFact = ( ( y + 1 ) * intraPredAngle ) & 31;
                            if (iFact != 0){
                                dst[dstOffset + x + y * stride] = ( ( 32 - iFact ) * refSamples[START_POINT+x + iIdx + 1] + iFact *
                                    refSamples[START_POINT+x + iIdx + 2] + 16 ) >> 5;
                            }else{
                                dst[dstOffset + x + y * stride] = refSamples[START_POINT+x + iIdx + 1];
                            }
                        }
                    }

                    // For pure vertical luma under 32, column 0 adds half the left-column change
                    // from the corner to the first top sample, clamped by clampToBits.
                    if(predModeIntra==26 && component==0 && size<32 && !isRdpcmEnabled) {
                        for(int y=0;y<size;++y) {
                            dst[dstOffset+y*stride]=BitReader.clampToBits(samples[START_POINT+1]+( (samples[START_POINT+ (-1-y)]-samples[START_POINT]) >> 1),bitDepth);
                        }
                    }

                }else{

                    // Mirror of the vertical case: the left column becomes the reference, with
                    // START_POINT - i read as ref index i.
                    for(int i=0;i<=size;i++) {
                        refSamples[i+START_POINT]=samples[START_POINT- i];
                    }

                    //Project samples with the inverse angle
                    if(intraPredAngle<0) {
                        final int invAngle=AngleTable.invAngle[predModeIntra-11];

                        // Negative angles here project top-row samples onto negative ref indices.
                        if ( ( size * intraPredAngle ) >> 5 < -1 ){
                            for(int i=((size * intraPredAngle )>>5); i<0; ++i){
                                refSamples[i+START_POINT]=samples[START_POINT+((i*invAngle +128)>>8)];
                            }
                        }
                    }else{ //Positive values

                        for(int i=size+1;i<=2*size;i++) {
                            refSamples[i+START_POINT]=samples[START_POINT - i];
                        }
                    }
                    
                    for(int y=0;y<size;++y) {
                        for(int x=0;x<size;++x) {

                            // Same projection, now along columns: the offset depends on x and the
                            // reference position on y.
                            final int iIdx = ( ( x + 1 ) * intraPredAngle ) >> 5;
                            final int iFact = ( ( x + 1 ) * intraPredAngle ) & 31;

                            if (iFact != 0){
                                dst[dstOffset + x + y * stride] = ( ( 32 - iFact ) * refSamples[START_POINT+y + iIdx + 1] + iFact *
                                    refSamples[START_POINT+y + iIdx + 2] + 16 ) >> 5;
                            }else{
                                dst[dstOffset + x + y * stride] = refSamples[START_POINT+y + iIdx + 1];
                            }
                        }
                    }

                    // For pure horizontal luma under 32, row 0 adds half the top-row change from
                    // the corner to the first left sample, clamped.
                    if(predModeIntra==10 && component==0 && size<32 && !isRdpcmEnabled) {
                        for(int x=0;x<size;++x) {
                            dst[dstOffset+x]= BitReader.clampToBits(samples[START_POINT-1]+( (samples[START_POINT+1+x]-samples[START_POINT]) >> 1),bitDepth);
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * A reconstructed sample of the current component (the picture holds what is coded so far)
     */
    private int reconAt(final PictureDecoder image, final int row, final int col) {
        // Row and column are in component samples; the plane stride is the component's output
        // width.
        return image.getPlane(component)[row * image.getOutWidth(component) + col];
    }

    /**
     * @param value to find
     * @param arr three values to search, sorted in place if value is not found
     * @return index in array, or a negative value encoding the adjusted value if not found
     */
    static int findIndex(final int value,final int[] arr){

        // Returns 0, 1 or 2 when value is one of the candidates.
        for(int flag=0;flag<3;flag++) {
            if(arr[flag]==value){
                return flag;
            }
        }

        //Sort
        if(arr[0] > arr[1]) {

            // Three compare-swaps sort arr ascending, and the caller's array keeps that order.
            final int tmp=arr[0];
            arr[0]=arr[1];
            arr[1]=tmp;
        }

        if(arr[0] > arr[2]) {

            final int tmp=arr[0];
            arr[0]=arr[2];
            arr[2]=tmp;
        }

        if(arr[1] > arr[2]) {

            final int tmp=arr[1];
            arr[1]=arr[2];
            arr[2]=tmp;
        }

        //Step the value down past each candidate it is not below, largest first
        int flag=3;
        // E.g. value 20 with sorted {0, 10, 26}: 26 is skipped, then 10 gives 19 and 0 gives 18,
        // so the method returns -19.
        int idc=value;
        while(--flag >= 0) {
            if(idc >= arr[flag]){
                --idc;
            }
        }

        // Never negative-free: a not-found result is at most -1, so it cannot be mistaken for an
        // index, and the caller recovers the remaining mode as -r-1.
        return -idc-1;
    }
}
