package com.fenrevia.image.heif.data;

class Type {

    public static final int AUXC = 0x61757843;
    public static final int AUXI = 0x61757869;
    public static final int CLAP = 0x636C6170;
    public static final int COLR = 0x636F6C72;
    public static final int EDLS = 0x65646C73;
    public static final int ELST = 0x656C7374;
    public static final int FRMA = 0x66726D61;
    public static final int FTYP = 0x66747970;
    public static final int HEVC = 0x68657663;
    public static final int HEIC = 0x68656963;
    public static final int HVCC = 0x68766343;
    public static final int ILOC = 0x696C6F63;
    public static final int IINF = 0x69696E66;
    public static final int INFE = 0x696E6665;
    public static final int IPCO = 0x6970636f;
    public static final int IPMA = 0x69706D61;
    public static final int IROT = 0x69726F74;
    public static final int ISPE = 0x69737065;
    public static final int ISO8 = 0x69736f38;
    public static final int IREF = 0x69726566;
    public static final int MDAT = 0x6D646174;
    public static final int MDHD = 0x6D646864;
    public static final int MDIA = 0x6D646961;
    public static final int META = 0x6D657461;
    public static final int MIF1 = 0x6D696631;
    public static final int MINF = 0x6D696E66;
    public static final int MOOV = 0x6D6F6F76;
    public static final int MSF1 = 0x6d736631;
    public static final int MVHD = 0x6D766864;
    public static final int PASP = 0x70617370;
    public static final int PIXI = 0x70697869;
    public static final int RLOC = 0x726c6f63;
    public static final int LSEL = 0x6c73656c;
    public static final int IMIR = 0x696d6972;
    public static final int IDEN = 0x6964656e;
    public static final int IOVL = 0x696f766c;
    public static final int GRID = 0x67726964;
    public static final int DIMG = 0x64696d67;
    public static final int CDSC = 0x63647363;
    public static final int EQIV = 0x65716976;
    public static final int PICT = 0x70696374;
    public static final int CCST = 0x63637374;
    public static final int MINT = 0x6D696E74;
    public static final int IPRP = 0x69707270;
    public static final int GRPL = 0x6772706c;

    public static final int FREE = 0x66726565;
    public static final int SKIP = 0x736B6970;
    public static final int HDLR = 0x68646C72;
    public static final int DINF = 0x64696e66;
    public static final int DREF = 0x64726566;
    public static final int PITM = 0x7069746D;
    public static final int IDAT = 0x69646174;
    public static final int SINF = 0x73696e66;
    public static final int SCHM = 0x7363686D;
    public static final int SCHI = 0x73636869;
    public static final int PDIN = 0x7064696e;
    public static final int TKHD = 0x746B6864;
    public static final int TRAK = 0x7472616B;
    public static final int TREF = 0x74726566;
    public static final int TRGR = 0x74726772;
    public static final int VMHD = 0x766D6864;
    public static final int SMHD = 0x736D6864;
    public static final int HMHD = 0x686D6864;
    public static final int STHD = 0x73746864;
    public static final int NMHD = 0x6E6D6864;

    public static final int TRAIL_N = 0;      //trailing (non-ref)
    public static final int TRAIL_R = 1;      //trailing (ref)
    public static final int TSA_N = 2;        //temporal sub-layer access (non-ref)
    public static final int TSA_R = 3;        //temporal sub-layer access (ref)
    public static final int STSA_N = 4;       //step-wise temporal sub-layer access (non-ref)
    public static final int STSA_R = 5;       //step-wise temporal sub-layer access (ref)
    public static final int RADL_N = 6;       //random access decodable leading (non-ref)
    public static final int RADL_R = 7;       //random access decodable leading (ref)
    public static final int RASL_N = 8;       //random access skip leading (non-ref)
    public static final int RASL_R = 9;       //random access skip leading (ref)
    public static final int BLA_W_LP = 16;    //broken link access with leading picture
    public static final int BLA_W_RADL = 17;  //broken link access with RADL
    public static final int BLA_N_LP = 18;    //broken link access without leading picture
    public static final int IDR_W_RADL = 19;  //instantaneous decode refresh with RADL
    public static final int IDR_N_LP = 20;    //instantaneous decode refresh without leading picture
    public static final int CRA_NUT = 21;     //clean random access
    public static final int RSV_IRAP_VCL22 = 22; //reserved
    public static final int RSV_IRAP_VCL23 = 23; //reserved

    public static final int VPS_NUT = 32;
    public static final int SPS_NUT = 33;
    public static final int PPS_NUT = 34;
    public static final int AUD_NUT = 35;
    public static final int EOS_NUT = 36;
    public static final int EOB_NUT = 37;
    public static final int FD_NUT = 38;
    public static final int PREFIX_SEI_NUT = 39;
    public static final int SUFFIX_SEI_NUT = 40;

    // slice.slice_type
    public static final int B = 0;
    public static final int P = 1;
    public static final int I = 2;

    //filter 
    public static final int NOTRANSITION = 0;
    public static final int FADETOBLACK = 1;
    public static final int FADEFROMBLACK = 2;
    public static final int CONSTANTCOLOR = 3;
    public static final int DISSOLVE = 4;
    public static final int WIPE = 5;
    public static final int UNSPECIFIED = 6;

    public static final int INTRA_PART_2Nx2N = 0;
    public static final int INTRA_PART_NxN = 1;

    public static final int INTER_PART_2Nx2N = 0;
    public static final int INTER_PART_2NxN = 1;
    public static final int INTER_PART_Nx2N = 2;
    public static final int INTER_PART_NxN = 3;
    public static final int INTER_PART_2NxnU = 4;
    public static final int INTER_PART_2NxnD = 5;
    public static final int INTER_PART_nLx2N = 6;
    public static final int INTER_PART_nRx2N = 7;

    // pred mode
    public static final int INTRA_PLANAR = 0;
    public static final int INTRA_DC = 1;
    public static final int INTRA_ANGULAR = 2;

    public static final int INTRA_CHROMA_PLANAR_OR_34 = 0;
    public static final int INTRA_CHROMA_ANGULAR_26_OR_34 = 1;
    public static final int INTRA_CHROMA_ANGULAR_10_OR_34 = 2;
    public static final int INTRA_CHROMA_DC_OR_34 = 3;
    public static final int INTRA_CHROMA_LIKE_LUMA = 4;

    // prediction mode
    public static final int PRED_L0 = 1;
    public static final int PRED_L1 = 2;
    public static final int PRED_BI = 3;

    //Color Space Conversion
    public static final int BLENDADDITIVE = 0;
    public static final int BLENDMULTIPLICATIVE = 1;

    // Loop Filter
    public static final int EDGE_VER = 0;
    public static final int EDGE_HOR = 1;

    // chroma format
    public static final int CHROMASAMPLING420 = 0;
    public static final int CHROMASAMPLING422 = 1;
    public static final int CHROMASAMPLING444 = 2;

    // transform/quantization
    public static final int SIZE4X4 = 0;
    public static final int SIZE8X8 = 1;
    public static final int SIZE16X16 = 2;
    public static final int SIZE32X32 = 3;

    // NAL Units
    public static final int NUT_TRAIL_N = 0;      //trailing (non-ref)
    public static final int NUT_TRAIL_R = 1;      //trailing (ref)
    public static final int NUT_TSA_N = 2;        //temporal sub-layer access (non-ref)
    public static final int NUT_TSA_R = 3;        //temporal sub-layer access (ref)
    public static final int NUT_STSA_N = 4;       //step-wise temporal sub-layer access (non-ref)
    public static final int NUT_STSA_R = 5;       //step-wise temporal sub-layer access (ref)
    public static final int NUT_RADL_N = 6;       //random access decodable leading (non-ref)
    public static final int NUT_RADL_R = 7;       //random access decodable leading (ref)
    public static final int NUT_RASL_N = 8;       //random access skip leading (non-ref)
    public static final int NUT_RASL_R = 9;       //random access skip leading (ref)
    public static final int NUT_BLA_W_LP = 16;    //broken link access with leading picture
    public static final int NUT_BLA_W_RADL = 17;  //broken link access with RADL
    public static final int NUT_BLA_N_LP = 18;    //broken link access without leading picture
    public static final int NUT_IDR_W_RADL = 19;  //instantaneous decode refresh with RADL
    public static final int NUT_IDR_N_LP = 20;    //instantaneous decode refresh without leading picture
    public static final int NUT_CRA = 21;     //clean random access

    public static final int NUT_VPS = 32;
    public static final int NUT_SPS = 33;
    public static final int NUT_PPS = 34;
    public static final int NUT_AUD = 35;
    public static final int NUT_EOS = 36;
    public static final int NUT_EOB = 37;
    public static final int NUT_FD = 38;
    public static final int NUT_PREFIX_SEI = 39;
    public static final int NUT_SUFFIX_SEI = 40;
}
