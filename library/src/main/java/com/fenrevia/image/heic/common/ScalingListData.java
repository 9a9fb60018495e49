/*
 * Parses an HEVC scaling_list_data structure from the bitstream and writes the resulting per-size,
 * per-matrix scaling factors into the image's tables. Lists are built in order of size and then
 * matrix, because a predicted list copies an earlier list of the same size from the local lists
 * array. Each finished list is handed to the image's scan helper for expansion, and for the two
 * larger sizes the DC value is patched in afterwards.
 */
package com.fenrevia.image.heic.common;

class ScalingListData {
    private  byte scaling_list_pred_mode_flag;
    private final int[][/*6*/] scaling_list_pred_matrix_id_delta = new int[4][6];
    private final int[][/*6*/] scaling_list_dc_coef_minus8 = new int[4][6];

    private int nextCoef;
    private int coefNum;
    private int scaling_list_delta_coef;

    public ScalingListData(final Bitstream reader, final  HImg img) {
        final int[][][] lists = new int[4][6][];
        for (int sizeId = 0; sizeId < 4; sizeId++) {
            // For the 32x32 size only matrix ids 0 and 3 are visited, because the step is 3 there.
            for (int matrixId = 0; matrixId < 6; matrixId += (sizeId == 3 ? 3 : 1)) {
                int canonicalId = matrixId;
                if (sizeId == 3 && matrixId == 1) {
                    canonicalId = 3;
                }

                final int len = (sizeId == 0) ? 16 : 64;
                // The 4x4 size uses one default table for every matrix; larger sizes use the intra
                // default for ids 0 to 2 and the inter default for ids 3 and up.
                final int[] factor = (sizeId == 0) ? Scan.QP_4_YCBCR_INTRA_INTER : (canonicalId < 3) ? Scan.QP_8_YCBCR_INTRA : Scan.QP_8_YCBCR_INTER;
                final int[] curList = new int[len];

                scaling_list_pred_mode_flag = reader.readBit();
                if (scaling_list_pred_mode_flag == 0) {
                    scaling_list_pred_matrix_id_delta[sizeId][matrixId] = reader.ue();
                    if (scaling_list_pred_matrix_id_delta[sizeId][matrixId] == 0) {
                        System.arraycopy(factor, 0, curList, 0, len);
                        if (sizeId > 1) {
                            // Storing 8 here makes the DC entry 16 once 8 is added back when the
                            // factors are filled.
                            scaling_list_dc_coef_minus8[sizeId - 2][matrixId] = 8;
                        }
                    } else {
                        // The delta counts matrix slots, so for the 32x32 size it is scaled by 3:
                        // matrix 3 with delta 1 refers to matrix 0, which was already built.
                        final int refMatrixId = matrixId - scaling_list_pred_matrix_id_delta[sizeId][matrixId] * (sizeId == 3 ? 3 : 1);
                        System.arraycopy(lists[sizeId][refMatrixId], 0, curList, 0, len);
                        if (sizeId > 1) {
                            scaling_list_dc_coef_minus8[sizeId - 2][matrixId] = scaling_list_dc_coef_minus8[sizeId - 2][refMatrixId];
                        }
                    }
                } else {
                    System.arraycopy(factor, 0, curList, 0, len);
                    nextCoef = 8;

                    // The number of coded coefficients is 16 for sizeId 0, 64 for sizeId 1 and
                    // capped at 64 for the larger sizes.
                    coefNum = Math.min(64, 1 << (4 + (sizeId << 1)));
                    if (sizeId > 1) {
                        scaling_list_dc_coef_minus8[sizeId - 2][matrixId] = reader.se();
                        nextCoef = scaling_list_dc_coef_minus8[sizeId - 2][matrixId] + 8;
                    }
                    for (int i = 0; i < coefNum; i++) {
                        scaling_list_delta_coef = reader.se();
                        // Adding 256 before the modulo keeps the result in 0..255 for deltas down
                        // to -256, for example 8 + (-10) + 256 = 254, and 254 % 256 = 254.
                        nextCoef = (nextCoef + scaling_list_delta_coef + 256) % 256;
                        curList[i] = nextCoef;
                    }
                }

                lists[sizeId][matrixId] = curList;
                switch (sizeId) {
                    case 0:
                        img.scan.fillScalingFactor(img.scalingFactor0[matrixId], curList, 0);
                        break;
                    case 1:
                        img.scan.fillScalingFactor(img.scalingFactor1[matrixId], curList, 1);
                        break;
                    case 2:
                        img.scan.fillScalingFactor(img.scalingFactor2[matrixId], curList, 2);
                        // This is assigned after the fill, so the explicit DC value is what stays
                        // in entry 0.
                        img.scalingFactor2[matrixId][0] = scaling_list_dc_coef_minus8[0][matrixId] + 8;
                        break;
                    case 3:
                        img.scan.fillScalingFactor(img.scalingFactor3[matrixId], curList, 3);
                        img.scalingFactor3[matrixId][0] = scaling_list_dc_coef_minus8[1][matrixId] + 8;
                        break;
                }
            }
        }
    }
}
