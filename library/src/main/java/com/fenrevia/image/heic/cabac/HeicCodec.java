/*
 * Reads and writes HEIC files on top of HeicBox, CodingTreeDecoder and HeicEncoder2. Each public
 * reading method parses the box tree again from its reader. decodeItem feeds an item's header
 * units and then its length-prefixed units to one CodingTreeDecoder, applies LoopFilter, converts
 * the planes into an 8-bit image and crops it by the clean aperture; grid items recurse into their
 * tiles, and decode then applies the item's turns and mirrors. encode pads the image to multiples
 * of 8, takes the coded units from HeicEncoder2 and writes ftyp, meta and mdat boxes around them,
 * with the mdat offset computed before the boxes are written.
 */
package com.fenrevia.image.heic.cabac;

import com.fenrevia.image.heic.data.HeicBox;
import com.fenrevia.image.heic.encoder.CabacEncoder;
import com.fenrevia.image.heic.encoder.HeicEncoder2;
import com.fenrevia.image.pixelio.BigEndianArrayReader;
import com.fenrevia.image.pixelio.ByteArrayWriter;
import com.fenrevia.image.utility.DataReader;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.IOException;
import java.util.List;

/**
 * The HEIC driver: finds the image item in the HEIF container, hands its HEVC units to the decoder and turns the
 * decoded planes into an image; and wraps the encoder's units into a HEIF file.
 */
public final class HeicCodec {

    private HeicCodec() {
    }

    /**
     * Decodes the primary image
     */
    public static BufferedImage decode(final DataReader reader) throws IOException {
        // The transformations are applied in the order the file lists them, each one to the result
        // of the previous one.
        final HeicBox file = HeicBox.readBoxes(reader);
        final int item = file.getPrimaryItem();
        BufferedImage image = decodeItem(file, item);
        for (final int[] t : file.getTransformations(item)) {
            image = transform(image, t[0], t[1]);
        }
        return image;
    }

    /** turns the image anticlockwise by quarter turns, or mirrors it (quarterTurns -1) about an axis */
    private static BufferedImage transform(final BufferedImage image, final int quarterTurns, final int axis) {
        // A zero turn returns the same image object and copies nothing.
        if (quarterTurns == 0) {
            return image;
        }
        final int w = image.getWidth(), h = image.getHeight();
        // Odd quarter turns swap width and height. In Java -1 % 2 is -1, so a mirror (quarterTurns
        // -1) keeps the size and falls to the default case below.
        final BufferedImage out = new BufferedImage(quarterTurns % 2 == 1 ? h : w, quarterTurns % 2 == 1 ? w : h,
                image.getType());
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                final int rgb = image.getRGB(x, y);
                // Case 1 sends (x, y) to (y, w - 1 - x): in a 4x2 image the top-right pixel (3, 0)
                // lands at (0, 0), which is an anticlockwise turn.
                switch (quarterTurns) {
                    case 1:
                        out.setRGB(y, w - 1 - x, rgb);
                        break;
                    case 2:
                        out.setRGB(w - 1 - x, h - 1 - y, rgb);
                        break;
                    case 3:
                        out.setRGB(h - 1 - y, x, rgb);
                        break;
                    default:
                        // A mirror with axis 1 reverses x and any other axis reverses y.
                        out.setRGB(axis == 1 ? w - 1 - x : x, axis == 1 ? y : h - 1 - y, rgb);
                }
            }
        }
        return out;
    }

    /**
     * Decodes the thumbnail of the primary image, or returns null when the file has none
     */
    public static BufferedImage decodeThumbnail(final DataReader reader) throws IOException {
        final HeicBox file = HeicBox.readBoxes(reader);
        // Only the first thmb reference to the primary item is decoded.
        final List<Integer> thumbnails = file.getReferencesTo("thmb", file.getPrimaryItem());
        return thumbnails.isEmpty() ? null : decodeItem(file, thumbnails.get(0));
    }

    /**
     * Width and height of the primary image from its ispe property
     */
    public static Rectangle readDimension(final DataReader reader) throws IOException {
        final HeicBox file = HeicBox.readBoxes(reader);
        final Rectangle clap = file.getCleanAperture(file.getPrimaryItem());
        // The clean aperture size, when present, takes the place of the ispe size; with neither
        // the method returns null.
        final int[] size = clap != null ? new int[]{clap.width, clap.height} : file.getSize(file.getPrimaryItem());
        if (size == null) {
            return null;
        }
        boolean across = false;
        for (final int[] t : file.getTransformations(file.getPrimaryItem())) {
            // Each odd quarter turn toggles the swap, so two odd turns (90 then 270) cancel and
            // mirrors never swap.
            across ^= t[0] % 2 == 1;
        }
        return across ? new Rectangle(size[1], size[0]) : new Rectangle(size[0], size[1]);
    }

    private static BufferedImage decodeItem(final HeicBox file, final int item) throws IOException {
        final String type = file.getItemType(item);
        // Grid items recurse into their tiles, and any type other than grid or hvc1 throws.
        if ("grid".equals(type)) {
            return decodeGrid(file, item);
        }
        if (!"hvc1".equals(type)) {
            throw new IOException("Unsupported HEIF item type " + type);
        }
        // One decoder per item. The hvcC header units are decoded first, so the parameter sets are
        // in place before any slice arrives.
        final CodingTreeDecoder decoder = new CodingTreeDecoder();
        decoder.picture = new PictureDecoder();
        for (final byte[] nal : file.getHeaderNals(item)) {
            decodeNal(decoder, ParameterBlock.read(new BigEndianArrayReader(nal), nal.length));
        }
        final byte[] data = file.getItemData(item);
        final BigEndianArrayReader units = new BigEndianArrayReader(data);
        final int lengthSize = file.getNalLengthSize(item);
        // Each unit has a big-endian length of lengthSize bytes in front of it: with lengthSize 4,
        // the bytes 00 00 01 2C give 300. The loop ends once fewer than lengthSize bytes remain.
        while (units.getPosition() + lengthSize <= data.length) {
            int length = 0;
            for (int i = 0; i < lengthSize; i++) {
                length = length << 8 | units.readUnsignedByte();
            }
            decodeNal(decoder, ParameterBlock.read(units, length));
        }
        // Filtering runs once, after every slice has been decoded, and the item's clean aperture
        // is applied after the conformance window crop.
        LoopFilter.apply(decoder.picture, decoder.sps, decoder.pps);
        final BufferedImage image = toImage(decoder.picture, decoder.sps);
        final Rectangle clap = file.getCleanAperture(item);
        return clap == null ? image : crop(image, clap);
    }

    private static void decodeNal(final CodingTreeDecoder decoder, final ParameterBlock block) {
        // Types 32, 33 and 34 are the video, sequence and picture parameter sets. Types up to 21
        // go to slice decoding, and all other types are skipped.
        if (block.type == 32) {
            decoder.parseVps(block.payload);
        } else if (block.type == 33) {
            decoder.parseSps(block.payload);
        } else if (block.type == 34) {
            decoder.parsePps(block.payload);
        } else if (block.type <= 21) {
            decoder.decodeSlice(block);
        }
    }

    /**
     * A grid item: the tiles named by its dimg references, placed row by row
     */
    private static BufferedImage decodeGrid(final HeicBox file, final int item) throws IOException {
        final byte[] grid = file.getItemData(item);
        // The ImageGrid payload has version, flags, rows_minus_one and columns_minus_one bytes;
        // bit 0 of the flags selects 32-bit rather than 16-bit output width and height fields.
        final int columns = (grid[3] & 255) + 1;
        final boolean large = (grid[1] & 1) != 0;
        final int width = large ? (grid[4] & 255) << 24 | (grid[5] & 255) << 16 | (grid[6] & 255) << 8 | grid[7] & 255
                : (grid[4] & 255) << 8 | grid[5] & 255;
        final int height = large ? (grid[8] & 255) << 24 | (grid[9] & 255) << 16 | (grid[10] & 255) << 8 | grid[11] & 255
                : (grid[6] & 255) << 8 | grid[7] & 255;
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        final int[] tiles = file.getReferencesFrom("dimg", item);
        int x = 0, y = 0, rowHeight = 0;
        // Tiles go left to right. After every columns tiles, x returns to 0 and y advances by the
        // last tile's height: with 2 columns of 512x512 tiles, tile 2 is drawn at (0, 512). Tiles
        // that reach past the output size are clipped by drawImage.
        for (int i = 0; i < tiles.length; i++) {
            final BufferedImage tile = decodeItem(file, tiles[i]);
            image.createGraphics().drawImage(tile, x, y, null);
            rowHeight = tile.getHeight();
            x += tile.getWidth();
            if ((i + 1) % columns == 0) {
                x = 0;
                y += rowHeight;
            }
        }
        return image;
    }

    /**
     * Converts the decoded planes to RGB and crops them to the conformance window
     */
    private static BufferedImage toImage(final PictureDecoder picture, final SequenceParams sps) {
        // the converters take 8-bit samples
        for (int c = 0; c < 3 && picture.planes[c] != null; c++) {
            // Samples deeper than 8 bits are rounded down to 8 bits in place, and planes missing
            // after luma stop the loop. Example for 10 bits: shift 2, and 1023 gives (1023 + 2) >>
            // 2 = 256, which is clamped to 255.
            final int shift = (c == 0 ? sps.bitDepthLuma : sps.bitDepthChroma) - 8;
            for (int i = 0; shift > 0 && i < picture.planes[c].length; i++) {
                picture.planes[c][i] = Math.min(255, (picture.planes[c][i] + (1 << (shift - 1))) >> shift);
            }
        }
        final BufferedImage full;
        // 0 is monochrome, 2 is 4:2:2, 3 is 4:4:4, and any other value is converted as 4:2:0.
        switch (picture.getChromaFormat()) {
            case 0:
                full = new BufferedImage(picture.width, picture.height, BufferedImage.TYPE_BYTE_GRAY);
                final byte[] gray = ((DataBufferByte) full.getRaster().getDataBuffer()).getData();
                for (int i = 0; i < gray.length; i++) {
                    gray[i] = (byte) picture.planes[0][i];
                }
                break;
            case 2:
                full = BitReader.yuv422ToImage(picture);
                break;
            case 3:
                full = BitReader.yuvToImage(picture);
                break;
            default:
                full = BitReader.yuv420ToImage(picture);
        }
        final Rectangle crop = sps.getConformanceWindow();
        // When the window covers the whole picture the decoded image is returned without a copy.
        if (crop.width == full.getWidth() && crop.height == full.getHeight()) {
            return full;
        }
        return crop(full, crop);
    }

    private static BufferedImage crop(final BufferedImage full, final Rectangle crop) {
        final BufferedImage image = new BufferedImage(crop.width, crop.height, full.getType());
        // Drawing at the negative window origin moves the window's top-left to (0, 0), and the
        // smaller target clips the rest.
        image.createGraphics().drawImage(full, -crop.x, -crop.y, null);
        return image;
    }

    /**
     * Encodes the image as one HEVC intra picture and writes it as a HEIC file
     */
    public static void encode(final BufferedImage image, final ByteArrayWriter out) {
        // HEVC codes whole minimum coding blocks (8x8): the edges are repeated up to them and cropped again, by the
        // conformance window in whole chroma units and by the clap property to an odd width or height
        final int width = image.getWidth(), height = image.getHeight();
        // -width & 7 is the distance up to the next multiple of 8: width 13 gives 3, so the coded
        // width is 16.
        final int padRight = -width & 7, padBottom = -height & 7;
        final BufferedImage coded = padRight + padBottom == 0 ? image : pad(image, width + padRight, height + padBottom);
        final List<byte[]> nals = HeicEncoder2.encodeImage(coded);
        if (coded != image) {
            // The padding is halved into chroma units of two luma samples each, which removes only
            // an even number: pad 3 becomes 1 unit, so the window leaves 14 columns and clap
            // removes the odd last one.
            nals.set(1, withConformanceWindow(nals.get(1), padRight / 2, padBottom / 2));
        }
        // The last unit is the slice; the first three are written into hvcC as unit types 32, 33
        // and 34.
        final byte[] slice = nals.get(nals.size() - 1);
        final ByteArrayWriter ipco = new ByteArrayWriter();
        final ByteArrayWriter hvcc = new ByteArrayWriter();
        hvcc.writeByte(1);
        final byte[] sps = nals.get(1);
        // Bytes 3..14 of the SPS unit come after its two-byte unit header and first payload byte,
        // and hvcC repeats them as the general profile, compatibility, constraint and level
        // fields.
        for (int i = 3; i < 15; i++) {
            hvcc.writeByte(sps[i]);
        }
        // Fixed hvcC fields with reserved bits set: spatial segmentation and parallelism 0, chroma
        // format 1, and both bit depths at 8 (minus-8 value 0).
        hvcc.writeShort(0xF000);
        hvcc.writeByte(0xFC);
        hvcc.writeByte(0xFC | 1);
        hvcc.writeByte(0xF8);
        hvcc.writeByte(0xF8);
        hvcc.writeShort(0);
        // Average frame rate 0, one temporal layer, temporal id nested, and lengthSizeMinusOne 3.
        // The 4-byte lengths declared here match the single length prefix written in mdat.
        hvcc.writeByte(1 << 3 | 1 << 2 | 3);
        hvcc.writeByte(3);
        for (int i = 0; i < 3; i++) {
            final byte[] nal = nals.get(i);
            // The top bit marks each array as complete, the low bits hold the unit type, and every
            // array holds exactly one unit.
            hvcc.writeByte(0x80 | (32 + i));
            hvcc.writeShort(1);
            hvcc.writeShort(nal.length);
            hvcc.write(nal);
        }
        box(ipco, "hvcC", hvcc);
        final ByteArrayWriter ispe = fullBox(0);
        // ispe gives the size after the conformance window, which rounds odd sizes up to even: 13
        // becomes 14.
        ispe.writeInt(width + (width & 1));
        ispe.writeInt(height + (height & 1));
        box(ipco, "ispe", ispe);
        // the colours are full-range BT.601 YCbCr (BitReader.fromImage)
        final ByteArrayWriter colr = new ByteArrayWriter();
        // In the nclx payload the top bit of the last byte is the full-range flag.
        colr.writeInt(HeicBox.toType("nclx"));
        colr.writeShort(2);
        colr.writeShort(2);
        colr.writeShort(6);
        colr.writeByte(0x80);
        box(ipco, "colr", colr);
        // Clean aperture width and height are written as fractions over 1, and the offsets as
        // -(odd)/2. For width 13 coded as 14, the centre moves half a sample left, so the window
        // keeps columns 0..12.
        final ByteArrayWriter clap = new ByteArrayWriter();
        clap.writeInt(width);
        clap.writeInt(1);
        clap.writeInt(height);
        clap.writeInt(1);
        clap.writeInt(-(width & 1));
        clap.writeInt(2);
        clap.writeInt(-(height & 1));
        clap.writeInt(2);
        box(ipco, "clap", clap);

        final ByteArrayWriter iprp = new ByteArrayWriter();
        box(iprp, "ipco", ipco);
        // One association entry, for item 1, with 4 properties. The 1-based indices follow ipco
        // order (hvcC, ispe, colr, clap), and the top bit marks hvcC and clap as essential.
        final ByteArrayWriter ipma = fullBox(0);
        ipma.writeInt(1);
        ipma.writeShort(1);
        ipma.writeByte(4);
        ipma.writeByte(0x81);
        ipma.writeByte(0x02);
        ipma.writeByte(0x03);
        ipma.writeByte(0x84);
        box(iprp, "ipma", ipma);

        // Handler box: pre_defined 0, handler pict, three reserved words and an empty name.
        final ByteArrayWriter hdlr = fullBox(0);
        hdlr.writeInt(0);
        hdlr.writeInt(HeicBox.toType("pict"));
        hdlr.writeInt(0);
        hdlr.writeInt(0);
        hdlr.writeInt(0);
        hdlr.writeByte(0);
        final ByteArrayWriter pitm = fullBox(0);
        pitm.writeShort(1);
        // infe version 2 gives item 1 the type hvc1, with protection index 0 and an empty name;
        // pitm and iloc refer to the same item 1.
        final ByteArrayWriter infe = fullBox(2);
        infe.writeShort(1);
        infe.writeShort(0);
        infe.writeInt(HeicBox.toType("hvc1"));
        infe.writeByte(0);
        final ByteArrayWriter iinf = fullBox(0);
        iinf.writeShort(1);
        box(iinf, "infe", infe);

        final ByteArrayWriter ftyp = new ByteArrayWriter();
        ftyp.writeInt(HeicBox.toType("heic"));
        ftyp.writeInt(0);
        ftyp.writeInt(HeicBox.toType("mif1"));
        ftyp.writeInt(HeicBox.toType("heic"));
        // The iloc box is 30 bytes: box header, full box header, size byte pair, item count, item
        // ID, data reference index, extent count, and a 4-byte offset and length.
        final int ilocSize = 8 + 4 + 2 + 2 + 2 + 2 + 2 + 4 + 4;
        final ByteArrayWriter meta = fullBox(0);
        box(meta, "hdlr", hdlr);
        box(meta, "pitm", pitm);
        box(meta, "iinf", iinf);
        box(meta, "iprp", iprp);
        // The absolute file offset of the mdat payload. meta is measured here before iloc is
        // added, so ilocSize has to match the bytes written below, or every offset shifts.
        final int mdatData = 8 + ftyp.size() + 8 + meta.size() + ilocSize + 8;
        final ByteArrayWriter iloc = fullBox(0);
        // Offset and length fields are 4 bytes each, and the base offset is absent.
        iloc.writeByte(0x44);
        iloc.writeByte(0);
        iloc.writeShort(1);
        iloc.writeShort(1);
        iloc.writeShort(0);
        iloc.writeShort(1);
        iloc.writeInt(mdatData);
        // The extent covers the 4-byte length prefix and the slice, matching lengthSizeMinusOne 3
        // in hvcC.
        iloc.writeInt(slice.length + 4);
        box(meta, "iloc", iloc);

        box(out, "ftyp", ftyp);
        box(out, "meta", meta);
        // The mdat box is written by hand so that its payload starts exactly at mdatData.
        out.writeInt(8 + 4 + slice.length);
        out.writeInt(HeicBox.toType("mdat"));
        out.writeInt(slice.length);
        out.write(slice);
    }

    private static BufferedImage pad(final BufferedImage image, final int width, final int height) {
        // Edge replication: coordinates past the source clamp to its last column or row, and
        // TYPE_INT_RGB drops any alpha.
        final BufferedImage padded = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                padded.setRGB(x, y, image.getRGB(Math.min(x, image.getWidth() - 1), Math.min(y, image.getHeight() - 1)));
            }
        }
        return padded;
    }

    /** the sequence parameter set unit again, with the conformance window (right, bottom) in chroma units */
    private static byte[] withConformanceWindow(final byte[] nal, final int right, final int bottom) {
        final SequenceParams sps = new SequenceParams();
        // The SPS payload is parsed past its two-byte unit header, given the new window, and
        // written again behind a fresh header of type 33.
        sps.parseHeader(new BitReader(java.util.Arrays.copyOfRange(nal, 2, nal.length)), new PictureDecoder());
        sps.setConformanceWindow(right, bottom);
        final CabacEncoder writer = new CabacEncoder();
        ParameterBlock.write(writer, 33, 0, 0);
        sps.writeHeader(writer);
        // The writer is aligned and flushed before getBytes so that the final partial byte is
        // included.
        writer.alignOutput();
        writer.flush();
        return writer.getBytes();
    }

    private static ByteArrayWriter fullBox(final int version) {
        final ByteArrayWriter box = new ByteArrayWriter();
        // The version goes in the top byte, with 24 zero flag bits after it.
        box.writeInt(version << 24);
        return box;
    }

    private static void box(final ByteArrayWriter parent, final String type, final ByteArrayWriter content) {
        // The box size counts the 8-byte header as well as the content.
        parent.writeInt(8 + content.size());
        parent.writeInt(HeicBox.toType(type));
        parent.write(content.toByteArray());
    }
}
