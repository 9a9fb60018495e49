/*
 * Parses the box tree of a HEIF/HEIC file from a DataReader into nested holder objects, then
 * answers questions about its items. readBoxes walks the top-level boxes and hands meta to
 * readMETA, which hands its children to readers for pitm, iinf, iloc, iprp and iref, and notes
 * where the idat payload starts. Each reader starts just past its box header, and the caller then
 * jumps to the box end, so content that was left unread is skipped. The instance keeps the
 * DataReader so that getItemData can seek back into the file later. Property queries map an item
 * to ipco's ordered property list through ipma indices.
 */
package com.fenrevia.image.heic.data;

import com.fenrevia.image.utility.DataReader;

import java.awt.Rectangle;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This is a partial implementation of the file format used by Apple/Android to store photos.
 * <p></p>
 * HEIC (High Efficiency Image Container) is an extension of HEIF (High Efficiency Image File) format.<br>The file format defined for HEIF and<br>its extensions is based on the ISO Base Media File<br>Format (BMFF), box structures.<br>The codec used to encode HEIF/HEIC is called HEVC (High Efficiency Video Codec).
 */
public class HeicBox {

    private FTYP ftyp;
    private META meta;
    /**
     * Only the first mdat box is recorded; the null check in readBoxes skips any later one.
     */
    private MDAT mdat;
    /**
     * Kept after parsing because getItemData seeks and reads through it, so it must still be
     * readable when item data is requested.
     */
    private DataReader reader;

    /**
     * Reads the top-level boxes (ftyp, meta, mdat) of a HEIF file
     */
    public static HeicBox readBoxes(final DataReader reader) throws IOException {
        final HeicBox file = new HeicBox();
        file.reader = reader;

        //will cover whole file
        while (reader.getPosition() < reader.getLength()) {
            // The start of the box header; the jump to pos + box.size after the switch is measured
            // from here, so the loop stays aligned whatever a box reader consumed.
            int pos = reader.getPosition();
            final HeicBox.Box box = HeicBox.readBox(reader);
            // Top-level types other than the three below fall through and are only skipped.
            switch (box.type) {
                case 0x66747970: //'ftyp'
                    file.ftyp = HeicBox.readFTYP(reader, box.size);
                    break;
                case 0x6D657461: //'meta'
                    file.meta = HeicBox.readMETA(reader, box.size);
                    break;
                case 0x6D646174: //'mdat'
                    if (file.mdat == null) {
                        file.mdat = HeicBox.readMDAT(reader, box.size);
                    }
                    break;
            }
            reader.moveTo(pos + box.size);
        }
        return file;
    }

    /** the primary item, or the first item when there is no pitm */
    public int getPrimaryItem() {
        // Throws NullPointerException when no meta box was read; without pitm, an iinf with no
        // entries throws ArrayIndexOutOfBoundsException.
        return meta.pitm != null ? meta.pitm.itemID : meta.iinf.infe[0].item_ID;
    }

    /** the item type as four characters ('hvc1', 'av01', 'grid', 'Exif' ...), or null */
    public String getItemType(final int item) {
        // A linear scan, so when an item ID appears twice the first entry wins.
        for (final INFE infe : meta.iinf.infe) {
            if (infe != null && infe.item_ID == item) {
                return getTypeString(infe.item_type);
            }
        }
        return null;
    }

    /** the first item of the given type, or -1 */
    public int findItem(final String type) {
        for (final INFE infe : meta.iinf.infe) {
            // Entries of version 0 or 1 keep item_type 0, which turns into four NUL characters and
            // matches no normal four-character type.
            if (infe != null && getTypeString(infe.item_type).equals(type)) {
                return infe.item_ID;
            }
        }
        return -1;
    }

    /** items that refer to the given one with a reference of this type (thmb, cdsc ...) */
    public List<Integer> getReferencesTo(final String type, final int item) {
        final List<Integer> found = new ArrayList<>();
        if (meta.iref != null) {
            // Each iref entry is {type, from, to...}, so the targets start at slot 2.
            for (final int[] ref : meta.iref) {
                for (int i = 2; i < ref.length; i++) {
                    // Example: the entry {toType("thmb"), 2, 1} with item 1 adds 2, meaning item 2
                    // refers to item 1. A target listed twice in one entry adds its source twice.
                    if (ref[0] == toType(type) && ref[i] == item) {
                        found.add(ref[1]);
                    }
                }
            }
        }
        return found;
    }

    /** the items this one refers to with a reference of this type (dimg of a grid ...) */
    public int[] getReferencesFrom(final String type, final int item) {
        if (meta.iref != null) {
            for (final int[] ref : meta.iref) {
                // Only the first entry with this type and source counts; later matching entries
                // are ignored.
                if (ref[0] == toType(type) && ref[1] == item) {
                    // The copy drops the type and source slots and leaves only the targets.
                    return java.util.Arrays.copyOfRange(ref, 2, ref.length);
                }
            }
        }
        return new int[0];
    }

    /** the four characters of a box or item type as one number */
    public static int toType(final String type) {
        // Packs four characters big-endian, so "ftyp" gives 0x66747970, the value readBoxes
        // switches on. A string shorter than four throws StringIndexOutOfBoundsException, and a
        // character above 0xFF spills into the neighbouring byte.
        return type.charAt(0) << 24 | type.charAt(1) << 16 | type.charAt(2) << 8 | type.charAt(3);
    }

    /**
     * Returns the ipco properties that ipma links to the item, in ipma order. If several ipma
     * entries name the item, their lists are joined, and the result is empty when iprp or ipco is
     * missing.
     */
    private List<Object> getProperties(final int item) {
        final List<Object> list = new ArrayList<>();
        if (meta.iprp == null || meta.iprp.ipco == null) {
            return list;
        }
        final IPMA ipma = meta.iprp.ipma;
        for (int i = 0; ipma != null && i < ipma.entry_count; i++) {
            if (ipma.item_ID[i] == item) {
                for (final int index : ipma.property_index[i]) {
                    // ipma indices are 1-based and 0 means no property: index 3 takes
                    // properties.get(2), while 0 or anything past the list is dropped. An index
                    // can still give null for a property box that readIPCO does not parse.
                    if (index > 0 && index <= meta.iprp.ipco.properties.size()) {
                        list.add(meta.iprp.ipco.properties.get(index - 1));
                    }
                }
            }
        }
        return list;
    }

    /** width and height from the item's ispe property, or null */
    public int[] getSize(final int item) {
        // The first ispe among the item's properties wins.
        for (final Object p : getProperties(item)) {
            if (p instanceof ISPE) {
                return new int[]{((ISPE) p).imageWidth, ((ISPE) p).imageHeight};
            }
        }
        return null;
    }

    /** the part of the item's picture (of its ispe size) that its clap property keeps, or null */
    public Rectangle getCleanAperture(final int item) {
        final int[] size = getSize(item);
        for (final Object p : getProperties(item)) {
            // readIPCO stores double[] only for clap, so this test picks the clap property;
            // without an ispe size there is nothing to centre on, and the method returns null.
            if (p instanceof double[] && size != null) {
                final double[] c = (double[]) p;
                // The clap offsets move the centre of the kept area away from the picture centre.
                // Example: ispe 4032x3024 with clap 4000x3000 and offsets 0,0 gives x = floor(0 +
                // 32 / 2) = 16 and y = floor(0 + 24 / 2) = 12, so the rectangle is
                // 16,12,4000,3000.
                return new Rectangle((int) Math.floor(c[2] + (size[0] - c[0]) / 2),
                        (int) Math.floor(c[3] + (size[1] - c[1]) / 2), (int) Math.round(c[0]), (int) Math.round(c[1]));
            }
        }
        return null;
    }

    /**
     * The item's transformations in the order they apply: {90-degree anticlockwise turns, 0} for irot and
     * {-1, axis} for imir (axis 0 swaps top and bottom, 1 left and right, as libheif reads it)
     */
    public List<int[]> getTransformations(final int item) {
        final List<int[]> list = new ArrayList<>();
        for (final Object p : getProperties(item)) {
            // readIPCO builds int[] only for irot and imir, as {box type, payload byte}.
            if (p instanceof int[]) {
                final int[] t = (int[]) p;
                // 0x69726F74 is the irot type that readIPCO stores in slot 0; any other int[] is
                // imir. irot keeps the low two bits as the turn count (3 means 270 degrees), and
                // imir keeps the low bit as the axis.
                list.add(t[0] == 0x69726F74 ? new int[]{t[1] & 3, 0} : new int[]{-1, t[1] & 1});
            }
        }
        return list;
    }

    /** the NAL units (VPS, SPS, PPS) of the item's hvcC property */
    public List<byte[]> getHeaderNals(final int item) {
        final List<byte[]> nals = new ArrayList<>();
        for (final Object p : getProperties(item)) {
            if (p instanceof HVCC) {
                // The arrays are flattened in the order the file stores them, and several hvcC
                // properties are joined, so the output order follows the file.
                for (final byte[][] array : ((HVCC) p).nalUnit) {
                    nals.addAll(java.util.Arrays.asList(array));
                }
            }
        }
        return nals;
    }

    /** the byte size of the NAL length fields in the item's data (hvcC lengthSizeMinusOne + 1) */
    public int getNalLengthSize(final int item) {
        for (final Object p : getProperties(item)) {
            if (p instanceof HVCC) {
                return ((HVCC) p).lengthSizeMinusOne + 1;
            }
        }
        // The fallback of 4 applies when the item has no hvcC property.
        return 4;
    }

    /** the item's data: its iloc extents from the file (construction method 0) or from idat (1) */
    public byte[] getItemData(final int item) throws IOException {
        // Throws NullPointerException when meta has no iloc.
        final ILOC iloc = meta.iloc;
        for (int i = 0; i < iloc.itemCount; i++) {
            if (iloc.itemID[i] != item) {
                continue;
            }
            // The extent lengths are summed first so the result is allocated once, then the
            // extents are read in order and appended.
            int total = 0;
            for (int j = 0; j < iloc.extentCount[i]; j++) {
                total += iloc.extend_length[i][j];
            }
            final byte[] data = new byte[total];
            int pos = 0;
            for (int j = 0; j < iloc.extentCount[i]; j++) {
                final byte[] part = new byte[iloc.extend_length[i][j]];
                // Construction method 1 measures offsets from the idat payload that readMETA
                // recorded; every other method uses absolute file offsets.
                final int base = iloc.constructionMethod[i] == 1 ? meta.idatOffset : 0;
                // Example: method 1, idat payload at 500, baseOffset 0 and extent offset 8 seek to
                // 508.
                reader.moveTo(base + iloc.baseOffset[i] + iloc.extend_offset[i][j]);
                reader.read(part);
                System.arraycopy(part, 0, data, pos, part.length);
                pos += part.length;
            }
            return data;
        }
        // Reached when no iloc entry has this item ID.
        throw new IOException("No data for item " + item);
    }

    /**
     * Reads the size and type words; a size of 1 means a 64-bit size follows, which makes a
     * 16-byte header. The returned size includes the header, so callers skip to start + size.
     */
    private static Box readBox(final DataReader reader) throws IOException {

        final HeicBox.Box box = new HeicBox.Box();
        final int start = reader.getPosition();
        box.size = reader.getU32();
        box.type = reader.getU32();

        int headerSize = 8;
        if (box.size == 1) {
            // Only the low 32 bits survive the int cast; a result below 16 is rejected further
            // down.
            box.size = (int) (reader.getU32() * 1L << 32 | (reader.getU32() & 0xFFFFFFFFL));
            headerSize = 16;
        }

        // Measured from the box start rather than from the current position, because the size
        // includes the header.
        final int remaining = reader.getLength() - start;
        if (box.size == 0) {
            //size 0 means the box extends to the end of the file
            box.size = remaining;
        } else if (box.size < headerSize) {
            throw new IOException("Invalid box size " + box.size);
        }
        // A box claiming to run past the data ends at the data's end instead: size 5000 with 3000
        // bytes left becomes 3000.
        if (box.size > remaining) {
            box.size = remaining;
        }

        return box;
    }

    /**
     * Rejects negative counts, and counts larger than the unread bytes, before any array is sized
     * from them; each entry is taken to need at least one byte.
     */
    private static void checkCount(final DataReader reader, final int count) throws IOException {
        if (count < 0 || count > reader.getLength() - reader.getPosition()) {
            throw new IOException("Invalid entry count " + count);
        }
    }

    /**
     * Consumes the 4-byte version and flags header of a full box; callers use the version to
     * choose 16- or 32-bit fields.
     */
    private static FullBox readFullBox(final DataReader reader) throws IOException {
        final FullBox box = new FullBox();
        box.version = reader.getU8();
        box.flags = reader.getU24();

        return box;
    }

    /**
     * Records only the payload start and its length as the box size minus the 8-byte header; no
     * payload bytes are read.
     */
    private static MDAT readMDAT(final DataReader reader, final int size) {
        final MDAT box = new MDAT();
        box.offset = reader.getPosition();
        box.length = size - 8;
        return box;
    }

    /**
     * The reverse of toType: each of the four big-endian bytes becomes one character.
     */
    private static String getTypeString(final int v) {
        final char[] c = new char[4];
        c[0] = (char) (v >> 24);
        c[1] = (char) (v >> 16 & 0xFF);
        c[2] = (char) (v >> 8 & 0xFF);
        c[3] = (char) (v & 0xFF);
        return new String(c);
    }

    private static FTYP readFTYP(final DataReader reader, final int size) throws IOException {
        final HeicBox.FTYP ftyp = new HeicBox.FTYP();
        ftyp.major = reader.getU32();
        ftyp.minor = reader.getU32();

        // After the 8-byte header and the major and minor words, the rest holds 4-byte brands:
        // size 24 gives (24 - 16) / 4 = 2. Math.max keeps sizes under 16 at zero brands.
        final int temp = Math.max(0, (size - 16) / 4);
        ftyp.compatibleBrands = new int[temp];
        for (int i = 0; i < temp; i++) {
            ftyp.compatibleBrands[i] = reader.getU32();
        }

        return ftyp;
    }

    private static META readMETA(final DataReader reader, final int size) throws IOException {
        // The reader sits just past the 8-byte header, so the box ends size - 8 bytes further on.
        final int metaEnd = reader.getPosition() + size - 8;
        final HeicBox.META meta = new HeicBox.META();

        // meta is a full box; its version and flags are read only to move past them.
        HeicBox.readFullBox(reader);
        //will cover whole of META box
        while (reader.getPosition() < metaEnd) {
            int pos = reader.getPosition();
            final HeicBox.Box box1 = HeicBox.readBox(reader);
            switch (box1.type) {
                case 0x7069746D: //'pitm'
                    meta.pitm = HeicBox.readPITM(reader);
                    break;
                case 0x69707270: //'iprp'
                    meta.iprp = HeicBox.readIPRP(reader, box1.size);
                    break;
                case 0x696C6F63: //'iloc'
                    meta.iloc = HeicBox.readILOC(reader);
                    break;
                case 0x68646C72: //'hdlr'
                    meta.handler = HeicBox.readHandler(reader);
                    break;
                case 0x69696E66: //'iinf'
                    meta.iinf = HeicBox.readIINF(reader);
                    break;
                case 0x69726566: //'iref'
                    // iref is given its end offset because its references are child boxes read up
                    // to that point.
                    meta.iref = HeicBox.readIREF(reader, pos + box1.size);
                    break;
                case 0x69646174: //'idat'
                    // The idat payload is not read here; only its start is kept, as the base that
                    // getItemData uses for construction method 1.
                    meta.idatOffset = reader.getPosition();
                    break;
            }
            reader.moveTo(pos + box1.size);
        }
        return meta;
    }

    /** each reference as {type, from, to...} */
    private static List<int[]> readIREF(final DataReader reader, final int end) throws IOException {
        // Each child box is one reference, so its box type names the kind of reference. IDs are
        // 16-bit in version 0 and 32-bit otherwise.
        final int version = HeicBox.readFullBox(reader).version;
        final List<int[]> refs = new ArrayList<>();
        while (reader.getPosition() < end) {
            final int pos = reader.getPosition();
            final HeicBox.Box box = HeicBox.readBox(reader);
            final int from = version == 0 ? reader.getU16() : reader.getU32();
            final int count = reader.getU16();
            checkCount(reader, count);
            // Example: a dimg child with source 1, count 2 and targets 2 and 3 becomes {dimg, 1,
            // 2, 3}.
            final int[] ref = new int[count + 2];
            ref[0] = box.type;
            ref[1] = from;
            for (int i = 0; i < count; i++) {
                ref[i + 2] = version == 0 ? reader.getU16() : reader.getU32();
            }
            refs.add(ref);
            // Jumping to the child's end skips any bytes beyond the listed IDs.
            reader.moveTo(pos + box.size);
        }
        return refs;
    }

    private static HDLR readHandler(final DataReader reader) throws IOException {
        final HeicBox.HDLR hdlr = new HDLR();

        HeicBox.readFullBox(reader);
        // Skips the 4-byte pre_defined field that comes before handler_type.
        reader.getU32();
        hdlr.handlerType = reader.getU32();

        // Skips the 12 reserved bytes; the name string is left for the caller's jump past the box.
        reader.skip(12);
        return hdlr;
    }

    private static PITM readPITM(final DataReader reader) throws IOException {
        final PITM res = new PITM();

        final HeicBox.FullBox fBox = HeicBox.readFullBox(reader);
        // The item ID is 16-bit in version 0 and 32-bit otherwise.
        if (fBox.version == 0) {
            res.itemID = reader.getU16();
        } else {
            res.itemID = reader.getU32();
        }

        return res;
    }

    private static ILOC readILOC(final DataReader reader) throws IOException {
        final HeicBox.ILOC res = new ILOC();

        final HeicBox.FullBox fBox = HeicBox.readFullBox(reader);

        // Each nibble gives a field width in bytes: offset and length widths here, then the base
        // offset width and, in versions 1 and 2, the index width.
        int temp = reader.getU8();
        res.offsetSize = temp >> 4;
        res.lengthSize = temp & 0b1111;

        temp = reader.getU8();
        res.baseOffsetSize = temp >> 4;
        if (fBox.version == 1 || fBox.version == 2) {
            res.indexSize = temp & 0b1111;
        }

        // Versions above 2 leave itemCount at 0, so no items are read.
        if (fBox.version < 2) {
            res.itemCount = reader.getU16();
        } else if (fBox.version == 2) {
            res.itemCount = reader.getU32();
        }
        checkCount(reader, res.itemCount);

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
                // The construction method sits in the low four bits; version 0 items keep method
                // 0, absolute file offsets.
                res.constructionMethod[i] = temp & 0b1111;
            }
            res.dataReferenceIndex[i] = reader.getU16();

            for (int j = 0; j < res.baseOffsetSize; j++) {
                // Multi-byte fields are built big-endian one byte at a time, so width 0 leaves 0.
                // Example: width 4 with bytes 00 00 10 00 gives 4096.
                res.baseOffset[i] = res.baseOffset[i] << 8 | reader.getU8();
            }
            res.extentCount[i] = reader.getU16();

            final int extentTotal = res.extentCount[i];
            res.extend_index[i] = new int[extentTotal];
            res.extend_offset[i] = new int[extentTotal];
            res.extend_length[i] = new int[extentTotal];

            for (int j = 0; j < extentTotal; j++) {
                // Extent indices exist only in versions 1 and 2 and only when they are given a
                // width.
                if ((fBox.version == 1 || fBox.version == 2) && res.indexSize > 0) {
                    for (int k = 0; k < res.indexSize; k++) {
                        res.extend_index[i][j] = res.extend_index[i][j] << 8 | reader.getU8();
                    }
                }
                for (int k = 0; k < res.offsetSize; k++) {
                    res.extend_offset[i][j] = res.extend_offset[i][j] << 8 | reader.getU8();
                }
                for (int k = 0; k < res.lengthSize; k++) {
                    res.extend_length[i][j] = res.extend_length[i][j] << 8 | reader.getU8();
                }
            }
        }

        return res;
    }

    /**
     * Reads the ipma and ipco children and skips any other child.
     */
    private static IPRP readIPRP(final DataReader reader, final int size) throws IOException {
        final int end = reader.getPosition() + size - 8;
        final HeicBox.IPRP res = new IPRP();

        //will cover whole of IPRP box
        while (reader.getPosition() < end) {
            int pos = reader.getPosition();
            final HeicBox.Box box = HeicBox.readBox(reader);
            switch (box.type) {
                case 0x69706D61: //'ipma'
                    res.ipma = HeicBox.readIPMA(reader);
                    break;
                case 0x6970636F: //'ipco'
                    res.ipco = HeicBox.readIPCO(reader, box.size);
                    break;
            }
            reader.moveTo(pos + box.size);
        }

        return res;
    }

    private static IPCO readIPCO(final DataReader reader, final int size) throws IOException {
        final int end = reader.getPosition() + size - 8;
        final HeicBox.IPCO res = new IPCO();

        //will cover whole of IPCO box
        while (reader.getPosition() < end) {
            int pos = reader.getPosition();
            final HeicBox.Box box = HeicBox.readBox(reader);
            // A null is stored for a property box that is not parsed, so every property keeps the
            // list position that ipma's 1-based index points to.
            Object property = null;
            switch (box.type) {
                case 0x69737065: //'ispe'
                    // Also kept in its own field, where a later box of the same kind overwrites
                    // it.
                    property = res.ispe = HeicBox.readISPE(reader);
                    break;
                case 0x68766343: //'hvcC'
                    property = res.hvcc = HeicBox.readHVCC(reader);
                    break;
                case 0x69726F74: //'irot'
                case 0x696D6972: //'imir'
                    // irot and imir are kept as {box type, payload byte} for getTransformations to
                    // tell apart.
                    property = new int[]{box.type, reader.getU8()};
                    break;
                case 0x636C6170: //'clap': width, height and the centre's offsets, each a fraction
                    final double[] clap = new double[4];
                    for (int i = 0; i < 4; i++) {
                        // Each value is numerator divided by denominator, read in that order; a
                        // zero denominator gives Infinity or NaN rather than an exception.
                        clap[i] = (double) reader.getU32() / reader.getU32();
                    }
                    property = clap;
                    break;
            }
            res.properties.add(property);
            reader.moveTo(pos + box.size);
        }

        return res;
    }

    private static IPMA readIPMA(final DataReader reader) throws IOException {
        final HeicBox.FullBox fBox = HeicBox.readFullBox(reader);
        final HeicBox.IPMA ipma = new IPMA();
        // Read after the full-box header, because the version decides the width of the item IDs
        // below.
        ipma.entry_count = reader.getU32();
        checkCount(reader, ipma.entry_count);

        ipma.item_ID = new int[ipma.entry_count];
        ipma.property_index = new int[ipma.entry_count][];
        ipma.essential = new byte[ipma.entry_count][];

        for (int i = 0; i < ipma.entry_count; i++) {
            if (fBox.version < 1) {
                ipma.item_ID[i] = reader.getU16();
            } else {
                ipma.item_ID[i] = reader.getU32();
            }
            // The number of associations fits in one byte, so an entry holds at most 255
            // properties.
            final int association_count = reader.getU8();
            ipma.property_index[i] = new int[association_count];
            ipma.essential[i] = new byte[association_count];
            for (int j = 0; j < association_count; j++) {
                final int t = reader.getU8();
                // The top bit of the first byte marks the property as essential.
                ipma.essential[i][j] = (byte) (t >> 7);
                // Flag bit 0 chooses 15-bit indices over two bytes, otherwise 7-bit indices in one
                // byte. Example: with the flag, bytes 0x80 0x05 give essential 1 and index 5.
                if ((fBox.flags & 1) != 0) {
                    ipma.property_index[i][j] = ((t << 8) | reader.getU8()) & 0x7fff;
                } else {
                    ipma.property_index[i][j] = t & 0x7f;
                }
            }
        }

        return ipma;
    }

    private static ISPE readISPE(final DataReader reader) throws IOException {
        final HeicBox.ISPE ispe = new HeicBox.ISPE();

        // The version and flags are read only to reach the width and height.
        HeicBox.readFullBox(reader);

        ispe.imageWidth = reader.getU32();
        ispe.imageHeight = reader.getU32();

        return ispe;
    }

    private static IINF readIINF(final DataReader reader) throws IOException {
        final HeicBox.IINF iinf = new HeicBox.IINF();
        final HeicBox.FullBox fbox = HeicBox.readFullBox(reader);

        // The entry count is 16-bit in version 0 and 32-bit otherwise.
        if (fbox.version == 0) {
            iinf.entry_count = reader.getU16();
        } else {
            iinf.entry_count = reader.getU32();
        }
        checkCount(reader, iinf.entry_count);
        iinf.infe = new INFE[iinf.entry_count];

        for (int i = 0; i < iinf.entry_count; i++) {
            // Each entry is its own infe child box, so after reading one the loop jumps to that
            // box's end.
            int pos = reader.getPosition();
            final HeicBox.Box box = HeicBox.readBox(reader);
            iinf.infe[i] = HeicBox.readINFE(reader);

            reader.moveTo(pos + box.size);
        }

        return iinf;
    }

    private static INFE readINFE(final DataReader reader) throws IOException {
        final HeicBox.INFE infe = new HeicBox.INFE();
        final HeicBox.FullBox fbox = HeicBox.readFullBox(reader);

        // Version 0 has no item_type field, so item_type stays 0.
        if (fbox.version == 0) {
            infe.item_ID = reader.getU16();
            infe.item_protection_index = reader.getU16();

            infe.item_name = HeicBox.readString(reader);
            infe.content_type = HeicBox.readString(reader);
            infe.content_encoding = HeicBox.readString(reader);
        } else if (fbox.version == 1) {
            //version 1 fields are not read
        } else if (fbox.version >= 2) {
            // Version 2 uses 16-bit IDs and version 3 uses 32-bit IDs; higher versions leave the
            // ID at 0 but still read the fields after it.
            if (fbox.version == 2) {
                infe.item_ID = reader.getU16();
            } else if (fbox.version == 3) {
                infe.item_ID = reader.getU32();
            }

            infe.item_protection_index = reader.getU16();
            infe.item_type = reader.getU32();

            // mime items carry content type and encoding strings, and 'uri ' items carry a URI
            // type string.
            if (infe.item_type == 0x6D696D65) { //'mime'
                infe.content_type = HeicBox.readString(reader);
                infe.content_encoding = HeicBox.readString(reader);
            } else if (infe.item_type == 0x75726920) {// 'uri '
                infe.item_uri_type = HeicBox.readString(reader);
            }
        }

        return infe;
    }

    /**
     * Reads bytes up to a 0 terminator and maps each byte straight to a char, so only single-byte
     * characters come through unchanged; the terminator is consumed.
     */
    private static String readString(final DataReader reader) throws IOException {
        final StringBuilder sb = new StringBuilder();
        int v = reader.getU8();
        while (v != 0) {
            sb.append((char) v);
            v = reader.getU8();
        }

        return sb.toString();
    }

    /**
     * Reads the fixed 23-byte configuration header, then numOfArrays arrays, each with a type
     * byte, a 16-bit NAL count and NAL units that each have a 16-bit length prefix.
     */
    private static HVCC readHVCC(final DataReader reader) throws IOException {
        final HeicBox.HVCC hvcc = new HeicBox.HVCC();

        hvcc.configurationVersion = reader.getU8();
        int t = reader.getU8();
        hvcc.general_profile_space = t >> 6;
        hvcc.general_tier_flag = (t >> 5) & 1;
        hvcc.general_profile_idc = t & 31;
        hvcc.general_profile_compatibility_flags = reader.getU32();
        // The 48-bit flag field is put together from a 16-bit part and a 32-bit part.
        hvcc.general_constraint_indicator_flags = 1L * reader.getU16() << 32 | (reader.getU32() & 0xFFFFFFFFL);
        hvcc.general_level_idc = reader.getU8();
        t = reader.getU16();
        // The mask keeps the low 12 bits and drops the reserved bits above them.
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
        t = reader.getU8();
        hvcc.constantFrameRate = t >> 6;
        hvcc.numTemporalLayers = (t >> 3) & 7;
        hvcc.temporalIdNested = (t >> 2) & 1;
        // The low two bits give the NAL length width minus one, so 3 means 4-byte lengths, which
        // getNalLengthSize returns.
        hvcc.lengthSizeMinusOne = t & 3;
        hvcc.numOfArrays = reader.getU8();

        hvcc.array_completeness = new int[hvcc.numOfArrays];
        hvcc.NAL_unit_type = new int[hvcc.numOfArrays];
        hvcc.numNalus = new int[hvcc.numOfArrays];
        hvcc.nalUnitLength = new int[hvcc.numOfArrays][];
        hvcc.nalUnit = new byte[hvcc.numOfArrays][][];

        for (int j = 0; j < hvcc.numOfArrays; j++) {
            t = reader.getU8();
            // The top bit marks array completeness and the low six bits hold the NAL unit type;
            // one reserved bit sits between them.
            hvcc.array_completeness[j] = t >> 7;
            hvcc.NAL_unit_type[j] = t & 63;
            hvcc.numNalus[j] = reader.getU16();

            hvcc.nalUnitLength[j] = new int[hvcc.numNalus[j]];
            hvcc.nalUnit[j] = new byte[hvcc.numNalus[j]][];
            for (int i = 0; i < hvcc.numNalus[j]; i++) {
                hvcc.nalUnitLength[j][i] = reader.getU16();
                final byte[] nalData = new byte[hvcc.nalUnitLength[j][i]];
                reader.read(nalData);
                hvcc.nalUnit[j][i] = nalData;

            }
        }

        return hvcc;
    }

    /**
     * The hvcC fields in file order; nalUnit[j][i] is the i-th NAL unit of array j, and
     * nalUnitLength[j][i] holds its length.
     */
    static class HVCC {
        int configurationVersion;
        int general_profile_space;
        int general_tier_flag;
        int general_profile_idc;
        int general_profile_compatibility_flags;
        long general_constraint_indicator_flags;
        int general_level_idc;
        int min_spatial_segmentation_idc;
        int parallelismType;
        int chroma_format_idc;
        int bit_depth_luma_minus8;
        int bit_depth_chroma_minus8;
        int avgFrameRate;
        int constantFrameRate;
        int numTemporalLayers;
        int temporalIdNested;
        int lengthSizeMinusOne;
        int numOfArrays;
        int[] array_completeness;
        int[] NAL_unit_type;
        int[] numNalus;
        int[][] nalUnitLength;
        byte[][][] nalUnit;
    }

    /**
     * size includes the header and is already limited to the remaining data by readBox.
     */
    static class Box {
        int size, type;

        @Override
        public String toString() {
            final char[] c = new char[4];
            c[0] = (char) (this.type >> 24);
            c[1] = (char) (this.type >> 16 & 0xFF);
            c[2] = (char) (this.type >> 8 & 0xFF);
            c[3] = (char) (this.type & 0xFF);
            return new String(c) + " - " + this.size;
        }
    }

    static class FullBox {
        int version;
        int flags;
    }

    static class PITM {
        int itemID;
    }

    static class ISPE {
        int imageWidth;
        int imageHeight;
    }

    /**
     * properties holds the boxes in file order: ISPE, HVCC, int[] for irot and imir, double[] for
     * clap, or null for anything else.
     */
    static class IPCO {
        HeicBox.ISPE ispe;
        HVCC hvcc;
        final List<Object> properties = new ArrayList<>();
    }

    /**
     * Parallel arrays indexed by entry, with one row of indices and essential bits per entry.
     */
    static class IPMA {
        int entry_count;
        public int[] item_ID;
        int[][] property_index;
        byte[][] essential;
    }

    static class IPRP {
        HeicBox.IPCO ipco;
        IPMA ipma;
    }

    /**
     * Parallel arrays indexed by item, with inner arrays indexed by extent; widths are in bytes.
     */
    static class ILOC {
        int offsetSize;
        int lengthSize;
        int baseOffsetSize;
        int itemCount;
        int indexSize;
        int[] itemID;
        int[] constructionMethod;
        int[] dataReferenceIndex;
        int[] baseOffset;
        int[] extentCount;
        int[][] extend_index;
        int[][] extend_offset;
        int[][] extend_length;
    }

    static class FTYP {
        public int major;
        public int minor;
        public int[] compatibleBrands;
    }

    /**
     * idatOffset stays 0 when there is no idat, and iref holds {type, from, to...} arrays.
     */
    static class META {
        HeicBox.HDLR handler;
        HeicBox.PITM pitm;
        HeicBox.ILOC iloc;
        HeicBox.IPRP iprp;
        HeicBox.IINF iinf;
        List<int[]> iref;
        int idatOffset;
    }

    /**
     * offset is where the payload starts and length is the box size minus 8.
     */
    static class MDAT {
        int offset;
        int length;
    }

    static class IINF {
        int entry_count;
        HeicBox.INFE[] infe;
    }

    static class INFE {
        int item_ID;
        int item_protection_index;
        String item_name;
        String content_type;
        String content_encoding;
        int item_type;
        String item_uri_type;
    }

    static class CCST {
        int all_ref_pics_intra;
        int intra_pred_used;
        int max_ref_per_pic;
    }

    static class COLR {
        int color_tye;
    }

    static class PASP {
        int hSpacing;
        int vSpacing;
    }

    static class IROT {
        int angle;
    }

    static class IREF {
        int version;
    }

    static class HDLR {
        int handlerType;
    }
}
