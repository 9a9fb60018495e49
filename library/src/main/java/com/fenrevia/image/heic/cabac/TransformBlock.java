/*
 * Holds one slice segment header and both parses and writes it. parseHeader reads fields in
 * bitstream order, each optional one gated by a flag in SequenceParams or TileInfo; a dependent
 * segment copies its slice-level fields from the last entry of picture.transforms instead of
 * reading them, and the method stops with false at any slice type other than 2. init prepares a
 * single intra slice at the picture's initial QP, and encode then writes a first segment's header
 * in parseHeader's field order with fixed values for most fields. LoopFilter reads the deblocking
 * fields kept here.
 */
package com.fenrevia.image.heic.cabac;

/**
 * Slice segment header (H.265 7.3.6.1): parsed by the decoder, written for one intra slice by the encoder.
 * The SAO, PPS and SPS flags are read from the fields that hold them (see SequenceParams and TileInfo).
 */
public final class TransformBlock {

    public int index;
    public int mode;
    int segmentAddress;
    int sliceAddress;
    int dependent;
    /**
     * Slice type 2 is intra; parseHeader accepts no other.
     */
    public int sliceType = 2;
    public int initType;
    public int sliceQp;
    int saoLuma;
    int saoChroma;
    int cbQpOffset;
    int crQpOffset;
    int chromaQpOffsets;
    int entryPointCount;
    int[] entryPointOffsets;
    int rowContexts;
    CodingTree savedContext;
    boolean contextSaved;
    /** deblocking: disabled flag, beta and tc offsets (twice the _div2 values), filtering across slices */
    int deblockingOff;
    int betaOffset;
    int tcOffset;
    int acrossSlices;
    public QuantParams unitParam = new QuantParams();

    /**
     * Reads the header; false when the slice cannot be decoded here (inter slices)
     */
    boolean parseHeader(final BitReader reader, final PictureDecoder picture, final SequenceParams sps,
                        final TileInfo pps, final int nalType, final int layerId) {
        final int first = reader.readBit();
        // NAL unit types 16..23 carry no_output_of_prior_pics_flag.
        if (nalType >= 16 && nalType <= 23) {
            reader.readBit(); // no_output_of_prior_pics_flag
        }
        reader.readUnsignedExpGolomb(); // slice_pic_parameter_set_id
        if (first == 0) {
            if (pps.sizeCode != 0) {
                dependent = reader.readBit();
            }
            // The address is ceilLog2(numCtbs) bits wide: 510 CTBs give 9 bits.
            segmentAddress = reader.readBits(BitReader.ceilLog2(sps.numCtbs));
        }
        if (dependent != 0) {
            final TransformBlock previous = picture.transforms.get(picture.transforms.size() - 1);
            // A dependent segment with no preceding header cannot be decoded.
            if (previous == null) {
                return false;
            }
            sliceAddress = previous.sliceAddress;
            sliceType = previous.sliceType;
            initType = previous.initType;
            sliceQp = previous.sliceQp;
            saoLuma = previous.saoLuma;
            saoChroma = previous.saoChroma;
            cbQpOffset = previous.cbQpOffset;
            crQpOffset = previous.crQpOffset;
            chromaQpOffsets = previous.chromaQpOffsets;
            deblockingOff = previous.deblockingOff;
            betaOffset = previous.betaOffset;
            tcOffset = previous.tcOffset;
            acrossSlices = previous.acrossSlices;
        } else {
            sliceAddress = segmentAddress;
            // Reserved bits, as many as pps.chromaFormat gives.
            reader.readBits(pps.chromaFormat); // slice_reserved_flag
            sliceType = reader.readUnsignedExpGolomb();
            if (sliceType != 2) {
                return false;
            }
            if (pps.heightCode != 0) {
                reader.readBit(); // pic_output_flag
            }
            if (sps.separateColourPlane != 0) {
                reader.readBits(2);
            }
            // NAL types 19 and 20 carry no picture order count or reference sets, so those fields
            // are read only for other types.
            if (nalType != 19 && nalType != 20) {
                skipPictureOrder(reader, sps);
            }
            if (sps.pcmEnabled != 0) {
                // Per-slice SAO luma and chroma flags, present only when sps.pcmEnabled is set.
                saoLuma = reader.readBit();
                if (sps.chromaIdc != 0) {
                    saoChroma = reader.readBit();
                }
            }
            sliceQp = pps.initQp + reader.readSignedExpGolomb();
            if (pps.deblockingDisabled != 0) {
                cbQpOffset = reader.readSignedExpGolomb();
                crQpOffset = reader.readSignedExpGolomb();
            }
            if (pps.chromaBitDepth != 0) {
                chromaQpOffsets = reader.readBit();
            }
            // The PPS values are the defaults, replaced only when the override flag is read and
            // set.
            deblockingOff = pps.tcOffsetFlag;
            betaOffset = pps.betaOffsetDiv;
            tcOffset = pps.tcOffsetDiv;
            if (pps.betaOffset != 0 && reader.readBit() != 0) {
                deblockingOff = reader.readBit();
                if (deblockingOff == 0) {
                    // Offsets are stored doubled, the form LoopFilter adds to Q: a coded -1
                    // becomes -2.
                    betaOffset = reader.readSignedExpGolomb() << 1;
                    tcOffset = reader.readSignedExpGolomb() << 1;
                }
            }
            acrossSlices = pps.loopFilterEnabled;
            // The across-slices flag is coded only when SAO or deblocking is active; otherwise it
            // keeps the PPS value.
            if (pps.loopFilterEnabled != 0 && (saoLuma != 0 || saoChroma != 0 || deblockingOff == 0)) {
                acrossSlices = reader.readBit();
            }
        }
        if (pps.tilesEnabled != 0 || pps.transformSkip != 0) {
            entryPointCount = reader.readUnsignedExpGolomb();
            if (entryPointCount > 0) {
                final int bits = reader.readUnsignedExpGolomb() + 1;
                entryPointOffsets = new int[entryPointCount];
                int sum = 0;
                for (int i = 0; i < entryPointCount; i++) {
                    // Offsets accumulate as running sums of each coded value plus one: coded 4 and
                    // 9 give 5 and 15.
                    sum += reader.readBits(bits) + 1;
                    entryPointOffsets[i] = sum;
                }
            }
            rowContexts = pps.transformSkip;
        }
        if (pps.cuQpDeltaEnabled != 0) {
            // Extension data: a length, then that many bytes, all skipped.
            for (int i = reader.readUnsignedExpGolomb(); i > 0; i--) {
                reader.readByte();
            }
        }
        initType = 0;
        return true;
    }

    /**
     * Reads and discards the picture order and reference picture fields so the reader lands on the
     * next field.
     */
    private static void skipPictureOrder(final BitReader reader, final SequenceParams sps) {
        reader.readBits(sps.coeffBits); // slice_pic_order_cnt_lsb
        if (reader.readBit() == 0) {
            // An explicitly coded short-term set is parsed into a throwaway RefPicSet.
            RefPicSet.parseRefPicSet(reader, sps, new RefPicSet(), sps.numShortTermRefSets, sps.refPicSets, true);
        } else if (sps.numShortTermRefSets > 1) {
            // Otherwise a set index follows, ceilLog2(count) bits wide, absent when only one set
            // exists.
            reader.readBits(BitReader.ceilLog2(sps.numShortTermRefSets));
        }
        if (sps.longTermRefPresent != 0) {
            final int fromSps = sps.numLongTermRefPics > 0 ? reader.readUnsignedExpGolomb() : 0;
            final int count = fromSps + reader.readUnsignedExpGolomb();
            for (int i = 0; i < count; i++) {
                if (i < fromSps) {
                    if (sps.numLongTermRefPics > 1) {
                        reader.readBits(BitReader.ceilLog2(sps.numLongTermRefPics));
                    }
                } else {
                    reader.readBits(sps.coeffBits);
                    reader.readBit();
                }
                // A set presence flag brings one more unsigned Exp-Golomb value, skipped.
                if (reader.readBit() != 0) {
                    reader.readUnsignedExpGolomb();
                }
            }
        }
        if (sps.temporalMvpEnabled != 0) {
            reader.readBit();
        }
    }

    /**
     * Sets up a whole-picture intra slice at the picture's initial QP
     */
    public void init(final TileInfo pps) {
        sliceType = 2;
        initType = 0;
        sliceQp = pps.initQp;
        segmentAddress = 0;
        sliceAddress = 0;
        dependent = 0;
    }

    /**
     * Writes the header of the first (and only) intra slice segment of an IDR picture
     */
    public void encode(final BitWriter writer, final SequenceParams sps, final TileInfo pps, final int nalType) {
        // The header is always written as the first segment of its picture.
        writer.writeBit(1); // first_slice_segment_in_pic_flag
        if (nalType >= 16 && nalType <= 23) {
            writer.writeBit(0);
        }
        writer.writeUnsignedExpGolomb(0);
        writer.writeZeroBits(pps.chromaFormat);
        writer.writeUnsignedExpGolomb(sliceType);
        if (pps.heightCode != 0) {
            // pic_output_flag is always written as 1 when present.
            writer.writeBit(1);
        }
        if (sps.pcmEnabled != 0) {
            writer.writeBit(saoLuma);
            if (sps.chromaIdc != 0) {
                writer.writeBit(saoChroma);
            }
        }
        writer.writeSignedExpGolomb(sliceQp - pps.initQp);
        if (pps.deblockingDisabled != 0) {
            writer.writeSignedExpGolomb(cbQpOffset);
            writer.writeSignedExpGolomb(crQpOffset);
        }
        if (pps.chromaBitDepth != 0) {
            writer.writeBit(chromaQpOffsets);
        }
        if (pps.betaOffset != 0) {
            // Override flag 0, so the PPS deblocking defaults apply.
            writer.writeBit(0);
        }
        // Same condition as parseHeader, with pps.tcOffsetFlag standing in for the slice's
        // deblocking flag because the override is never written.
        if (pps.loopFilterEnabled != 0 && (saoLuma != 0 || saoChroma != 0 || pps.tcOffsetFlag == 0)) {
            writer.writeBit(pps.loopFilterEnabled);
        }
        if (pps.tilesEnabled != 0 || pps.transformSkip != 0) {
            // Zero entry points and, below, zero extension length.
            writer.writeUnsignedExpGolomb(0);
        }
        if (pps.cuQpDeltaEnabled != 0) {
            writer.writeUnsignedExpGolomb(0);
        }
    }
}
