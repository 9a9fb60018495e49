/*
 * Keeps coding tree blocks in a flat row-major array indexed by x + y * mWidthCtbs. It grows the
 * array when setCTB stores past the end, and looks blocks up either by CTB coordinates or by luma
 * sample position. It then asks each stored block to write its reconstruction into an image.
 * mWidthCtbs, mHeightCtbs and mLog2CtbSize must be set before any set or get for the indices to be
 * correct.
 */
package com.fenrevia.image.heic.edata;

import com.fenrevia.image.heic.common.HImg;
import com.fenrevia.image.heic.common.Sps;

import java.util.Arrays;

class EtbMatrix {

    /**
     * Starts with room for 64 blocks; setCTB enlarges it on demand.
     */
    Ecb[] mCTBs = new Ecb[64];
    int mWidthCtbs;             // width in CTBs (LCUs)
    int mHeightCtbs;            // height in CTBs (LCUs)
    int mLog2CtbSize;

    EtbMatrix() {
    }

    void setCTB(int xCTB, int yCTB, Ecb ctb) {
        int index = xCTB + yCTB * mWidthCtbs;
        if (index >= mCTBs.length) {
            // Grows to at least index + 1 and at least the full grid. With a 10x10 grid and index
            // 64, the new length is 100.
            mCTBs = Arrays.copyOf(mCTBs, Math.max(index + 1, mWidthCtbs * mHeightCtbs));
        }
        mCTBs[index] = ctb;
    }

    Ecb getCTB(int xCTB, int yCTB) {
        return mCTBs[xCTB + yCTB * mWidthCtbs];
    }

    // Returns the CTB containing the given luma sample position
    Ecb getCTBRootPointer(int x, int y) {
        // Shifting by the log2 block size turns samples into CTB units; with size 64 (log2 6), x =
        // 130 maps to column 2.
        x = x >> mLog2CtbSize;
        y = y >> mLog2CtbSize;
        return mCTBs[x + y * mWidthCtbs];
    }

    Ecb getCB(int x, int y) {
        return null;
    }

    Etb getTB(int x, int y) {
        return null;
    }

    void writeReconstructionToImage(HImg img, Sps sps) {
        // Slots never set remain null and are skipped.
        for (Ecb cb : mCTBs) {
            if (cb != null) {
                cb.writeReconstructionToImage(img, sps);
            }
        }
    }

}
