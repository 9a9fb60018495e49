/*
 * Builds a minimal PDF by hand, with one page per image, where each page draws a single image
 * XObject scaled to fill a MediaBox the size of the image in pixels. Both write methods reset
 * state through init, write the header, call appendImage once per image, and finish with
 * writeCatalogPagesXref. That last step writes the catalog, the page tree and the cross-reference
 * table from the recorded offsets. Object numbers come only from addToOffsets, so objects must be
 * written in the fixed order page, resources, content, image, optional soft mask, because
 * references computed as objectNumber plus one or two rely on that order.
 */
package com.fenrevia.image.utility;

import com.fenrevia.image.tiff.TiffDecoder;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.jpedal.io.filter.Flate;

/**
 * Converts a BufferedImage or the pages of a Tiff file to a PDF.
 *
 * @deprecated this class should not be used.
 */
@Deprecated(since = "2023.12")
public class TiffToPdf {

    /**
     * Byte offset of each object, where index i holds object i+1; the first two slots belong to
     * the catalog and page tree and are filled in only at the end.
     */
    private final List<Integer> offsets = new ArrayList<>();
    /**
     * Object numbers of the page objects in output order, later listed as Kids of page tree object
     * 2.
     */
    private final List<Integer> pages = new ArrayList<>();

    /**
     * objectNumber is the last number handed out; imageIndex numbers the /Im names so a page's
     * resource dictionary and content stream name the same image.
     */
    private int objectNumber, imageIndex;

    private static final String STREAM = "stream\n",
            ENDSTREAM = "\nendstream\n",
            ENDOBJ = "endobj\n";

    /**
     * Writes a one page PDF; a null image is rejected before the output file is created, and the
     * writer is closed even if encoding fails.
     */
    public void write(final BufferedImage image, final File pdfFile) throws IOException {
        if (image != null) {
            // Resetting lets a reused instance start again with empty lists and the first page at
            // object 3.
            init();

            final WriterFileBig writer = new WriterFileBig(pdfFile);

            try {
                writer.write("%PDF-1.6\n".getBytes());
                appendImage(image, writer);
                writeCatalogPagesXref(writer);
            } finally {
                writer.close();
            }
        } else {
            throw new IllegalArgumentException("BufferedImage must not be null.");
        }
    }

    /**
     * Writes every page of a Tiff file as its own PDF page, in page order; a missing file raises
     * FileNotFoundException before any output is created.
     */
    public void write(final File imageFile, final File pdfFile) throws Exception {

        if (imageFile.exists()) {

            try (final FileInputStream fis = new FileInputStream(imageFile)) {

                final byte[] buffer = new byte[Math.min(140, (int) imageFile.length())];
                fis.read(buffer);
            }

            final RandomAccessFile fileAccess = new RandomAccessFile(imageFile, "r");

            try {
                final TiffDecoder decoder = new TiffDecoder();
                decoder.read(fileAccess);

                init();

                final WriterFileBig writer = new WriterFileBig(pdfFile);

                try {
                    writer.write("%PDF-1.6\n".getBytes());

                    // Pages are requested from the decoder starting at 1, up to and including
                    // getPageCount.
                    for (int i = 1; i <= decoder.getPageCount(); i++) {
                        final BufferedImage image = decoder.read(i);
                        appendImage(image, writer);
                    }

                    writeCatalogPagesXref(writer);
                } finally {
                    writer.close();
                }
            } finally {
                fileAccess.close();
            }
        } else {
            throw new FileNotFoundException("Unable to find image file. " + imageFile.getAbsolutePath());
        }
    }

    /**
     * Clears state from a previous run and reserves objects 1 and 2 with placeholder offsets, so
     * the first page object gets number 3.
     */
    private void init() {
        offsets.clear();
        pages.clear();

        objectNumber = 0;
        imageIndex = 0;

        for (int i = 0; i < 2; i++) {
            addToOffsets(0);
        }
    }

    /**
     * Writes the four or five objects of one page; for a first page with alpha these are 3 page, 4
     * resources, 5 content, 6 image and 7 soft mask, and the next page then starts at 8.
     */
    private void appendImage(final BufferedImage image, final DataWriter writer) throws IOException {

        writePage(writer, image.getWidth(), image.getHeight());
        writeResources(writer);

        writeContentStream(writer, image);
        writeXObject(writer, image);

        imageIndex++;
    }

    /**
     * Writes the page object with a MediaBox of the image size in points, referring to the
     * resources and content objects that follow it.
     */
    private void writePage(final DataWriter writer, final int imageWidth, final int imageHeight) throws IOException {

        // addToOffsets increments objectNumber, so the page's own number is read only after this
        // call.
        addToOffsets(writer.getLength());
        pages.add(objectNumber);

        // These numbers hold only while writeResources and writeContentStream write the next two
        // objects.
        final int resources = objectNumber + 1;
        final int content = objectNumber + 2;

        final String sb = toObj(objectNumber) + "\n" + "<</Type /Page /Parent 2 0 R /MediaBox [0 0 " +
                imageWidth + ' ' + imageHeight + "] /Rotate 0 /Resources " +
                (toRef(resources)) + " /Contents " + toRef(content) + ">>\n" +
                ENDOBJ;

        writer.write(sb.getBytes());
    }

    private void writeResources(final DataWriter writer) throws IOException {

        addToOffsets(writer.getLength());

        // Here objectNumber + 2 skips the content stream and points at the image XObject written
        // after it.
        final String sb = toObj(objectNumber) + "\n" + "<</XObject <</Im" + imageIndex + ' ' + toRef(objectNumber + 2) +
                ">>" + " >>" + ENDOBJ;

        writer.write(sb.getBytes());
    }

    /**
     * The dictionary is built first; the type handler appends /Length, filter and colour space and
     * returns the compressed bytes, and only then are header and stream written.
     */
    private void writeXObject(final DataWriter writer, final BufferedImage image) throws IOException {

        addToOffsets(writer.getLength());

        final StringBuilder sb = new StringBuilder();
        sb.append(toObj(objectNumber)).append('\n');
        sb.append("<< /Type /XObject /Subtype /Image /Name /X");
        sb.append(" /Width ").append(image.getWidth()).append(" /Height ").append(image.getHeight());

        byte[] pixels, alphas = null;
        // Types with alpha fill a separate buffer, one byte per pixel, for the soft mask; all
        // other types produce RGB or gray data without a mask.
        switch (image.getType()) {
            case BufferedImage.TYPE_BYTE_GRAY:
                pixels = handleByteGray(image, sb);
                break;
            case BufferedImage.TYPE_BYTE_BINARY:
                pixels = handleByteBinary(image, sb);
                break;
            case BufferedImage.TYPE_4BYTE_ABGR_PRE:
            case BufferedImage.TYPE_4BYTE_ABGR:
                alphas = new byte[image.getWidth() * image.getHeight()];
                pixels = handle4ByteABGR(image, alphas, sb);
                break;
            case BufferedImage.TYPE_INT_ARGB:
            case BufferedImage.TYPE_INT_ARGB_PRE:
                alphas = new byte[image.getWidth() * image.getHeight()];
                pixels = handleIntARGB(image, alphas, sb);
                break;
            default:
                pixels = handleDefault(image, sb);
                break;
        }

        writer.write(sb.toString().getBytes());
        writer.write(STREAM.getBytes());
        writer.write(pixels);
        writer.write(ENDSTREAM.getBytes());
        writer.write(ENDOBJ.getBytes());

        // The soft mask must come directly after the image, because the image dictionary already
        // refers to it as objectNumber + 1.
        if (alphas != null) {
            alphas = Flate.encode(alphas, 9);
            writeSmask(writer, image, alphas);
        }
    }

    /**
     * Converts the image to 8 bit RGB through grabPixels and compresses it.
     */
    private static byte[] handleDefault(final BufferedImage image, final StringBuilder sb) {

        byte[] pixels = grabPixels(image);
        pixels = Flate.encode(pixels, 9);

        sb.append(" /Length ").append(pixels.length);
        sb.append(" /Filter /FlateDecode /ColorSpace /DeviceRGB /BitsPerComponent 8 >>\n");

        return pixels;
    }

    /**
     * TYPE_4BYTE_ABGR stores each pixel as alpha, blue, green, red bytes, so byte 0 goes to the
     * alpha buffer and bytes 3, 2, 1 are written as red, green, blue.
     */
    private byte[] handle4ByteABGR(final BufferedImage image, final byte[] alphas, final StringBuilder sb) {

        int outPos = 0;
        int alphaPos = 0;
        int inPos = 0;

        byte[] pixels = new byte[image.getWidth() * image.getHeight() * 3];

        final byte[] temp = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();

        final int count = image.getWidth() * image.getHeight();

        for (int i = 0; i < count; i++) {
            alphas[alphaPos++] = temp[inPos];
            pixels[outPos++] = temp[inPos + 3];
            pixels[outPos++] = temp[inPos + 2];
            pixels[outPos++] = temp[inPos + 1];
            inPos += 4;
        }

        pixels = Flate.encode(pixels, 9);

        sb.append(" /Length ").append(pixels.length);
        // The soft mask will be the next object, written by writeSmask after this stream.
        sb.append(" /SMask ").append(toRef(objectNumber + 1));
        sb.append(" /Filter /FlateDecode /ColorSpace /DeviceRGB /BitsPerComponent 8 >>\n");
        return pixels;
    }

    /**
     * Each int is split as alpha, red, green, blue; for example 0x80FF2010 gives alpha 0x80 and
     * RGB bytes FF 20 10.
     */
    private byte[] handleIntARGB(final BufferedImage image, final byte[] alphas, final StringBuilder sb) {

        int outPos = 0;
        int alphaPos = 0;

        byte[] pixels = new byte[image.getWidth() * image.getHeight() * 3];

        final int[] pixInts = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();

        final int count = image.getWidth() * image.getHeight();

        for (int i = 0; i < count; i++) {
            final byte[] argb = intToBytes(pixInts[i]);
            alphas[alphaPos++] = argb[0];
            pixels[outPos++] = argb[1];
            pixels[outPos++] = argb[2];
            pixels[outPos++] = argb[3];
        }

        pixels = Flate.encode(pixels, 9);

        sb.append(" /Length ").append(pixels.length);
        sb.append(" /SMask ").append(toRef(objectNumber + 1));
        sb.append(" /Filter /FlateDecode /ColorSpace /DeviceRGB /BitsPerComponent 8 >>\n");
        return pixels;
    }

    /**
     * Packed gray data is passed on unchanged, with BitsPerComponent taken from the colour model's
     * pixel size; each TYPE_BYTE_BINARY raster row starts on a byte boundary, as PDF rows do.
     */
    private static byte[] handleByteBinary(final BufferedImage image, final StringBuilder sb) {

        byte[] pixels = grabPixels(image);
        pixels = Flate.encode(pixels, 9);

        sb.append(" /Length ").append(pixels.length);
        sb.append(" /BitsPerComponent ").append(image.getColorModel().getPixelSize());
        sb.append(" /Filter /FlateDecode /ColorSpace /DeviceGray >>\n");
        return pixels;
    }

    /**
     * Gray bytes are used as they are, one byte per pixel.
     */
    private static byte[] handleByteGray(final BufferedImage image, final StringBuilder sb) {

        byte[] pixels = grabPixels(image);
        pixels = Flate.encode(pixels, 9);

        sb.append(" /Length ").append(pixels.length);
        sb.append(" /Filter /FlateDecode /ColorSpace /DeviceGray /BitsPerComponent 8 >>\n");
        return pixels;
    }

    /**
     * Writes the alpha bytes, Flate-compressed by the caller, as a DeviceGray image of the same
     * size; /Length is the compressed length.
     */
    private void writeSmask(final DataWriter writer, final BufferedImage image, final byte[] alphas) throws IOException {

        addToOffsets(writer.getLength());

        final String sb =
                toObj(objectNumber) + "\n" +
                        "<< /Type /XObject /Subtype /Image /Name /X /Width " + image.getWidth() + " /Height " + image.getHeight() +
                        (image.isAlphaPremultiplied() ? " /Matte [0 0 0]" : "") +
                        " /Length " + alphas.length + " /Filter /FlateDecode /ColorSpace /DeviceGray /BitsPerComponent 8 >>\n";

        writer.write(sb.getBytes());
        writer.write(STREAM.getBytes());
        writer.write(alphas);
        writer.write(ENDSTREAM.getBytes());
        writer.write(ENDOBJ.getBytes());
    }

    /**
     * Writes the page's content stream, which scales the unit square to width by height and draws
     * the image named /Im plus imageIndex.
     */
    private void writeContentStream(final DataWriter writer, final BufferedImage image) throws IOException {

        addToOffsets(writer.getLength());

        final String conSB = "q\n" + image.getWidth() + " 0 0 " + image.getHeight() + " 0 0 cm\n/Im" + imageIndex + " Do\nQ\n";

        final byte[] contents = conSB.getBytes();

        // /Length counts the plain operator bytes, since this stream has no filter.
        final String sb = toObj(objectNumber) + "\n" + "<</Length " + contents.length + ">>\n";

        writer.write(sb.getBytes());
        writer.write(STREAM.getBytes());
        writer.write(contents);
        writer.write(ENDSTREAM.getBytes());
        writer.write(ENDOBJ.getBytes());
    }

    /**
     * Hands out the next object number and records where its object starts; after init
     * objectNumber is 2, so the first call yields object 3 at index 2 of offsets.
     */
    private void addToOffsets(final int position) {
        objectNumber++;
        offsets.add(position);
    }

    private static String toRef(final int objNum) {
        return objNum + " 0 R";
    }

    private static String toObj(final int objNum) {
        return objNum + " 0 obj";
    }

    /**
     * Returns three bytes per pixel in red, green, blue order for colour types, or the raster's
     * own bytes for binary and gray images.
     */
    private static byte[] grabPixels(final BufferedImage image) {
        final byte[] raw;
        switch (image.getType()) {
            case BufferedImage.TYPE_INT_RGB:
                raw = handleIntRGB(image);
                break;
            case BufferedImage.TYPE_INT_BGR:
                raw = handleIntBGR(image);
                break;
            case BufferedImage.TYPE_3BYTE_BGR:
                raw = handle3ByteBGR(image);
                break;
            case BufferedImage.TYPE_BYTE_BINARY:
            case BufferedImage.TYPE_BYTE_GRAY:
                // The raster array itself is returned, not a copy.
                raw = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
                break;
            default:
                raw = handleDefault(image);
                break;
        }

        return raw;
    }

    /**
     * Drawing onto a new TYPE_INT_RGB image turns any colour model into plain RGB ints, which are
     * then unpacked to three bytes each.
     */
    private static byte[] handleDefault(final BufferedImage image) {
        final byte[] raw = new byte[image.getWidth() * image.getHeight() * 3];//RGB

        final BufferedImage drawnImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        drawnImage.createGraphics().drawImage(image, 0, 0, null);

        final int[] pixInts = ((DataBufferInt) drawnImage.getRaster().getDataBuffer()).getData();

        int p = 0;
        final int count = image.getWidth() * image.getHeight();

        for (int i = 0; i < count; i++) {
            final byte[] rgb = intToBytes(pixInts[i]);
            raw[p++] = rgb[1];
            raw[p++] = rgb[2];
            raw[p++] = rgb[3];
        }

        return raw;
    }

    /**
     * TYPE_3BYTE_BGR stores blue, green, red per pixel, so each triple is reversed to red, green,
     * blue.
     */
    private static byte[] handle3ByteBGR(final BufferedImage image) {
        final int ih = image.getHeight();
        final int iw = image.getWidth();

        final byte[] raw = new byte[ih * iw * 3];
        final byte[] pixelBytes = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();

        int pixelIndex = 0;
        int p = 0;

        for (int i = 0; i < ih; i++) {
            for (int j = 0; j < iw; j++) {
                raw[p++] = pixelBytes[pixelIndex + 2];
                raw[p++] = pixelBytes[pixelIndex + 1];
                raw[p++] = pixelBytes[pixelIndex];
                pixelIndex += 3;
            }
        }

        return raw;
    }

    /**
     * TYPE_INT_BGR keeps red in the low byte, so bytes 3, 2, 1 of each int give red, green, blue.
     */
    private static byte[] handleIntBGR(final BufferedImage image) {
        final int ih = image.getHeight();
        final int iw = image.getWidth();

        final byte[] raw = new byte[ih * iw * 3];
        int p = 0;

        final int[] pixInts = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();

        int pixelIndex = 0;
        for (int i = 0; i < ih; i++) {
            for (int j = 0; j < iw; j++) {
                final byte[] bgr = intToBytes(pixInts[pixelIndex]);
                raw[p++] = bgr[3];
                raw[p++] = bgr[2];
                raw[p++] = bgr[1];
                pixelIndex++;
            }
        }

        return raw;
    }

    /**
     * TYPE_INT_RGB packs 0x00RRGGBB, so byte 0 is skipped and bytes 1 to 3 are red, green, blue.
     */
    private static byte[] handleIntRGB(final BufferedImage image) {
        final int ih = image.getHeight();
        final int iw = image.getWidth();
        final int dim = ih * iw;

        int p = 0;

        final byte[] raw = new byte[ih * iw * 3];

        final int[] pixInts = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();

        int pixelIndex = 0;
        for (int i = 0; i < dim; i++) {
            final byte[] rgb = intToBytes(pixInts[pixelIndex]);
            raw[p++] = rgb[1];
            raw[p++] = rgb[2];
            raw[p++] = rgb[3];
            pixelIndex++;
        }

        return raw;
    }

    /**
     * Splits an int into four bytes, most significant first.
     */
    private static byte[] intToBytes(final int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /**
     * Catalog and page tree go last so their offsets can fill the two reserved slots, followed by
     * the xref table and trailer.
     */
    private void writeCatalogPagesXref(final DataWriter writer) throws IOException {
        offsets.set(0, writer.getLength());
        StringBuilder sb = new StringBuilder();
        sb.append(toObj(1));
        sb.append("\n<</Type /Catalog /Pages 2 0 R>>\n");
        sb.append(ENDOBJ);

        writer.write(sb.toString().getBytes());
        offsets.set(1, writer.getLength());
        sb = new StringBuilder();
        sb.append(toObj(2));
        sb.append("\n<</Type /Pages /Kids [ ");

        for (final Integer page : pages) {
            sb.append(toRef(page)).append(' ');
        }

        sb.append("] /Count ").append(pages.size());
        sb.append(">>\n");
        sb.append(ENDOBJ);

        writer.write(sb.toString().getBytes());

        final int xrefPos = writer.getLength();
        sb = new StringBuilder();
        // The entry count is offsets.size() + 1 because the table begins with free object 0; one
        // page without alpha gives six objects and /Size 7.
        sb.append("xref\n0 ").append(offsets.size() + 1);
        sb.append("\n0000000000 65535 f \n");

        for (final Integer offset : offsets) {
            // Every object has generation 0 and is marked in use.
            sb.append(offsetTo10Digits(offset)).append(" 00000 n \n");
        }

        sb.append("trailer <</Size ").append(offsets.size() + 1).append("/Root 1 0 R>>");
        // startxref gives the byte offset of the xref keyword, taken before the table was written.
        sb.append("\nstartxref\n").append(xrefPos).append("\n%%EOF");

        writer.write(sb.toString().getBytes());
    }

    /**
     * Left-pads the offset with zeros to the ten digits an xref entry uses; for example 1234
     * becomes 0000001234.
     */
    private static String offsetTo10Digits(final int offset) {

        final String offstr = String.valueOf(offset);
        final int len = offstr.length();
        final StringBuilder sb = new StringBuilder();

        final int count = 10 - len;

        for (int i = 0; i < count; i++) {
            sb.append('0');
        }

        sb.append(offstr);

        return sb.toString();
    }
}
