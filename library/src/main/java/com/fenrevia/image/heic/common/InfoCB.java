package com.fenrevia.image.heic.common;

class InfoCB {
    int width;
    int log2 = 3; // log2 of the CB size
    int ctDepth = 2; // depth of cu in quadtree.
    int predMode = 2; // prediction mode
    int partMode = 3;// partition mode of the coding unit
    boolean pcmFlag = true;
    boolean cuTransquantBypass = true;
    int qpY;
}
