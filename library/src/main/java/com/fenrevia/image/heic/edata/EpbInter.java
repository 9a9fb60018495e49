/*
 * Node with four child slots and an rqt_root_cbf flag set to 1.
 */
package com.fenrevia.image.heic.edata;

class EpbInter {
    EpbInter[] pb = new EpbInter[4];
    int rqt_root_cbf = 1;
}
