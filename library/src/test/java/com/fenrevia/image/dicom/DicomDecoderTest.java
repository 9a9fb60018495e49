/*
 * Builds minimal DICOM files in memory and checks that JDeli decodes them to the expected pixels.
 * u16 and element append little-endian fields to the shared buffer out, and dicom resets that
 * buffer and writes a whole file: the 128-byte preamble, the "DICM" magic, the transfer syntax,
 * photometric interpretation, rows, columns and bits allocated, then pixel data either raw or as
 * an encapsulated fragment. Because every dicom call starts with out.reset(), its returned array
 * must be used or copied before the next call reuses the buffer, and readsPastAnOtherDoubleElement
 * relies on that when it splices an extra element into a finished file.
 */
package com.fenrevia.image.dicom;

import static com.fenrevia.image.TestImages.*;

import com.fenrevia.image.ImageFormat;
import com.fenrevia.image.JDeli;
import com.fenrevia.image.Watermark;
import com.fenrevia.image.dicom.options.DicomMetadata;

import java.awt.image.BufferedImage;
import com.github.jaiimageio.jpeg2000.J2KImageWriteParam;
import java.io.ByteArrayOutputStream;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import org.junit.jupiter.api.Test;

class DicomDecoderTest {

    /**
     * The rows and columns elements write each size as a single low byte with a zero high byte, so
     * both must stay below 256.
     */
    private static final int W = 16, H = 8;

    /**
     * Shared by u16, element and dicom; dicom resets it, so only one file is ever being built at a
     * time.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * Writes the low byte and then the high byte, since ByteArrayOutputStream.write keeps only the
     * low 8 bits of its argument; for example, 0x7FE0 goes out as E0 7F.
     */
    private void u16(final int v) {
        out.write(v);
        out.write(v >> 8);
    }

    /**
     * An explicit VR little-endian element; a length of -1 leaves the value to the caller
     */
    private void element(final int group, final int element, final String vr, final byte[] value, final int length) {
        u16(group);
        u16(element);
        out.writeBytes(vr.getBytes());
        // VRs starting with "O" (OB, OW and OD here) take two reserved zero bytes and a 32-bit
        // length; all others take a 16-bit length. A length of -1 is written as FF FF FF FF, the
        // undefined length that the encapsulated pixel data uses.
        if (vr.startsWith("O")) {
            u16(0);
            u16(length);
            u16(length >> 16);
        } else {
            u16(length);
        }
        out.writeBytes(value);
    }

    /**
     * syntax becomes the transfer syntax UID (0002,0010) and bits becomes bits allocated
     * (0028,0100); encapsulated picks the fragment layout that compressed transfer syntaxes use.
     */
    private byte[] dicom(final String syntax, final int bits, final byte[] pixels, final boolean encapsulated) {
        out.reset();
        out.writeBytes(new byte[128]);
        out.writeBytes("DICM".getBytes());
        element(2, 0x10, "UI", syntax.getBytes(), syntax.length());
        // The photometric interpretation is padded with a space to 12 bytes so that its length is
        // even.
        element(0x28, 4, "CS", "MONOCHROME2 ".getBytes(), 12);
        element(0x28, 0x10, "US", new byte[]{H, 0}, 2);
        element(0x28, 0x11, "US", new byte[]{W, 0}, 2);
        element(0x28, 0x100, "US", new byte[]{(byte) bits, 0}, 2);
        // Pixel data of undefined length, then an empty first item (the basic offset table), one
        // item holding the whole compressed stream, and the sequence delimiter (FFFE,E0DD) with a
        // zero length.
        if (encapsulated) {
            element(0x7FE0, 0x10, "OB", new byte[0], -1);
            u16(0xFFFE);
            u16(0xE000);
            u16(0);
            u16(0);
            u16(0xFFFE);
            u16(0xE000);
            // + binds tighter than &, so the item length is pixels.length rounded up to even: a
            // 51-byte stream gets length 52, and the next line writes the one zero pad byte. The
            // high word can use pixels.length + 1 because clearing bit 0 never changes bits 16 and
            // up.
            u16(pixels.length + 1 & ~1);
            u16(pixels.length + 1 >> 16);
            out.writeBytes(pixels);
            out.writeBytes(new byte[pixels.length & 1]);
            u16(0xFFFE);
            u16(0xE0DD);
            u16(0);
            u16(0);
        } else {
            // Native pixel data as OW, with its length taken straight from the sample bytes.
            element(0x7FE0, 0x10, "OW", pixels, pixels.length);
        }
        return out.toByteArray();
    }

    @Test
    void readsRawAndCompressed() throws Exception {
        final BufferedImage grey = pattern(BufferedImage.TYPE_BYTE_GRAY, W, H);
        final BufferedImage grey16 = new BufferedImage(W, H, BufferedImage.TYPE_USHORT_GRAY);
        final byte[] raw8 = new byte[W * H], raw16 = new byte[W * H * 2];
        for (int i = 0; i < W * H; i++) {
            raw8[i] = (byte) grey.getRaster().getSample(i % W, i / W, 0);
            // With 128 pixels, i * 500 tops out at 127 * 500 = 63500, so each value fits in an
            // unsigned 16-bit sample; raw16 holds the same values low byte first.
            grey16.getRaster().setSample(i % W, i / W, 0, i * 500);
            raw16[2 * i] = (byte) (i * 500);
            raw16[2 * i + 1] = (byte) (i * 500 >> 8);
        }
        // Explicit VR little endian, uncompressed; the decoded image must match exactly (tolerance
        // 0), both at 8 and at 16 bits.
        check(dicom("1.2.840.10008.1.2.1", 8, raw8, false), grey, 0, DicomMetadata.class, ImageFormat.DICOM_IMAGE);
        check(dicom("1.2.840.10008.1.2.1", 16, raw16, false), grey16, 0, DicomMetadata.class, ImageFormat.DICOM_IMAGE);


        // lossless JPEG, 4 x 2, predictor 1 (left): differences 0 +1 0 -2 / 0 +2 0 0 under codes 0:"0" 1:"10" 2:"11"
        final byte[] lossless = {-1, -40, -1, -61, 0, 11, 8, 0, 2, 0, 4, 1, 1, 17, 0, -1, -60, 0, 22, 0, 1, 2,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, -1, -38, 0, 8, 1, 1, 0, 1, 0, 0, 0x56, -72, -1, -39};
        // The expected samples follow from the differences above: row one is 128, 128+1, 129+0,
        // 129-2; row two starts from the sample above it, 128+0, and then goes 130, 130, 130.
        final BufferedImage small = new BufferedImage(4, 2, BufferedImage.TYPE_BYTE_GRAY);
        small.getRaster().setPixels(0, 0, 4, 2, new int[]{128, 129, 129, 127, 128, 130, 130, 130});

        final ByteArrayOutputStream j2k = new ByteArrayOutputStream();
        final ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg2000").next();
        final J2KImageWriteParam param = (J2KImageWriteParam) writer.getDefaultWriteParam();
        // Writes a bare JPEG 2000 codestream without the JP2 file boxes, so the fragment holds
        // only the codestream.
        param.setWriteCodeStreamOnly(true);
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(j2k)) {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(grey, null, null), param);
        }

        // the inner decoder and the DICOM decoder each watermark
        final Object[][] cases = {{"1.2.840.10008.1.2.4.50", write(grey, "jpeg"), grey, 12},
                {"1.2.840.10008.1.2.4.90", j2k.toByteArray(), grey, 0}, {"1.2.840.10008.1.2.4.70", lossless, small, 0}};
        for (final Object[] c : cases) {
            final BufferedImage decoded = JDeli.read(dicom((String) c[0], 8, (byte[]) c[1], true));
            // The expected image goes through marked and then Watermark.optimiseImage, one step
            // for each of the two watermarking decoders.
            assertSamples(Watermark.optimiseImage(marked((BufferedImage) c[2], decoded)), decoded, (Integer) c[3]);
        }
    }

    @Test
    void readsPastAnOtherDoubleElement() throws Exception {
        final BufferedImage grey = pattern(BufferedImage.TYPE_BYTE_GRAY, W, H);
        final byte[] raw = new byte[W * H];
        for (int i = 0; i < W * H; i++) {
            raw[i] = (byte) grey.getRaster().getSample(i % W, i / W, 0);
        }
        final byte[] plain = dicom("1.2.840.10008.1.2.1", 8, raw, false);
        // an OD element (reserved bytes, 32-bit length) just before the pixel data element
        final int at = plain.length - raw.length - 12;
        out.reset();
        out.write(plain, 0, at);
        // The OD element (7FE0,0009) with 16 zero bytes goes through the "O" branch, so the
        // decoder has to skip it using its 32-bit length.
        element(0x7FE0, 9, "OD", new byte[16], 16);
        out.write(plain, at, plain.length - at);
        check(out.toByteArray(), grey, 0, DicomMetadata.class, ImageFormat.DICOM_IMAGE);
    }
}
