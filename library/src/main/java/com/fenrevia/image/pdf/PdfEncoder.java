/*
 * Encodes one or more images into a minimal PDF 1.6 file with one page per image, each page sized
 * to its image in points. Each write entry point calls init to reset the shared counters and
 * reserve object numbers 1 and 2, writes the header, then calls appendImage once per image.
 * appendImage writes the page, resources, content stream, image XObject and optional soft mask
 * objects in that order, recording each object's byte offset as it goes. writeCatalogPagesXref
 * runs last to fill the two reserved objects and emit the cross-reference table and trailer that
 * point back at those offsets.
 */
package com.fenrevia.image.pdf;

import com.fenrevia.image.Encoder;
import com.fenrevia.image.ImageFormat;
import com.fenrevia.image.ImageTypeFinder;
import com.fenrevia.image.JDeli;
import com.fenrevia.image.JDeliImage;
import com.fenrevia.image.encoder.options.EncoderOptions;
import com.fenrevia.image.pdf.options.PdfEncoderOptions;
import com.fenrevia.image.tiff.TiffDecoder;
import com.fenrevia.image.utility.DataWriter;
import com.fenrevia.image.utility.WriterFileBig;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.jpedal.io.filter.Flate;

/**
 * Encodes pixels into an PDF.
 */
public class PdfEncoder extends JDeliImage implements Encoder {

    /**
     * Byte offset of each object in output order, where index i holds object i+1. The xref table
     * is built straight from this list, so entries must be added in object-number order. Indexes 0
     * and 1 start as placeholders and are set at the end.
     */
    private final List<Integer> offsets = new ArrayList<>();
    /**
     * Object numbers of every page object written so far, in page order; these become the /Kids
     * array of the pages tree.
     */
    private final List<Integer> pages = new ArrayList<>();
    /**
     * Number of the most recently started object. It is advanced only by addToOffsets, so it stays
     * equal to offsets.size() and later methods derive sibling object numbers from it.
     */
    private int objectCount;
    /**
     * Index of the current image, used in the /Im resource name so that the resources dictionary
     * and the content stream name the same XObject; it is incremented only after all objects of a
     * page are written.
     */
    private int imageCount;

    /**
     * The stream body sits between these markers. ENDSTREAM starts with its own newline, so a
     * stream's /Length counts only the data bytes.
     */
    private static final String STREAM = "stream\n";
    private static final String ENDSTREAM = "\nendstream\n";
    private static final String ENDOBJ = "endobj\n";

    /**
     * Default options, kept when the constructor receives null.
     */
    private PdfEncoderOptions pdfEncoderOptions = new PdfEncoderOptions();

    /**
     * Sets the Encoder options.
     *
     * @param format Encoder options
     */
    public PdfEncoder(EncoderOptions format) {
        // Any non-null options must be a PdfEncoderOptions, otherwise the cast throws
        // ClassCastException.
        if(format != null) {
            pdfEncoderOptions = (PdfEncoderOptions) format;
        }
    }

    @Override
    public PdfEncoderOptions getEncoderOptions() {
        return pdfEncoderOptions;
    }

    public PdfEncoder() {
    }

    /**
     * Writes the BufferedImage to the provided file.
     *
     * @param image the image to write.
     * @param pdfFile the file to write.
     * @throws IOException
     * @throws IllegalArgumentException if the image is null
     */
    public void write(final BufferedImage image, final File pdfFile) throws IOException {
        // A single image gives one page, so the file holds objects 1 to 6, or 1 to 7 when a soft
        // mask is needed. The writer is closed in finally even if encoding fails midway.
        if (image != null) {
            optimiseImage(image);
            init();
            final WriterFileBig writer = new WriterFileBig(pdfFile);
            try {
                // Offsets recorded later are measured from the start of the output, so this header
                // must be the first thing written.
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
     * Read the input file and write out to the (pdf) output file.
     *
     * @param imageFile The input file to be read.
     * @param pdfFile The output file to be written to.
     *
     * @throws Exception
     */
    public void write(final File imageFile, final File pdfFile) throws Exception {
        // A TIFF input may hold several pages and becomes a multi-page PDF. Any other format is
        // decoded with JDeli and handed to the single-image write.
        if (imageFile.exists()) {
            final byte[] header;
            try ( FileInputStream fis = new FileInputStream(imageFile)) {
                // Reads at most 140 leading bytes for format detection; Math.min keeps the buffer
                // from being larger than a short file.
                header = new byte[Math.min(140, (int) imageFile.length())];
                fis.read(header);
            }

            ImageFormat type = ImageTypeFinder.getImageType(header);
            if (type == ImageFormat.TIFF_IMAGE) {
                final RandomAccessFile raf = new RandomAccessFile(imageFile, "r");
                try {
                    final TiffDecoder decoder = new TiffDecoder();
                    decoder.read(raf);
                    init();
                    final WriterFileBig writer = new WriterFileBig(pdfFile);
                    try {
                        writer.write("%PDF-1.6\n".getBytes());
                        // Page indexes run from 1 to getPageCount inclusive, and each page is
                        // appended as its own PDF page in the same output.
                        for (int i = 1; i <= decoder.getPageCount(); i++) {
                            final BufferedImage image = decoder.read(i);
                            optimiseImage(image);
                            appendImage(image, writer);
                        }
                        writeCatalogPagesXref(writer);
                    } finally {
                        writer.close();
                    }
                } finally {
                    raf.close();
                }
            } else {
                // The delegated write calls optimiseImage again and performs its own init.
                final BufferedImage image = JDeli.read(imageFile);
                optimiseImage(image);
                write(image, pdfFile);
            }
        } else {
            throw new FileNotFoundException("Unable to find image file. " + imageFile.getAbsolutePath());
        }
    }

    /**
     * Resets all per-document state so the same encoder can write another file. The two
     * placeholder offsets advance objectCount to 2, so the first page becomes object 3.
     */
    private void init() {
        offsets.clear();
        pages.clear();
        objectCount = 0;
        imageCount = 0;
        // reserve objects 1 and 2 for the catalog and pages tree
        for (int i = 0; i < 2; i++) {
            addToOffsets(0);
        }
    }

    /**
     * Order matters: the page, resources and XObject objects refer to each other by counting
     * forward from objectCount. With objectCount at 2, the page is 3, resources 4, content 5,
     * image 6 and any soft mask 7.
     */
    private void appendImage(final BufferedImage image, final DataWriter writer) throws IOException {
        writePage(writer, image.getWidth(), image.getHeight());
        writeResources(writer);
        writeContentStream(writer, image);
        writeXObject(writer, image);
        imageCount++;
    }

    /**
     * The page object refers ahead to its resources and content objects as objectCount+1 and
     * objectCount+2, which are the next two objects written by appendImage. /Parent 2 0 R points
     * at the pages tree reserved by init.
     */
    private void writePage(final DataWriter writer, final int imageWidth, final int imageHeight) throws IOException {
        addToOffsets(writer.getLength());
        pages.add(objectCount);
        final int resources = objectCount + 1;
        final int content = objectCount + 2;
        final String sb = toObj(objectCount)
                + "\n<</Type /Page /Parent 2 0 R /MediaBox [0 0 "
                + imageWidth + ' ' + imageHeight
                + "] /Rotate 0 /Resources " + toRef(resources)
                + " /Contents " + toRef(content)
                + ">>\nendobj\n";
        writer.write(sb.getBytes());
    }

    /**
     * The image XObject is written two objects after this one, after the content stream, hence the
     * reference objectCount+2. For example, resources object 4 names image object 6 as /Im0.
     */
    private void writeResources(final DataWriter writer) throws IOException {
        addToOffsets(writer.getLength());
        final String sb = toObj(objectCount)
                + "\n<</XObject <</Im" + imageCount + ' ' + toRef(objectCount + 2)
                + ">> >>"
                + ENDOBJ;
        writer.write(sb.getBytes());
    }

    /**
     * Writes the image dictionary and its compressed stream. An alpha channel is split into a
     * separate DeviceGray soft mask, which writeSmask writes as the very next object; that is why
     * the alpha handlers reference objectCount+1 as /SMask.
     */
    private void writeXObject(final DataWriter writer, final BufferedImage image) throws IOException {
        addToOffsets(writer.getLength());
        byte[] alphas = null;
        byte[] pixels;
        final StringBuilder sb = new StringBuilder();
        sb.append(toObj(objectCount))
                .append('\n');
        sb.append("<< /Type /XObject /Subtype /Image /Name /X");
        sb.append(" /Width ").append(image.getWidth())
                .append(" /Height ").append(image.getHeight());

        // Each handler fills in /Length, /Filter, /ColorSpace and /BitsPerComponent and returns
        // the already Flate-compressed sample bytes. Only the two alpha cases fill the alphas
        // array.
        switch (image.getType()) {
            case BufferedImage.TYPE_INT_ARGB:
            case BufferedImage.TYPE_INT_ARGB_PRE:
                alphas = new byte[image.getWidth() * image.getHeight()];
                pixels = handleIntARGB(image, alphas, sb);
                break;
            case BufferedImage.TYPE_4BYTE_ABGR:
            case BufferedImage.TYPE_4BYTE_ABGR_PRE:
                alphas = new byte[image.getWidth() * image.getHeight()];
                pixels = handle4ByteABGR(image, alphas, sb);
                break;
            case BufferedImage.TYPE_BYTE_BINARY:
                pixels = handleByteBinary(image, sb);
                break;
            case BufferedImage.TYPE_BYTE_GRAY:
                pixels = handleByteGray(image, sb);
                break;
            //covers TYPE_3BYTE_BGR,TYPE_INT_BGR,TYPE_INT_RGB
            default:
                pixels = handleDefault(image, sb);
                break;
        }

        writer.write(sb.toString().getBytes());
        writer.write(STREAM.getBytes());
        writer.write(pixels);
        writer.write(ENDSTREAM.getBytes());
        writer.write(ENDOBJ.getBytes());
        // The alpha bytes are compressed here rather than in the handlers, so writeSmask receives
        // compressed data and its /Length is the compressed size.
        if (alphas != null) {
            alphas = Flate.encode(alphas, 9);
            writeSmask(writer, image, alphas);
        }
    }

    /**
     * Produces 8-bit RGB samples through grabPixels and compresses them at level 9, with /Length
     * set to the compressed byte count.
     */
    public static byte[] handleDefault(final BufferedImage image, final StringBuilder sb) {
        byte[] pixels = grabPixels(image);
        pixels = Flate.encode(pixels, 9);
        sb.append(" /Length ").append(pixels.length);
        sb.append(" /Filter /FlateDecode /ColorSpace /DeviceRGB /BitsPerComponent 8 >>\n");
        return pixels;
    }

    /**
     * Splits 4-byte ABGR data into an alpha plane and packed RGB triples, for example source bytes
     * A,B,G,R become alpha A and pixel bytes R,G,B. The mask is referenced as objectCount+1, the
     * object writeSmask adds next.
     */
    private byte[] handle4ByteABGR(final BufferedImage image, final byte[] alphas, final StringBuilder sb) {
        int pixelIndex = 0;
        int alphaIndex = 0;
        int srcIndex = 0;
        final byte[] pixels = new byte[image.getWidth() * image.getHeight() * 3];

        final byte[] data = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        final int pixelCount = image.getWidth() * image.getHeight();

        for (int i = 0; i < pixelCount; i++) {

            // The buffer is read as consecutive 4-byte groups from index 0, one group per pixel.
            alphas[alphaIndex++] = data[srcIndex];
            pixels[pixelIndex++] = data[srcIndex + 3];
            pixels[pixelIndex++] = data[srcIndex + 2];
            pixels[pixelIndex++] = data[srcIndex + 1];
            srcIndex += 4;
        }
        final byte[] pixels1 = Flate.encode(pixels, 9);
        sb.append(" /Length ").append(pixels1.length);
        sb.append(" /SMask ").append(toRef(objectCount + 1));
        sb.append(" /Filter /FlateDecode /ColorSpace /DeviceRGB /BitsPerComponent 8 >>\n");
        return pixels1;
    }

    /**
     * Same as {@link #handle4ByteABGR(BufferedImage, byte[], StringBuilder) more info}
     * except that it allows you to specify the SMaskRef.
     *
     * @param image
     * @param alphas
     * @param sb
     * @param SMaskRef the transparency mask reference.
     * @return
     */
    public static byte[] handle4ByteABGRRef(final BufferedImage image, final byte[] alphas, final StringBuilder sb, final int SMaskRef) {
        // Static form of handle4ByteABGR for callers that manage their own object numbers; the
        // loop and the output are the same, and only the /SMask reference comes from the argument.
        int pixelIndex = 0;
        int alphaIndex = 0;
        int srcIndex = 0;
        final byte[] pixels = new byte[image.getWidth() * image.getHeight() * 3];
        final byte[] data = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        final int pixelCount = image.getWidth() * image.getHeight();

        for (int i = 0; i < pixelCount; i++) {

            alphas[alphaIndex++] = data[srcIndex];
            pixels[pixelIndex++] = data[srcIndex + 3];
            pixels[pixelIndex++] = data[srcIndex + 2];
            pixels[pixelIndex++] = data[srcIndex + 1];
            srcIndex += 4;
        }
        final byte[] pixels1 = Flate.encode(pixels, 9);
        sb.append(" /Length ").append(pixels1.length);
        sb.append(" /SMask ").append(toRef(SMaskRef));
        sb.append(" /Filter /FlateDecode /ColorSpace /DeviceRGB /BitsPerComponent 8 >>\n");
        return pixels1;
    }

    /**
     * Each packed ARGB int is split big-endian by intToBytes, so 0x80FF2010 gives alpha 0x80 and
     * RGB bytes FF 20 10. The alpha byte goes to the mask plane and the other three to the colour
     * samples.
     */
    private byte[] handleIntARGB(final BufferedImage image, final byte[] alphas, final StringBuilder sb) {
        int pixelIndex = 0;
        int alphaIndex = 0;
        final byte[] pixels = new byte[image.getWidth() * image.getHeight() * 3];
        final int[] pixInts = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        final int pixelCount = image.getWidth() * image.getHeight();

        for (int i = 0; i < pixelCount; i++) {
            byte[] argb = intToBytes(pixInts[i]);

            alphas[alphaIndex++] = argb[0];
            pixels[pixelIndex++] = argb[1];
            pixels[pixelIndex++] = argb[2];
            pixels[pixelIndex++] = argb[3];
        }

        final byte[] pixels1 = Flate.encode(pixels, 9);
        sb.append(" /Length ").append(pixels1.length);
        sb.append(" /SMask ").append(toRef(objectCount + 1));
        sb.append(" /Filter /FlateDecode /ColorSpace /DeviceRGB /BitsPerComponent 8 >>\n");
        return pixels1;
    }

    /**
     * Same as {@link #handleIntARGB(BufferedImage, byte[], StringBuilder) more info}
     * execept that it allows the SMaskRef to be specified.
     *
     * @param image
     * @param alphas
     * @param sb
     * @param SMaskRef the transparency mask reference.
     * @return
     */
    public static byte[] handleIntARGBRef(final BufferedImage image, final byte[] alphas, final StringBuilder sb, final int SMaskRef) {
        // Static form of handleIntARGB that takes the /SMask object number from the caller rather
        // than from objectCount.
        int pixelIndex = 0;
        int alphaIndex = 0;
        final byte[] pixels = new byte[image.getWidth() * image.getHeight() * 3];
        final int[] pixInts = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        final int pixelCount = image.getWidth() * image.getHeight();

        for (int i = 0; i < pixelCount; i++) {
            byte[] argb = intToBytes(pixInts[i]);

            alphas[alphaIndex++] = argb[0];
            pixels[pixelIndex++] = argb[1];
            pixels[pixelIndex++] = argb[2];
            pixels[pixelIndex++] = argb[3];
        }

        final byte[] pixels1 = Flate.encode(pixels, 9);
        sb.append(" /Length ").append(pixels1.length);
        sb.append(" /SMask ").append(toRef(SMaskRef));
        sb.append(" /Filter /FlateDecode /ColorSpace /DeviceRGB /BitsPerComponent 8 >>\n");
        return pixels1;
    }

    /**
     * The raster's packed bytes are compressed as they are, with no unpacking of sub-byte samples.
     */
    public static byte[] handleByteBinary(final BufferedImage image, final StringBuilder sb) {
        byte[] pixels = grabPixels(image);
        pixels = Flate.encode(pixels, 9);
        sb.append(" /Length ").append(pixels.length);
        // The bit depth comes from the colour model (1, 2 or 4 bits). The raster pads its rows to
        // whole bytes, as PDF expects for sub-byte samples. 1 bit is black and white; 2 and 4 bits
        // index the colour model's palette.
        sb.append(" /BitsPerComponent ").append(image.getColorModel().getPixelSize());
        if (image.getColorModel().getPixelSize() == 1) {
            sb.append(" /Filter /FlateDecode /ColorSpace /DeviceGray >>\n");
        } else {
            final IndexColorModel cm = (IndexColorModel) image.getColorModel();
            // An indexed colour space needs the highest palette index, for example 3 for a 4-entry
            // palette, followed by the palette as a hex string.
            sb.append(" /Filter /FlateDecode /ColorSpace [/Indexed /DeviceRGB ").append(cm.getMapSize() - 1).append(" <");
            for (int i = 0; i < cm.getMapSize(); i++) {
                // Each entry is its RGB value with alpha masked off, written as exactly six hex
                // digits, so a 4-entry palette yields 24 digits.
                sb.append(String.format("%06X", cm.getRGB(i) & 0xffffff));
            }
            sb.append(">] >>\n");
        }
        return pixels;
    }

    /**
     * Gray bytes are copied straight from the raster, one 8-bit sample per pixel, then compressed.
     */
    public static byte[] handleByteGray(final BufferedImage image, final StringBuilder sb) {
        byte[] pixels = grabPixels(image);
        pixels = Flate.encode(pixels, 9);
        sb.append(" /Length ").append(pixels.length);
        sb.append(" /Filter /FlateDecode /ColorSpace /DeviceGray /BitsPerComponent 8 >>\n");
        return pixels;
    }

    private void writeSmask(final DataWriter writer, final BufferedImage image, final byte[] alphas) throws IOException {
        addToOffsets(writer.getLength());
        // When the image's alpha is premultiplied, /Matte [0 0 0] marks the colour samples as
        // premultiplied against black. The object number is the one the parent image already
        // referenced as its /SMask.
        final String sb = toObj(objectCount)
                + "\n<< /Type /XObject /Subtype /Image /Name /X /Width "
                + image.getWidth()
                + " /Height "
                + image.getHeight()
                + (image.isAlphaPremultiplied() ? " /Matte [0 0 0]" : "")
                + " /Length "
                + alphas.length
                + " /Filter /FlateDecode /ColorSpace /DeviceGray /BitsPerComponent 8 >>\n";
        writer.write(sb.getBytes());
        writer.write(STREAM.getBytes());
        writer.write(alphas);
        writer.write(ENDSTREAM.getBytes());
        writer.write(ENDOBJ.getBytes());
    }

    /**
     * The content stream scales the image's unit square to the full page, for example a 200 by 100
     * image gives "q 200 0 0 100 0 0 cm /Im0 Do Q", and the page's MediaBox has the same size.
     */
    private void writeContentStream(final DataWriter writer, final BufferedImage image) throws IOException {
        addToOffsets(writer.getLength());
        final String conSB;
        conSB = ("q\n" + image.getWidth()
                + " 0 0 "
                + image.getHeight()
                + " 0 0 cm\n/Im"
                + imageCount
                + " Do\nQ\n");

        final byte[] contents = conSB.getBytes();

        // /Length is the byte count of the uncompressed content, and no filter is declared.
        final String sb = toObj(objectCount)
                + "\n<</Length " + contents.length
                + ">>\n";
        writer.write(sb.getBytes());
        writer.write(STREAM.getBytes());
        writer.write(contents);
        writer.write(ENDSTREAM.getBytes());
        writer.write(ENDOBJ.getBytes());
    }

    /**
     * Each new object takes the next number, and its start offset is stored at the matching index,
     * so object n always lands at offsets index n-1.
     */
    private void addToOffsets(final int position) {
        objectCount++;
        offsets.add(position);
    }

    /**
     * Indirect reference with generation 0, for example 6 gives "6 0 R".
     */
    private static String toRef(final int objNum) {
        return objNum + " 0 R";
    }

    /**
     * Object header with generation 0, for example 6 gives "6 0 obj".
     */
    private static String toObj(final int objNum) {
        return objNum + " 0 obj";
    }

    /**
     * Returns 3 bytes per pixel in R,G,B order for the colour types, or the raster's own bytes for
     * binary and gray images. Any other type goes through a redraw into TYPE_INT_RGB.
     */
    private static byte[] grabPixels(final BufferedImage image) {
        byte[] bytes;
        switch (image.getType()) {
            case BufferedImage.TYPE_INT_RGB:
                bytes = handleIntRGB(image);
                break;
            case BufferedImage.TYPE_INT_BGR:
                bytes = handleIntBGR(image);
                break;
            case BufferedImage.TYPE_3BYTE_BGR:
                bytes = handle3ByteBGR(image);
                break;
            case BufferedImage.TYPE_BYTE_BINARY:
            case BufferedImage.TYPE_BYTE_GRAY:
                // These are the raster's own bytes rather than a converted copy, and they are
                // passed on for compression unchanged.
                bytes = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
                break;
            default:
                bytes = handleDefault(image);
                break;
        }

        return bytes;
    }

    /**
     * Redraws any image type into a new TYPE_INT_RGB image, then unpacks its ints into R,G,B
     * bytes.
     */
    private static byte[] handleDefault(final BufferedImage image) {
        int p = 0;
        final byte[] raw = new byte[image.getWidth() * image.getHeight() * 3];
        final BufferedImage bImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        // The new image starts zero-filled (black), so any transparency in the source is
        // composited onto black, and its alpha is dropped.
        bImage.createGraphics().drawImage(image, 0, 0, null);
        final int[] pixInts = ((DataBufferInt) bImage.getRaster().getDataBuffer()).getData();
        final int pixelCount = image.getWidth() * image.getHeight();

        byte[] rgb;

        for (int i = 0; i < pixelCount; i++) {
            rgb = intToBytes(pixInts[i]);
            raw[p++] = rgb[1];
            raw[p++] = rgb[2];
            raw[p++] = rgb[3];
        }

        return raw;
    }

    /**
     * TYPE_3BYTE_BGR stores each pixel as B,G,R bytes, so the three bytes are reversed into R,G,B
     * order.
     */
    private static byte[] handle3ByteBGR(final BufferedImage image) {
        final int imageHeight = image.getHeight();
        final int imageWidth = image.getWidth();
        final byte[] raw = new byte[imageHeight * imageWidth * 3];
        final byte[] pByte = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();

        int srcIndex = 0;
        int p = 0;

        for (int i = 0; i < imageHeight; i++) {
            for (int j = 0; j < imageWidth; j++) {
                raw[p++] = pByte[srcIndex + 2]; //r
                raw[p++] = pByte[srcIndex + 1]; //g
                raw[p++] = pByte[srcIndex]; //b
                srcIndex += 3;
            }
        }
        return raw;
    }

    /**
     * TYPE_INT_BGR packs blue in bits 16 to 23 and red in the low byte, so the split bytes are
     * taken in reverse order to give R,G,B.
     */
    private static byte[] handleIntBGR(final BufferedImage image) {
        final int imageHeight = image.getHeight();
        final int imageWidth = image.getWidth();
        final byte[] raw = new byte[imageHeight * imageWidth * 3];

        int p = 0;
        final int[] pixInts = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        int pixIndex = 0;

        for (int i = 0; i < imageHeight; i++) {
            for (int j = 0; j < imageWidth; j++) {
                final byte[] bgr = intToBytes(pixInts[pixIndex]);
                raw[p++] = bgr[3];  //r
                raw[p++] = bgr[2];  //g
                raw[p++] = bgr[1];  //b
                pixIndex++;
            }
        }
        return raw;
    }

    /**
     * The top byte of each TYPE_INT_RGB int is ignored, and the remaining bytes are already in
     * R,G,B order.
     */
    private static byte[] handleIntRGB(final BufferedImage image) {
        final int imageHeight = image.getHeight(), imageWidth = image.getWidth();
        final int dim = imageHeight * imageWidth;
        int p = 0;
        final byte[] raw = new byte[imageHeight * imageWidth * 3];
        final int[] pixInts = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        byte[] rgb;
        int pixIndex = 0;

        for (int i = 0; i < dim; i++) {
            rgb = intToBytes(pixInts[pixIndex]);
            raw[p++] = rgb[1];
            raw[p++] = rgb[2];
            raw[p++] = rgb[3];
            pixIndex++;
        }

        return raw;
    }

    /**
     * Big-endian split: index 0 holds bits 24 to 31 and index 3 holds the low byte.
     */
    private static byte[] intToBytes(final int value) {
        return new byte[]{
            (byte) (value >> 24),
            (byte) (value >> 16),
            (byte) (value >> 8),
            (byte) value};
    }

    /**
     * Final part of PDF.
     *
     * @param writer
     * @throws IOException
     */
    private void writeCatalogPagesXref(final DataWriter writer) throws IOException {

        //update offsets
        offsets.set(0, writer.getLength());
        // The catalog is written after all pages but keeps object number 1, and the set above
        // replaces the placeholder from init with its real offset.
        StringBuilder sb = new StringBuilder();
        sb.append(toObj(1));
        sb.append("\n<</Type /Catalog /Pages 2 0 R>>\n");
        sb.append(ENDOBJ);
        writer.write(sb.toString().getBytes());

        //update offsets
        offsets.set(1, writer.getLength());
        // The pages tree takes reserved object 2. /Kids lists every page object in the order
        // written, so for two RGB pages it is [ 3 0 R 8 0 R ] /Count 2.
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

        // Offset of the "xref" keyword, which startxref must point to.
        final int xrefPos = writer.getLength();
        sb = new StringBuilder();
        sb.append("xref\n0 ").append(offsets.size() + 1);
        // The xref counts object 0 as well, so one image without alpha gives "0 7". Object 0 is
        // the standard free-list head with generation 65535.
        sb.append("\n0000000000 65535 f \n");

        for (final Integer i : offsets) {
            //used to add leading 0's
            sb.append(offsetTo10Digits(i)).append(" 00000 n \n");
        }
        // /Size equals the xref entry count including object 0, and /Root names the catalog as
        // object 1.
        sb.append("trailer <</Size ").append(offsets.size() + 1).append("/Root 1 0 R>>");
        sb.append("\nstartxref\n").append(xrefPos).append("\n%%EOF");

        writer.write(sb.toString().getBytes());
    }

    /**
     * Left-pads an offset with zeros to 10 digits, for example 1234 gives "0000001234", so that
     * each xref line is exactly 20 bytes with its " 00000 n \n" suffix.
     */
    private static String offsetTo10Digits(final int offset){
        final String offstr = String.valueOf(offset);
        final int len = offstr.length();
        final StringBuilder sb = new StringBuilder();
        final int padding = 10 - len;
        for (int i = 0; i < padding; i++) {
            sb.append('0');
        }
        sb.append(offstr);
        return sb.toString();
    }

    /**
     * Same sequence as the file-based write but aimed at a stream: the whole PDF is written before
     * the writer is closed.
     */
    @Override
    public void write(final BufferedImage image, final OutputStream bos) throws IOException {
        if (image != null) {
            optimiseImage(image);
            init();
            final WriterFileBig writer = new WriterFileBig(bos);
            writer.write("%PDF-1.6\n".getBytes());
            appendImage(image, writer);
            writeCatalogPagesXref(writer);
            writer.close();
        } else {
            throw new IllegalArgumentException("BufferedImage must not be null.");
        }
    }

}
