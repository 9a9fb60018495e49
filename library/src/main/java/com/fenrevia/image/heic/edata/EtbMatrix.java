/*
 * Keeps a raster grid of coding-tree roots covering a picture and finds the leaf coding block or
 * transform block that holds any pixel. It also writes every block's reconstruction into an image.
 * alloc must run first, because it sets the grid size and the shift that the lookups depend on.
 */
package com.fenrevia.image.heic.edata;

import com.fenrevia.image.heic.common.HImg;
import com.fenrevia.image.heic.common.Sps;

class EtbMatrix {
    Ecb[] mCTBs;
    int mWidthCtbs;
    int mHeightCtbs;
    int mLog2CtbSize;

    void alloc(int w, int h, int log2CtbSize) {
        int ctbSize = (1 << log2CtbSize);

        // Rounds up so partial edge blocks get a slot: width 100 with log2CtbSize 4 gives
        // (100+15)>>4 = 7 columns.
        mWidthCtbs = ((w + ctbSize - 1) >> log2CtbSize);
        mHeightCtbs = ((h + ctbSize - 1) >> log2CtbSize);
        mLog2CtbSize = log2CtbSize;

        mCTBs = new Ecb[mWidthCtbs * mHeightCtbs];
        for (int i = 0; i < mCTBs.length; i++) {
            mCTBs[i] = new Ecb();
        }
    }

    Ecb getCB(int px, int py) {
        int xCTB = px >> mLog2CtbSize;
        int yCTB = py >> mLog2CtbSize;
        int idx = xCTB + yCTB * mWidthCtbs;


        Ecb cb = mCTBs[idx];
        if (cb == null) return null;

        // Descends the quadtree while a block is split, choosing the child by comparing the pixel
        // with the block's midpoint: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right. Any
        // missing node yields null.
        while (cb.split_cu_flag) {
            int xHalf = cb.x + (1 << (cb.log2Size - 1));
            int yHalf = cb.y + (1 << (cb.log2Size - 1));

            if (px < xHalf) {
                if (py < yHalf) cb = cb.children[0];
                else cb = cb.children[2];
            } else {
                if (py < yHalf) cb = cb.children[1];
                else cb = cb.children[3];
            }

            if (cb == null) {
                return null;
            }
        }

        return cb;
    }

    Etb getTB(int x, int y) {
        Ecb cb = getCB(x, y);
        if (cb == null) {
            return null;
        }

        Etb tb = cb.transform_tree;
        if (tb == null) {
            return null;
        }

        return tb.getTB(x, y);
    }

    void setCTB(int xCTB, int yCTB, Ecb ctb) {
        int idx = xCTB + yCTB * mWidthCtbs;
        mCTBs[idx] = ctb;
    }

    Ecb getCTB(int xCTB, int yCTB) {
        int idx = xCTB + yCTB * mWidthCtbs;
        return mCTBs[idx];
    }

    Ecb getCTBRootPointer(int x, int y) {
        x >>= mLog2CtbSize;
        y >>= mLog2CtbSize;
        int idx = x + y * mWidthCtbs;
        return mCTBs[idx];
    }

    /**
     * Unlike setCTB, this takes pixel coordinates and shifts them down to grid indices.
     */
    void setCTBRootPointer(int x, int y, Ecb ecb) {
        x >>= mLog2CtbSize;
        y >>= mLog2CtbSize;
        int idx = x + y * mWidthCtbs;
        mCTBs[idx] = ecb;
    }

    void writeReconstructionToImage(HImg img, Sps sps) {
        for (Ecb cb : mCTBs) {
            cb.writeReconstructionToImage(img, sps);
        }
    }


}
