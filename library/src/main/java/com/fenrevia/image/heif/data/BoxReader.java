/*
 * Parses ISO base media boxes from a DataReader into a HeifInfo. readBoxes walks the top-level
 * boxes and hands ftyp, meta and mdat to their readers. meta, iprp and ipco repeat the same loop,
 * each limited to an end position derived from its parent's size. Every loop reads a header with
 * readBox and, after dispatch, moves to the box start plus its size, so unknown boxes and unread
 * tails are skipped without losing alignment. checkCount limits entry counts by the bytes left
 * before any array of that size is allocated.
 */
package com.fenrevia.image.heif.data;

import com.fenrevia.image.utility.DataReader;

import java.io.IOException;

public class BoxReader {

    public static void readBoxes(final DataReader reader, final HeifInfo info) throws IOException {
        while (reader.getPosition() < reader.getLength()) {
            int pos = reader.getPosition();
            Box box = readBox(reader);
            // A size of 0 means the box runs to the end of the data. For example, a box at 900 in
            // a 1000-byte source gets size 100.
            if (box.size == 0) {
                box.size = reader.getLength() - pos;
            }
            System.out.println(box + " at position: " + pos);
            switch (box.type) {
                case Type.FTYP:
                    info.ftyp = readFTYP(reader, box.size);
                    break;
                case Type.META:
                    info.meta = readMETA(reader, box.size);
                    break;
                case Type.MDAT:
                    // The argument works out to the box size whatever the header length. With an
                    // 8-byte header at pos 100 and size 1000, the position is 108 and 100 + 1000 -
                    // 108 + 8 = 1000, so readMDAT gives a length of 992 at offset 108.
                    info.mdat = readMDAT(reader, pos + box.size - reader.getPosition() + 8);
                    break;
            }
            // Seeking from the recorded start, not the current position, makes this work whether a
            // handler read all, part or none of the box.
            reader.moveTo(pos + box.size);
        }
    }

    /**
     * The size includes the header. A size of 1 means a 64-bit size follows the type, and the cast
     * to int keeps only its low 32 bits.
     */
    private static Box readBox(final DataReader reader) throws IOException {
        Box box = new Box();
        box.size = reader.getU32();
        box.type = reader.getU32();
        if (box.size == 1) {
            box.size = (int) (((long) reader.getU32()) << 32L | reader.getU32());
        }
        return box;
    }

    /**
     * Rejects negative counts and counts whose minimum total bytes exceed what remains, using long
     * arithmetic. For example, 1000 entries of 4 bytes with 100 bytes left fails because 4000 >
     * 100.
     */
    private static void checkCount(final DataReader reader, final int count, final int minEntrySize) throws IOException {
        if (count < 0 || (long) count * minEntrySize > (long) reader.getLength() - reader.getPosition()) {
            throw new IOException("Invalid entry count: " + count);
        }
    }

    /**
     * Consumes the one-byte version and 24-bit flags that start a full box's body; callers branch
     * on the version.
     */
    private static FullBox readFullBox(final DataReader reader) throws IOException {
        FullBox box = new FullBox();
        box.version = reader.getU8();
        box.flags = reader.getU24();
        return box;
    }

    /**
     * Records only where the payload starts and how long it is; the bytes are copied later by
     * HeifDecoder.
     */
    private static MDAT readMDAT(final DataReader reader, final int size) {
        MDAT box = new MDAT();
        box.offset = reader.getPosition();
        box.length = size - 8;
        return box;
    }

    /**
     * Unpacks a four-character code with the first character in the most significant byte; it is
     * used only for printing.
     */
    private static String getTypeString(int v) {
        char[] c = new char[4];
        c[0] = (char) (v >> 24);
        c[1] = (char) ((v >> 16) & 0xFF);
        c[2] = (char) ((v >> 8) & 0xFF);
        c[3] = (char) ((v) & 0xFF);
        return new String(c);
    }

    private static FTYP readFTYP(DataReader reader, final int size) throws IOException {
        FTYP ftyp = new FTYP();
        ftyp.major = reader.getU32();
        ftyp.minor = reader.getU32();
        // The 8-byte header plus the major and minor fields take 16 bytes, and the rest is 4-byte
        // brands. For example, size 24 gives 2 brands; leftover bytes are dropped by the division
        // and skipped by the caller.
        int temp = (size - 16) / 4;
        checkCount(reader, temp, 4);
        ftyp.compatibleBrands = new int[temp];
        for (int i = 0; i < temp; i++) {
            ftyp.compatibleBrands[i] = reader.getU32();
            System.out.println('\t' + getTypeString(ftyp.compatibleBrands[i]));
        }
        return ftyp;
    }

    private static META readMETA(DataReader reader, final int size) throws IOException {
        // Equals the box start plus its size, because the 8-byte header has already been read.
        int metaEnd = reader.getPosition() + size - 8;
        META meta = new META();
        // The meta full-box header must be consumed before the child boxes start.
        readFullBox(reader);
        while (reader.getPosition() < metaEnd) {
            int pos = reader.getPosition();
            Box box = readBox(reader);
            System.out.println('\t' + box.toString());
            switch (box.type) {
                case Type.HDLR:
                    meta.handler = readHandler(reader);
                    break;
                case Type.IPRP:
                    meta.iprp = readIPRP(reader, box.size);
                    break;
                case Type.PITM:
                    meta.primaryItemBox = readPrimaryItemBox(reader);
                    break;
                case Type.ILOC:
                    meta.iloc = readItemLocationBox(reader);
                    break;
            }
            reader.moveTo(pos + box.size);
        }
        return meta;
    }

    private static HandlerBox readHandler(DataReader reader) throws IOException {
        HandlerBox hdlr = new HandlerBox();
        // Only the leading fields are read; the rest of the box is skipped by the caller's moveTo.
        reader.read(hdlr.versionFlags);
        hdlr.preDefined = reader.getU32();
        hdlr.handlerType = reader.getU32();
        System.out.println("\thdlr-type:" + getTypeString(hdlr.handlerType));
        return hdlr;
    }

    private static PrimaryItemBox readPrimaryItemBox(DataReader reader) throws IOException {
        PrimaryItemBox res = new PrimaryItemBox();
        FullBox fBox = readFullBox(reader);
        // Version 0 stores a 16-bit item ID and any other version a 32-bit one.
        if (fBox.version == 0) {
            res.itemID = reader.getU16();
        } else {
            res.itemID = reader.getU32();
        }
        return res;
    }

    private static ILOC readItemLocationBox(DataReader reader) throws IOException {
        ILOC res = new ILOC();
        FullBox fBox = readFullBox(reader);
        // The high nibble is the byte width of extent offsets and the low nibble that of extent
        // lengths. The next byte holds the base offset width and, only for versions 1 and 2, the
        // index width.
        int temp = reader.getU8();
        res.offsetSize = temp >> 4;
        res.lengthSize = temp & 0xF;
        temp = reader.getU8();
        res.baseOffsetSize = temp >> 4;
        if (fBox.version == 1 || fBox.version == 2) {
            res.indexSize = temp & 0xF;
        }
        // Versions above 2 read no count, leaving itemCount at its initial value.
        if (fBox.version < 2) {
            res.itemCount = reader.getU16();
        } else if (fBox.version == 2) {
            res.itemCount = reader.getU32();
        }
        // Six bytes is the smallest item: a 16-bit ID, a 16-bit data reference index and a 16-bit
        // extent count.
        checkCount(reader, res.itemCount, 6);
        res.itemID = new int[res.itemCount];
        res.constructionMethod = new int[res.itemCount];
        res.dataReferenceIndex = new int[res.itemCount];
        res.baseOffset = new int[res.itemCount];
        res.extentCount = new int[res.itemCount];
        res.extend_index = new int[res.itemCount][];
        res.extend_offset = new int[res.itemCount][];
        res.extend_length = new int[res.itemCount][];
        for (int i = 0; i < res.itemCount; i++) {
            if (fBox.version < 2) {
                res.itemID[i] = reader.getU16();
            } else if (fBox.version == 2) {
                res.itemID[i] = reader.getU32();
            }
            if (fBox.version == 1 || fBox.version == 2) {
                temp = reader.getU16();
                // Only the low 4 bits of this 16-bit field carry the construction method.
                res.constructionMethod[i] = temp & 0xF;
            }
            res.dataReferenceIndex[i] = reader.getU16();
            // Variable-width fields are built big-endian one byte at a time. For example, width 4
            // with bytes 00 00 01 20 gives 0x120 = 288; widths over 4 keep only the low 32 bits in
            // the int.
            for (int j = 0; j < res.baseOffsetSize; j++) {
                res.baseOffset[i] = (res.baseOffset[i] << 8) | reader.getU8();
            }

            res.extentCount[i] = reader.getU16();

            final int jj = res.extentCount[i];
            res.extend_index[i] = new int[jj];
            res.extend_offset[i] = new int[jj];
            res.extend_length[i] = new int[jj];

            for (int j = 0; j < jj; j++) {
                if ((fBox.version == 1 || fBox.version == 2) && res.indexSize > 0) {
                    for (int k = 0; k < res.indexSize; k++) {
                        res.extend_index[i][j] = (res.extend_index[i][j] << 8) | reader.getU8();
                    }
                }
                for (int k = 0; k < res.offsetSize; k++) {
                    res.extend_offset[i][j] = (res.extend_offset[i][j] << 8) | reader.getU8();
                }
                for (int k = 0; k < res.lengthSize; k++) {
                    res.extend_length[i][j] = (res.extend_length[i][j] << 8) | reader.getU8();
                }
            }
        }
        return res;
    }

    private static IPRP readIPRP(DataReader reader, final int size) throws IOException {
        // Same bounded child loop as readMETA, limited to this box's payload.
        int iprpEnd = reader.getPosition() + size - 8;
        IPRP res = new IPRP();
        while (reader.getPosition() < iprpEnd) {
            int pos = reader.getPosition();
            Box box = readBox(reader);
            System.out.println("\t\t" + box.toString());
            switch (box.type) {
                case Type.IPCO:
                    res.ipco = readIPCO(reader, box.size);
                    break;
                case Type.IPMA:
                    res.ipma = readIPMA(reader);
                    break;
            }
            reader.moveTo(pos + box.size);
        }
        return res;
    }

    private static IPCO readIPCO(DataReader reader, final int size) throws IOException {
        int end = reader.getPosition() + size - 8;
        IPCO res = new IPCO();
        while (reader.getPosition() < end) {
            int pos = reader.getPosition();
            Box box = readBox(reader);
            System.out.println("\t\t\t" + box.toString());
            switch (box.type) {
                case Type.ISPE:
                    // Only the first ispe in file order is kept, and HeifDecoder takes the image
                    // dimensions from it.
                    if (res.ispe == null) {
                        res.ispe = readISPE(reader);
                    }
                    break;
                case Type.HVCC:
                    res.hvcc = readHVCC(reader);
                    break;
                default:
                    break;
            }
            reader.moveTo(pos + box.size);
        }
        return res;
    }

    private static IPMA readIPMA(DataReader reader) throws IOException {
        FullBox fBox = readFullBox(reader);
        IPMA ipma = new IPMA();
        ipma.entry_count = reader.getU32();
        // Three bytes is the smallest entry: a 16-bit item ID and an 8-bit association count.
        checkCount(reader, ipma.entry_count, 3);
        ipma.item_ID = new int[ipma.entry_count];
        ipma.property_index = new int[ipma.entry_count][];
        ipma.essential = new byte[ipma.entry_count][];
        for (int i = 0; i < ipma.entry_count; i++) {
            if (fBox.version < 1) {
                ipma.item_ID[i] = reader.getU16();
            } else {
                ipma.item_ID[i] = reader.getU32();
            }
            int association_count = reader.getU8();

            ipma.property_index[i] = new int[association_count];
            ipma.essential[i] = new byte[association_count];
            for (int j = 0; j < association_count; j++) {
                int t = reader.getU8();
                // The top bit marks the property as essential. With flags bit 0 clear, t = 0x83
                // gives essential 1 and index 3. With the bit set and a next byte of 0x05, the
                // index is 0x0305 = 773.
                ipma.essential[i][j] = (byte) (t >> 7);
                if ((fBox.flags & 1) != 0) {
                    ipma.property_index[i][j] = (((t << 8) | reader.getU8()) & 0x7FFF);
                } else {
                    ipma.property_index[i][j] = (t & 0x7F);
                }
            }
        }
        return ipma;
    }

    private static ISPE readISPE(DataReader reader) throws IOException {
        ISPE ispe = new ISPE();
        // The version and flags are read only to move past them.
        readFullBox(reader);
        ispe.imageWidth = reader.getU32();
        ispe.imageHeight = reader.getU32();
        System.out.println("\t\t\t\tiw: " + ispe.imageWidth + " ih: " + ispe.imageHeight);
        return ispe;
    }

    /**
     * Reads the HEVC decoder configuration record by masking bit fields out of each byte, then
     * copies every NAL unit in each array as a 16-bit length followed by that many bytes.
     */
    private static HVCC readHVCC(DataReader reader) throws IOException {
        HVCC hvcc = new HVCC();
        hvcc.configurationVersion = reader.getU8();
        int t = reader.getU8();
        hvcc.general_profile_space = t >> 6;
        hvcc.general_tier_flag = (t >> 5) & 0x1;
        hvcc.general_profile_idc = (t) & 0x1F;
        hvcc.general_profile_compatibility_flags = reader.getU32();
        // The multiply happens before the shift, and the mask stops the 32-bit part from
        // sign-extending over the upper 16 bits. For example, 0x1234 and 0x89ABCDEF give
        // 0x123489ABCDEF.
        hvcc.general_constraint_indicator_flags = 1L * reader.getU16() << 32 | (reader.getU32() & 0xFFFFFFFFL);
        hvcc.general_level_idc = reader.getU8();
        t = reader.getU16();
        hvcc.min_spatial_segmentation_idc = t & 0xFFF;
        t = reader.getU8();
        hvcc.parallelismType = t & 3;
        t = reader.getU8();
        hvcc.chroma_format_idc = t & 3;
        t = reader.getU8();
        hvcc.bit_depth_luma_minus8 = t & 7;
        t = reader.getU8();
        hvcc.bit_depth_chroma_minus8 = t & 7;
        hvcc.avgFrameRate = reader.getU16();
        // This byte packs a 2-bit constant frame rate, 3-bit layer count, 1-bit nesting flag and a
        // 2-bit NAL length-prefix size minus one.
        t = reader.getU8();
        hvcc.constantFrameRate = t >> 6;
        hvcc.numTemporalLayers = (t >> 3) & 7;
        hvcc.temporalIdNested = (t >> 2) & 1;
        hvcc.lengthSizeMinusOne = t & 3;
        hvcc.numOfArrays = reader.getU8();

        hvcc.array_completeness = new int[hvcc.numOfArrays];
        hvcc.NAL_unit_type = new int[hvcc.numOfArrays];
        hvcc.numNalus = new int[hvcc.numOfArrays];
        hvcc.nalUnitLength = new int[hvcc.numOfArrays][];
        hvcc.nalUnit = new byte[hvcc.numOfArrays][][];
        for (int j = 0; j < hvcc.numOfArrays; j++) {
            t = reader.getU8();
            hvcc.array_completeness[j] = t >> 7;
            hvcc.NAL_unit_type[j] = t & 0x3F;
            hvcc.numNalus[j] = reader.getU16();

            hvcc.nalUnitLength[j] = new int[hvcc.numNalus[j]];
            hvcc.nalUnit[j] = new byte[hvcc.numNalus[j]][];
            for (int i = 0; i < hvcc.numNalus[j]; i++) {
                hvcc.nalUnitLength[j][i] = reader.getU16();
                byte[] nd = new byte[hvcc.nalUnitLength[j][i]];
                reader.read(nd);
                hvcc.nalUnit[j][i] = nd;
            }

        }
        return hvcc;
    }

}
