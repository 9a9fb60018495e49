/*
 * Per-CTB slice position, SAO parameters and PCM/bypass flag holder.
 */
package com.fenrevia.image.heic.common;

class InfoCTB {
    int sliceAddrRs;
    int sliceHeaderIndex;
    InfoSAO infoSAO;
    boolean has_pcm_or_cu_transquant_bypass;
}
