/*
 * Wraps an EBuf as a window whose origin is (x, y), so callers read samples using absolute picture
 * coordinates. It also copies that window row by row to or from one plane of an HImg, at the same
 * position.
 */
package com.fenrevia.image.heic.edata;

import com.fenrevia.image.heic.common.HImg;

class EPixel {
    EBuf mBase;
    int mStride;
    int mXMin;
    int mYMin;
    int mWidth;
    int mHeight;

    EPixel(EBuf buf, int x, int y)
    {
        /* Shift the base offset back by the origin so that absolute
           coordinates can be added to it directly.
        */
        mBase = buf;
        mStride = buf.getStride();
        mXMin = x; mYMin=y;
        mWidth = buf.getWidth();
        mHeight = buf.getHeight();

        // The shift is applied to the EBuf itself, so every other holder of that buffer sees the
        // changed mp; with x=8, y=2 and stride 32, mp drops by 72.
        mBase.mp -= x+y*mStride;
    }

    private EPixel()
    {
    mBase = null;

            mHeight =0;
            mWidth=0;
        mYMin = 0;
        mXMin = 0;
        mStride = 0;
    }

    int getPix(int x,int y)
    {
        return mBase.mBuf[mBase.mp+x+(y)*mStride];
    }

    int getY(int y)
    {
        return mBase.mBuf[mBase.mp+(y)*mStride];
    }
     int getLeft(){ return mXMin; };
     int getWidth(){ return mWidth; }
     int getTop(){ return mYMin; }
     int getHeight(){ return mHeight; }

    void copyToImage(HImg img,int cIdx)
    {
        int[] p = img.getImagePlane(cIdx);

        int stride = img.getImageStride(cIdx);
        int iOff = mXMin+mYMin*stride;

        for (int y=0;y<mHeight;y++)
        {
            // Adding mXMin and mYMin cancels the constructor's shift, so row y starts at the
            // buffer's own first sample of row y.
            System.arraycopy(mBase.mBuf,mBase.mp+mXMin+(y+mYMin)*mStride,p,iOff,mWidth);
            iOff += stride;
        }
    }

    void copyFromImage(HImg img,int cIdx)
    {
        int[] p = img.getImagePlane(cIdx);

        int stride = img.getImageStride(cIdx);
        int iOff = mXMin+mYMin*stride;

        for (int y=0;y<mHeight;y++)
        {
            System.arraycopy(p, iOff, mBase.mBuf, mBase.mp + mXMin + (y + mYMin) * mStride, mWidth);
            iOff += stride;
        }
    }

    EPixel invalid()
    {
        return new EPixel();
    }
}
