package com.fenrevia.image.dicom;

import com.fenrevia.image.Decoder;
import com.fenrevia.image.JDeliImage;
import com.fenrevia.image.jpeg.JpegDecoder;
import com.fenrevia.image.jpeg2000.Jpeg2000Decoder;
import com.fenrevia.image.jpeglossless.JpegLosslessDecoder;
import com.fenrevia.image.utility.DataByteLittle;
import com.fenrevia.image.utility.DataFileLittle;
import com.fenrevia.image.utility.DataReader;
import com.fenrevia.image.utility.ToolBinary;
import com.fenrevia.image.utility.ToolGray;
import com.fenrevia.image.utility.ToolGray16;
import com.fenrevia.image.utility.ToolRGB;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * Decoder which returns BufferedImage from DICOM files
 *
 */
public class DicomDecoder extends JDeliImage implements Decoder {

    private DataReader reader;

    private static final int AE = 0x4145;   //Application Entity
    private static final int AS = 0x4153;   //Age String
    private static final int AT = 0x4154;   //Attribute Tag (OW)
    private static final int CS = 0x4353;   //Code String
    private static final int DA = 0x4441;   //Date
    private static final int DS = 0x4453;   //Decimal String
    private static final int DT = 0x4454;   //Date Time
    private static final int FD = 0x4644;   //Floating point double (OW)
    private static final int FL = 0x464C;   //Floating point single (OW)
    private static final int IS = 0x4953;   //Integer String
    private static final int LO = 0x4C4F;   //Long String
    private static final int LT = 0x4C54;   //Long Text
    private static final int OB = 0x4F42;   //Other Byte
    private static final int OD = 0x4F44;   //Other Double
    private static final int OF = 0x4F46;   //Other Float
    private static final int OW = 0x4F57;   //Other Word
    private static final int PN = 0x504E;   //Person Name
    private static final int QQ = 0x3F3F;   //Unknown (??)
    private static final int SH = 0x5348;   //Short String
    private static final int SL = 0x534C;   //Signed Long (OW)
    private static final int SQ = 0x5351;   //Sequence of items
    private static final int SS = 0x5353;   //Signed Short (OW)
    private static final int ST = 0x5354;   //Short Text
    private static final int TM = 0x544d;   //Time
    private static final int UI = 0x5549;   //Unique Identifier (UID)
    private static final int UL = 0x554C;   //Unsigned Long (OW)
    private static final int UN = 0x554E;   //Unknown (OB)
    private static final int US = 0x5553;   //Unsigned Short (OW)
    private static final int UT = 0x5554;   //Unlimited Text

    private static final int PIXELDATA = 0x7FE00010;
    private static final int TRANSFERSYNTAXUID = 0x00020010;
    private static final int PHOTOMETRICINTERPRETATION = 0x00280004;
    private static final int ROWS = 0x00280010;
    private static final int COLUMNS = 0x00280011;
    private static final int BITSALLOCATED = 0x00280100;

    private static final int ENDOFSEQUENCE = 0xfffee0dd;

    /**
     * Read image from a byte array
     *
     * @param dicomData
     * @return
     * @throws IOException
     */
    @Override
    public BufferedImage read(final byte[] dicomData) throws Exception {
        reader = new DataByteLittle(dicomData);
        reader.moveTo(128);

        /**
         * Check it is a valid DICOM file
         */
        final int[] dicm = new int[]{'D', 'I', 'C', 'M'};
        for (int i = 0; i < 4; i++) {
            if (reader.getU8() != dicm[i]) {
                throw new IOException("Not a Valid DICOM file");
            }
        }

        final BufferedImage image = grabImage(0, reader);
        reader.close();
        return optimiseImage(image);
    }

    /**
     * Read image from file
     *
     * @param dicomFile
     * @return
     * @throws IOException
     */
    @Override
    public BufferedImage read(final File dicomFile) throws Exception {
        reader = new DataFileLittle(dicomFile);
        final BufferedImage image;
        try {
            reader.moveTo(128);

            /**
             * Check it is a valid DICOM file
             */
            final int[] dicm = new int[]{'D', 'I', 'C', 'M'};
            for (int i = 0; i < 4; i++) {
                if (reader.getU8() != dicm[i]) {
                    throw new IOException("Not a Valid DICOM file");
                }
            }

            image = grabImage(0, reader);
        } finally {
            reader.close();
        }
        return optimiseImage(image);
    }

    /**
     * Read the Dimension of image from file
     *
     * @param file
     *
     * @return Dimension of the image
     *
     * @throws IOException
     */
    @Override
    public Rectangle readDimension(final File file) throws Exception {
        BufferedImage img;
        img = read(file);

        return new Rectangle(img.getWidth(), img.getHeight());
    }

    /**
     * Read the Dimension of image from byte array
     *
     * @param dicomData
     *
     * @return Dimension of the image
     *
     * @throws IOException
     */
    @Override
    public Rectangle readDimension(final byte[] dicomData) throws Exception {
        BufferedImage img;
        img = read(dicomData);
        return new Rectangle(img.getWidth(), img.getHeight());
    }

    /**
     * Read frame from file
     *
     * @param imageNumber (start from 0)
     * @param dicomFile
     * @return
     * @throws IOException
     */
    @Override
    public BufferedImage readImageAt(final int imageNumber, final File dicomFile) throws Exception {
        if (imageNumber < 0) {
            throw new Exception("frameNumber should start from 0");
        }

        reader = new DataFileLittle(dicomFile);
        final BufferedImage img;
        try {
            reader.moveTo(128);

            /**
             * check it is a valid DICOM file
             */
            final int[] dicm = new int[]{'D', 'I', 'C', 'M'};
            for (int i = 0; i < 4; i++) {
                if (reader.getU8() != dicm[i]) {
                    throw new IOException("Not a Valid DICOM file");
                }
            }

            img = grabImage(imageNumber, reader);
        } finally {
            reader.close();
        }
        return optimiseImage(img);
    }

    /**
     * Read frame from byte array
     *
     * @param imageNumber (start from 0)
     * @param dicomData
     * @return
     * @throws IOException
     */
    @Override
    public BufferedImage readImageAt(final int imageNumber, final byte[] dicomData) throws Exception {
        if (imageNumber < 0) {
            throw new Exception("frameNumber should start from 0");
        }

        reader = new DataByteLittle(dicomData);
        reader.moveTo(128);

        /**
         * Check it is a valid DICOM file
         */
        final int[] dicm = new int[]{'D', 'I', 'C', 'M'};
        for (int i = 0; i < 4; i++) {
            if (reader.getU8() != dicm[i]) {
                throw new IOException("Not a Valid DICOM file");
            }
        }

        final BufferedImage img = grabImage(imageNumber, reader);
        reader.close();
        return optimiseImage(img);
    }

    /**
     * read frame from an file
     *
     * @param frameNumber (start from 1)
     * @param dicomFile
     *
     * @return frame at number specified
     *
     * @throws IOException
     */
    public BufferedImage read(final int frameNumber, final File dicomFile) throws Exception {
        if (frameNumber == 0) {
            throw new Exception("frameNumber should start from 1");
        }
        return this.readImageAt(frameNumber - 1, dicomFile);
    }

    /**
     * Read frame from a byte array
     *
     * @param frameNumber  (start from 1)
     * @param dicomData
     *
     * @return frame at number specified
     *
     * @throws IOException
     */
    public BufferedImage read(final int frameNumber, final byte[] dicomData) throws Exception {
        if (frameNumber == 0) {
            throw new Exception("frameNumber should start from 1");
        }
        return this.readImageAt(frameNumber - 1, dicomData);
    }

    /**
     * Returns the no of frame from byte array.
     *
     * @param dicomData
     * @throws IOException
     * @return
     */
    public int getFrameCount(final byte[] dicomData) throws IOException {
        return getImageCount(dicomData);
    }

    /**
     * Returns the no of frame from file.
     *
     * @param dicomFile
     * @throws IOException
     * @return
     */
    public int getFrameCount(final File dicomFile) throws IOException {
        return getImageCount(dicomFile);
    }

    /**
     * Returns the no of frame from byte array
     *
     * @param dicomData
     * @throws IOException
     * @return
     */
    @Override
    public int getImageCount(final byte[] dicomData) throws IOException {
        reader = new DataByteLittle(dicomData);
        reader.moveTo(128);

        /**
         * Check it is a valid DICOM file
         */
        final int[] dicm = new int[]{'D', 'I', 'C', 'M'};
        for (int i = 0; i < 4; i++) {
            if (reader.getU8() != dicm[i]) {
                throw new IOException("Not a Valid DICOM file");
            }
        }

        final List<Long> list = grabPixelList(reader);
        return list.size();
    }

    /**
     * Return the no of frame from file
     *
     * @param dicomFile
     * @throws IOException
     * @return
     */
    @Override
    public int getImageCount(final File dicomFile) throws IOException {
        reader = new DataFileLittle(dicomFile);
        try {
            reader.moveTo(128);

            /**
             * Check it is a valid DICOM file
             */
            final int[] dicm = new int[]{'D', 'I', 'C', 'M'};
            for (int i = 0; i < 4; i++) {
                if (reader.getU8() != dicm[i]) {
                    throw new IOException("Not a Valid DICOM file");
                }
            }

            final List<Long> list = grabPixelList(reader);
            return list.size();
        } finally {
            reader.close();
        }
    }

    /**
     * read in data from the reader we have access to
     * then copy the data into a new array
     */
    private static byte[] getBytesFromOffsets(final DataReader reader, final long offset) throws IOException {
        final int off = (int) (offset >>> 32);
        final int len = (int) (offset);

        if (off < 0 || len < 0 || (long) off + len > reader.getLength()) {
            throw new IOException("Data element length exceeds available data");
        }

        final byte[] data = new byte[len];
        final int old = reader.getPosition();
        reader.moveTo(off);
        reader.read(data);
        reader.moveTo(old);
        return data;
    }

    /**
     * read an integer value from the reader at the given offset,
     * sized by the encoded length
     */
    private static int getIntFromOffsets(final DataReader reader, final long offset) throws IOException {
        final int off = (int) (offset >>> 32);
        final int len = (int) (offset);

        int result;
        final int old = reader.getPosition();
        reader.moveTo(off);
        switch (len) {
            case 1:
                result = reader.getU8();
                break;
            case 2:
                result = reader.getU16();
                break;
            case 3:
                result = reader.getU16();
                break;
            case 4:
                result = reader.getU32();
                break;
            default:
                result = 0;
                break;
        }
        reader.moveTo(old);
        return result;
    }

    /**
     * move through file finding the pixel offsets
     */
    private static List<Long> grabPixelList(final DataReader reader) throws IOException {
        reader.moveTo(132);
        final List<Long> pList = new ArrayList<>();
        do {
            final DataElement element = readDataElement(reader);
            if (element.tag == PIXELDATA) {
                pList.addAll(element.dataOffsets);
            }
        } while (reader.getPosition() + 4 <= reader.getLength());

        return pList;
    }

    /**
     * move through file decoding the pixel data or decoding using other
     * decoders or tools
     */
    private static BufferedImage grabImage(final int frame, final DataReader reader) throws Exception {
        final List<Long> pixList = new ArrayList<>();

        byte[] syntax = null;
        String photometric = "MONOCHROME1";
        int rows = 0;
        int columns = 0;
        int bitsAllocated = 8;

        reader.moveTo(132);
        do {
            final DataElement element = readDataElement(reader);
            switch (element.tag) {
                case TRANSFERSYNTAXUID:
                    syntax = getBytesFromOffsets(reader, element.dataOffsets.get(0));
                    break;

                case PIXELDATA:
                    pixList.addAll(element.dataOffsets);
                    break;

                case PHOTOMETRICINTERPRETATION:
                    photometric = new String(getBytesFromOffsets(reader, element.dataOffsets.get(0))).trim();
                    break;

                case ROWS:
                    rows = getIntFromOffsets(reader, element.dataOffsets.get(0));
                    break;

                case COLUMNS:
                    columns = getIntFromOffsets(reader, element.dataOffsets.get(0));
                    break;

                case BITSALLOCATED:
                    bitsAllocated = getIntFromOffsets(reader, element.dataOffsets.get(0));
                    break;

                default:
                    //do nothing
                    break;
            }
        } while (reader.getPosition() + 4 <= reader.getLength());

        final byte[] pixData = getBytesFromOffsets(reader, pixList.get(frame));

        //without a transfer syntax we assume it's a jpeg or jp2
        if (syntax != null) {
            final String syntaxStr = new String(syntax).trim();
            final BufferedImage image;

            switch (syntaxStr) {
                case "1.2.840.10008.1.2.4.91":
                case "1.2.840.10008.1.2.4.90":
                case "1.2.840.10008.1.2.4.92":
                case "1.2.840.10008.1.2.4.93":
                    //JPEG 2000
                    final Jpeg2000Decoder decoder = new Jpeg2000Decoder();
                    image = decoder.read(pixData);
                    break;

                case "1.2.840.10008.1.2.4.50":
                case "1.2.840.10008.1.2.4.51":
                    //JPEG Baseline and Extended Sequential
                    final JpegDecoder jpegDecoder = new JpegDecoder();
                    image = jpegDecoder.read(pixData);
                    break;

                case "1.2.840.10008.1.2.4.70":
                case "1.2.840.10008.1.2.4.57":
                    //JPEG Lossless
                    final JpegLosslessDecoder jpegLosslessDecoder = new JpegLosslessDecoder();
                    image = jpegLosslessDecoder.read(pixData);
                    break;

                case "1.2.840.10008.1.2":
                case "1.2.840.10008.1.2.1":
                    image = getUncompressed(photometric, rows, columns, bitsAllocated, pixData);
                    break;
                
                default:
                    throw new IOException("Transfer Syntax UID : " + syntaxStr + " is not supported yet");
            }

            return image;
        } else {
            //JPEG data starts with the SOI marker, otherwise try JPEG 2000
            int firstUSHORT = (pixData[0] & 0xff) << 8 | (pixData[1] & 0xff);
            if (firstUSHORT == 0xFFD8) {
                JpegDecoder decoder = new JpegDecoder();
                return decoder.read(pixData);
            } else {
                Jpeg2000Decoder decoder = new Jpeg2000Decoder();
                return decoder.read(pixData);
            }
        }
    }

    /**
     * Single data element to return info and data offsets
     */
    private static DataElement readDataElement(final DataReader reader) throws IOException {

        //Read in a tag
        final int h0 = reader.getU16();
        final int h1 = reader.getU16();
        final int tag = ((h0 << 16) | h1);

        //read in vr
        final int a0 = reader.getU8();
        final int a1 = reader.getU8();
        int vr = (a0 << 8) | a1;
        int length;

        switch (vr) {
            case OB: //Other Byte
            case OD: //Other Double
            case OF: //Other Float
            case OW: //Other word
            case SQ: //Sequence
            case UN: //Unknown
            case UT: //Unlimited text
                reader.getU16(); //Clear 2 unused bytes
                length = reader.getU32();
                break;

            case FD: //Floating point
            case FL: //Floating point
            case AE: //Application entity
            case AS: //Age string
            case AT: //Attribute Tag
            case CS: //Code String
            case DA: //Date
            case LO: //Long string
            case LT: //Long Text
            case PN: //Person Name
            case SH: //Short String
            case SL: //Signed Long
            case SS: //Signed Short
            case ST: //Short Text
            case TM: //Time
            case UI: //Unique Identifier
            case UL: //Unsigned Long
            case US: //Unsigned Short
            case DS: //Decimal String
            case DT: //Date Time
            case IS: //Integer string
            case QQ: //Unknown (??)
                length = reader.getU16();
                break;

            default:
                //No VR present, the bytes read belong to a 32 bit length
                vr = 0;
                final int a2 = reader.getU8();
                final int a3 = reader.getU8();
                length = (a3 << 24) | (a2 << 16) | (a1 << 8) | a0;
                break;
        }

        int vl = length;
        //undefined length is treated as zero
        if (vl == -1) {
            vl = 0;
        }

        final DataElement ele = new DataElement();
        ele.tag = tag;
        ele.vl = vl;
        ele.vr = vr;

        if (tag == PIXELDATA) {

            //Deal with encapsulated data
            if (vl == 0) {

                ele.dataOffsets = readPixelOffsets(reader);

            } else { //Deal with uncompressed

                long offset = ((long) reader.getPosition() << 32) | vl;
                reader.skip(vl); //Probe length for no sequence
                ele.dataOffsets.add(offset);
            }

        } else { //Deal with any other sort of tag
            if (vl == 0) { //VL of zero
                ele.dataOffsets.add(((long) reader.getPosition() << 32));
            } else { //Deal with normal reading
                long offset = (((long) reader.getPosition() << 32) | vl);
                reader.skip(vl); //Probe length for no sequence
                ele.dataOffsets.add(offset);
            }
        }
        return ele;
    }

    /**
     * method to read the Item elements for the pixel data
     */
    private static List<Long> readPixelOffsets(final DataReader reader) throws IOException {
        readDataElement(reader); //first element is BOT

        boolean isEndOfSequence = false;
        final List<Long> temp = new ArrayList<>();
        while (!isEndOfSequence) {
            final DataElement item = readDataElement(reader); //ItemElement;
            isEndOfSequence = item.tag == ENDOFSEQUENCE;
            if (!isEndOfSequence) {
                temp.addAll(item.dataOffsets);
            }
        }

        return temp;
    }

    /**
     * inner class to handle the grabbing of the dataset information
     * we can return more than one dataoffset in each container as we unpack
     */
    private static final class DataElement {
        int tag;
        int vl;
        int vr;
        List<Long> dataOffsets = new ArrayList<>(); //offset in the upper 32 bits, length in the lower 32 bits
    }

    /**
     * returns the bufferedImage from Uncompressed pixel data or calls the
     * respective converter
     *
     * @param photometric
     * @param height
     * @param width
     * @param bitsPerSample (Bits allocated)
     * @param pixData
     * @return
     */
    private static BufferedImage getUncompressed(final String photometric, final int height,
                                                 final int width, final int bitsPerSample, final byte[] pixData) {
        //for black and white
        if (photometric.startsWith("MONO")) {

            if ("MONOCHROME1".equals(photometric)) {    //Must invert the data before returning
                for (int i = 0; i < pixData.length; i++) {
                    pixData[i] = (byte) ~(pixData[i] & 0xFF);
                }
            }

            if (bitsPerSample == 8) {

                final ToolGray gray = new ToolGray(width, height);
                gray.setData(pixData);
                return gray.getBufferedImage();
            } else if (bitsPerSample == 16) {

                //samples are little-endian, ToolGray16 reads big-endian
                for (int i = 0; i + 1 < pixData.length; i += 2) {
                    final byte low = pixData[i];
                    pixData[i] = pixData[i + 1];
                    pixData[i + 1] = low;
                }
                final ToolGray16 gray = new ToolGray16(width, height);
                gray.setData(pixData);
                return gray.getBufferedImage();
            } else if (bitsPerSample < 8) {

                final ToolBinary gray = new ToolBinary(width, height, bitsPerSample);
                gray.setData(pixData);
                return gray.getBufferedImage();
            }
        } else if (photometric.startsWith("RGB")) {

            final ToolRGB rgb = new ToolRGB(width, height);
            rgb.setData(pixData);
            return rgb.getBufferedImage();
        }
        return null;
    }
}
