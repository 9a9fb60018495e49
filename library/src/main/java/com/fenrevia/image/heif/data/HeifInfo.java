/*
 * Collects what BoxReader parses from a HEIF file (file type, meta tree and mdat location) plus
 * the image size HeifDecoder copies in after validation. It also carries constant lookup tables
 * and a getVerFilterCoeff that returns null for every input.
 */
package com.fenrevia.image.heif.data;

import java.util.ArrayList;
import java.util.List;

public class HeifInfo {

    public int imageWidth;
    public int imageHeight;
    public int nComp;
    public int[] bpc; //length nComp
    public FTYP ftyp;
    public MDAT mdat;
    public META meta;
    public List<Nal> nals = new ArrayList<>();

    public static int[][] getVerFilterCoeff(int ver_filtering_field_processing_flag, int upsamplingFlag) {
        return null;
    }

    public static final int[] CTXIDXMAP = {
        0, 1, 4, 5, 2, 3, 4, 5, 6, 6, 8, 8, 7, 7, 8
    };

    public static final int[][] SAO_HOR = {{-1, 0, -1, 1}, {1, 0, 1, -1}};
    public static final int[][] SAO_VER = {{0, -1, -1, -1}, {0, 1, 1, 1}};

    public static final int[] L0CANDIDX = {0, 1, 0, 2, 1, 2, 0, 3, 1, 3, 2, 3};
    public static final int[] LS1CANDIDX = {1, 0, 2, 0, 2, 1, 3, 0, 3, 1, 3, 2};

}
