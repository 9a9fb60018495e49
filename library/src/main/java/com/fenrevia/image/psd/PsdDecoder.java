/*
 * Decodes a PSD image into a BufferedImage by reading its sections in file order through one
 * DataReader: header, color mode data, image resources, layer and mask info, then the merged image
 * data. The header, color mode and resource steps fill an Info object that the image data step
 * uses for size, channel count, bit depth, color mode and palette, while the layer and mask
 * section is passed over by its length prefix. The image data is expanded (raw or RLE) into one
 * interleaved byte array keeping the first byte of each sample, then turned into a grayscale,
 * indexed or ARGB image by color mode. The reader is kept in an instance field, so one instance
 * should not decode two inputs at once.
 */
package com.fenrevia.image.psd;

import com.fenrevia.image.Decoder;
import com.fenrevia.image.JDeliImage;
import com.fenrevia.image.utility.DataByteBig;
import com.fenrevia.image.utility.DataFileBig;
import com.fenrevia.image.utility.DataReader;
import com.fenrevia.image.jpeg2000.EnumeratedSpace;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class PsdDecoder extends JDeliImage implements Decoder {

    /**
     * When true, readLayerInfo parses every layer record; when false it reads only the layer count
     * and jumps over the whole layer info block.
     */
    private static boolean debug = false;

    private DataReader reader;

    public PsdDecoder() {
    }

    /**
     * read a file into a BufferedImage
     *
     * @param input byte[]  of the PSD file
     * @return          BufferedImage of the decoded input
     * @throws Exception    if decoding failure
     */
    @Override
    public BufferedImage read(byte[] input) throws Exception {

        // The section reads below must stay in this order, because each one starts wherever the
        // previous one left the reader.
        reader = new DataByteBig(input);

        //read & parse the PSD
        Info info = new Info();

        readHeader(info, reader);

        readColorModeData(info, reader);

        readImageResources(info, reader);

        // Nothing from the layer section is kept; this call only moves the reader to the start of
        // the image data.
        readLayersAndMask(reader);

        //read the ImageData
        return optimiseImage(readChannelImageData(info, reader));
    }

    /**
     * read a file into a BufferedImage
     *
     * @param input File of the PSD file to load
     * @return              BufferedImage of the decoded input
     * @throws Exception    if loading unsuccessful
     */
    @Override
    public BufferedImage read(File input) throws Exception {

        // The file reader is closed in the finally block even when parsing throws; optimiseImage
        // runs after closing and receives only the decoded image.
        reader = new DataFileBig(input);

        BufferedImage bi;
        try {

        //read & parse the PSD
        Info info = new Info();

        readHeader(info, reader);

        readColorModeData(info, reader);

        readImageResources(info, reader);

        readLayersAndMask(reader);

        //read the ImageData
        bi = readChannelImageData(info, reader);
        } finally {
            reader.close();
        }

        return  optimiseImage(bi);
    }


    /**
     * Checks the signature and version, then fills nComp, height, width, bps and colorMode,
     * throwing IOException on a wrong signature, a version other than 1, a non-positive dimension,
     * or a size that overflows an int.
     */
    private static void readHeader(Info info, DataReader reader) throws IOException{

        int sig = reader.getU32();

        if(sig!=Markers.EightBPS)
            throw new IOException("Not a valid PSD File");

        int version = reader.getU16();

        if(version != 1)
            throw new IOException("Invalid PSD version found");


        //skip 6 bytes of unused data
        reader.getU32();
        // Together with the getU32 above this consumes the 4 + 2 reserved bytes.
        reader.getU16();

        info.nComp = reader.getU16(); //channels
        info.height = reader.getU32();
        info.width = reader.getU32();
        info.bps = reader.getU16();
        info.colorMode = reader.getU16();

        if(info.width <= 0 || info.height <= 0)
            throw new IOException("Invalid PSD dimensions");

        try {
            // Only the overflow matters here: width*height*nComp is the length of the rawData
            // array built later, so it must fit in an int. nComp of 0 counts as 1 so it cannot
            // mask an overflowing width*height; for example 50000 x 50000 is 2,500,000,000, above
            // Integer.MAX_VALUE (2,147,483,647), and is rejected.
            Math.multiplyExact(Math.multiplyExact(info.width, info.height), Math.max(info.nComp, 1));
        } catch (ArithmeticException e) {
            throw new IOException("PSD image size too large");
        }
    }



    /**
     * Reads the length-prefixed color mode data block whole into info.colorData; a length of zero
     * gives an empty array.
     */
    private static void readColorModeData(Info info, DataReader reader) throws IOException {

        int cmapLen = reader.getU32();

        if(cmapLen < 0)
            throw new IOException("Invalid PSD color mode data length");

        info.colorData = new byte[cmapLen];
        reader.read(info.colorData);
    }


    /**
     * Walks the image resources section, recording each resource's id, name and data span without
     * reading the data, then puts the reader at the section end.
     */
    private static void readImageResources(Info info, DataReader reader) throws IOException {

        int len = reader.getU32();

        // endPos is fixed before the loop, so the final moveTo lands exactly at the section end
        // even if the last resource's rounded length runs short of or past it.
        int endPos = reader.getPosition() + len;

        while(reader.getPosition() < endPos) {

            ImageResource imageResource = new ImageResource();

            //signature, not checked
            reader.getU32();

            imageResource.id = reader.getU16();

            // The name is one length byte followed by nameLen bytes, decoded with the platform
            // default charset. With the length byte the field must be even, so an even nameLen
            // needs one pad byte: nameLen 0 uses 2 bytes, while nameLen 3 uses 4 and needs none.
            int nameLen = reader.getU8();
            byte[] buf = new byte[nameLen];
            reader.read(buf);
            imageResource.name = new String(buf);

            //name including length byte is padded to even size
            if(nameLen % 2 == 0)
                reader.getU8();

            int dataLen = reader.getU32();

            // Integer.MAX_VALUE is odd, so rounding it up by one would overflow to a negative
            // length.
            if(dataLen < 0 || dataLen == Integer.MAX_VALUE)
                throw new IOException("Invalid PSD image resource length");

            //pad if odd
            imageResource.len = (dataLen%2==0)?dataLen:dataLen+1;

            imageResource.offset = reader.getPosition();

            // Jumps over the data and its pad byte; for example dataLen 5 gives len 6, so the next
            // resource starts 6 bytes after offset.
            reader.moveTo(imageResource.offset + imageResource.len);

            info.imageResources.add(imageResource);
        }

        reader.moveTo(endPos);
    }

    /**
     * Passes over the layer and mask information section: readLayerInfo handles the layer info
     * sub-block, and moveTo(endPos) then jumps past whatever remains of the section, such as
     * global mask data.
     */
    private static void readLayersAndMask(DataReader reader) throws IOException {

        //get layer and mask len
        int len = reader.getU32();

        int endPos = reader.getPosition() + len;

        readLayerInfo(reader);

        reader.moveTo(endPos);
    }

    /**
     * Reads the layer info sub-block. Without debug only the 16-bit layer count is read before the
     * jump to endPos; with debug each record is parsed into a local LayerRecord, and the same jump
     * then skips whatever follows the records.
     */
    private static void readLayerInfo(DataReader reader) throws IOException {

        int len = reader.getU32();

        int endPos = reader.getPosition() + len;

        int layerCount = reader.getU16();

        if(debug) {
            for (int i = 0; i < layerCount; i++) {

                LayerRecord layerRecord = new LayerRecord();

                int x1 = reader.getU32(); // top
                int y1 = reader.getU32(); // left
                int x2 = reader.getU32(); // bottom
                int y2 = reader.getU32(); // right

                layerRecord.bbox = new int[]{x1, y1, x2, y2};

                layerRecord.nChannel = reader.getU16();

                // Each channel entry is a 16-bit id followed by a 32-bit data length, so the table
                // takes 6 bytes per channel.
                for (int j = 0; j < layerRecord.nChannel; j++) {
                    int channelId = reader.getU16();
                    int channelDataLen = reader.getU32();
                    layerRecord.channelInfo.put(channelId, channelDataLen);
                }

                //blend mode signature, not checked
                reader.getU32();

                layerRecord.blend = reader.getU32();
                layerRecord.opacity = reader.getU8();
                layerRecord.clipping = reader.getU8();
                layerRecord.flags = reader.getU8();
                layerRecord.filler = reader.getU8();

                layerRecord.extraDataLen = reader.getU32();

                // The end of the extra data is computed right after its length is read, so the
                // mask, blending ranges and name all lie within it, and the moveTo below realigns
                // the reader even if those reads took a different number of bytes.
                int endLayerExrtaData = layerRecord.extraDataLen + reader.getPosition();

                //read layer mask
                readLayerMask(layerRecord, reader);

                //read blend
                readLayerBlend(layerRecord, reader);

                //read pascal name
                int remaining = endLayerExrtaData - reader.getPosition();
                // Every byte left before the end of the extra data becomes the name string, the
                // Pascal length byte and any padding included.
                if (remaining > 0) {
                    byte[] buf = new byte[remaining];
                    reader.read(buf);
                    layerRecord.pascalString = new String(buf);
                }

                reader.moveTo(endLayerExrtaData);
            }
        }

        //move to next section
        reader.moveTo(endPos);
    }


    /**
     * Reads one layer's mask data; a length of zero means the layer has no mask and leaves
     * layerRecord.layerMask null.
     */
    private static void readLayerMask(LayerRecord layerRecord, DataReader reader) throws IOException {

        int layerMaskDataLen = reader.getU32();

        if(layerMaskDataLen == 0) return;

        LayerMask layerMask = new LayerMask();

        //bounding rect
        int x1 = reader.getU32(); // top
        int y1 = reader.getU32(); // left
        int x2 = reader.getU32(); // bottom
        int y2 = reader.getU32(); // right

        layerMask.bbox = new int[]{x1, y1, x2, y2};

        layerMask.defaultColor = reader.getU8();
        layerMask.flags = reader.getU8();

        //if flags is set read this section
        if((layerMask.flags & 16) > 0){
            // For example, maskParams 3 reads a one-byte user density and an 8-byte user feather,
            // 9 bytes in all; each feather is 64 raw bits turned into a double with
            // longBitsToDouble.
            layerMask.maskParams = reader.getU8();

            if((layerMask.maskParams & 1) > 0  )
                layerMask.userMaskDensity =  reader.getU8();

            if((layerMask.maskParams & 2) > 0 )
            layerMask.userMaskFeather =  Double.longBitsToDouble(reader.getU64());

            if((layerMask.maskParams & 4) > 0 )
            layerMask.vectorMaskDensity =  reader.getU8();

            if((layerMask.maskParams & 8) > 0 )
            layerMask.vectorMaskFeather =  Double.longBitsToDouble(reader.getU64());
        }

        // A length of 20 is the 16-byte rectangle plus the default color and flags bytes plus 2
        // padding bytes. Any other length is read as carrying the real flags, the real background
        // and a second rectangle.
        if(layerMaskDataLen == 20) {

            layerMask.padding = reader.getU16();
        }
        else {
            layerMask.realFlags = reader.getU8();
            layerMask.realUserMaskBackground = reader.getU8();

            x1 = reader.getU32(); // top
            y1 = reader.getU32(); // left
            x2 = reader.getU32(); // bottom
            y2 = reader.getU32(); // right

            layerMask.realBBox = new int[]{x1, y1, x2, y2};
        }

        layerRecord.layerMask = layerMask;
    }


    /**
     * Reads the blending ranges block as blendLen/4 32-bit values, so 40 gives 10 values and 42
     * also gives 10, with the 2 leftover bytes not read here.
     */
    private static void readLayerBlend(LayerRecord layerRecord, DataReader reader) throws IOException {

        int blendLen = reader.getU32();

        if(blendLen < 0)
            throw new IOException("Invalid PSD layer blend length");

        int n = blendLen / 4;

        layerRecord.layerBlend = new int[n];

        for(int i=0; i<layerRecord.layerBlend.length; i++){
            layerRecord.layerBlend[i] = reader.getU32();
        }
    }


    /**
     * Reads the compression code and expands the merged image data, then builds the image by color
     * mode: 1 grayscale, 2 indexed, 3 RGB, 4 CMYK. Compression codes other than 0 and 1 leave
     * rawData null, and color modes outside 1 to 4 return null.
     */
    private static BufferedImage readChannelImageData(Info info, DataReader reader) throws IOException {

        byte[] rawData = null;

        // The reader sits exactly at the compression code because readLayersAndMask left it at the
        // end of its section.
        int compression = reader.getU16();

        switch (compression){
            case 0: //Raw data
                rawData = decompressNormal(reader, info);
                break;
            case 1: //RLE
                rawData = decompressRunLength(reader, info);
                break;
            default:
                break;
        }


        BufferedImage bi = null;

        switch (info.colorMode){
            case 1: //GrayScale
                bi = readGrayScale(info, rawData);
                break;
            case 2: //Index
                bi = readIndex(info, rawData);
                break;
            case 3: //RGB
                bi = readRGB(info, rawData);
                break;
            case 4: //CMYK
                bi = readCMYK(info, rawData);
                break;
            default:
                break;
        }

        return bi;
    }

    // decompress if no compression is used byte arrangement will be RRR....GGGG...BBBB...
    // it is converted to RGB
    private static byte[] decompressNormal(DataReader reader, Info info) throws IOException {

        // Channels are stored as whole planes, one after another; each plane is read whole and
        // scattered into rawData with stride nComp, so channel i of pixel p lands at p*nComp + i.
        // For example, a 2x1 RGB image stored as R R G G B B becomes R G B R G B.
        int wxh = info.width*info.height;
        int n = wxh * info.nComp;
        byte[] rawData = new byte[n];
        // For 16-bit data each sample takes two bytes, and only the first byte of each is kept,
        // through comp[k*bytes].
        int bytes = info.bps == 16 ? 2 : 1;

        for(int i=0; i<info.nComp; i++){

            int k=0;
            byte[] comp = new byte[wxh * bytes];

            reader.read(comp);

            for(int j=i; j<rawData.length; j+=info.nComp){
                rawData[j] = comp[(k++) * bytes];
            }
        }

        return rawData;
    }

    //decompress Run Length encoding, output will be in the form RGB
    private static byte[] decompressRunLength(DataReader reader, Info info) throws IOException {

        // All nComp*height scanline byte counts come before any compressed data, so they are read
        // first and each scanline is then read at its exact compressed length.
        int[][] len = new int[info.nComp][info.height];

        for(int i=0; i<info.nComp; i++) {
            for (int j = 0; j < len[0].length; j++) {
                len[i][j] = reader.getU16();
            }
        }

        byte[] rawData = null;

        int wxh = info.width*info.height;
        int n = wxh*info.nComp;
        int bytes = info.bps == 16 ? 2 : 1;

        rawData = new byte[n];

        for(int i=0; i<info.nComp; i++){

            // wxh is only the starting capacity; the stream grows if the decoded channel is
            // longer.
            ByteArrayOutputStream decoded = new ByteArrayOutputStream(wxh);

            for(int j=0; j<info.height; j++){

                byte[] chanelData = new byte[len[i][j]];
                reader.read(chanelData);

                // Each scanline is decoded on its own and appended, so one channel's output is its
                // lines in top-to-bottom order.
                byte[] lineData = runLengthDecode(chanelData);

                decoded.write(lineData);
            }

            decoded.close();
            byte[] src = decoded.toByteArray();

            int k=0;
            // The k*bytes<src.length bound stops when a decoded channel is shorter than expected,
            // leaving the rest of that channel zero in rawData. Extra decoded bytes are ignored
            // because j is also bounded by rawData.length.
            for(int j=i; j<rawData.length && k*bytes<src.length; j+=info.nComp){
                rawData[j] = src[(k++) * bytes];
            }
        }

        return rawData;
    }

    /**
     * Decodes one PackBits-style line: a header n from 0 to 127 copies the next n+1 bytes, n from
     * -1 to -127 repeats the next byte 1-n times, and -128 is skipped. For example, FE 07 gives 07
     * 07 07, and 02 0A 0B 0C gives 0A 0B 0C.
     */
    private static byte[] runLengthDecode(byte[] src){

        ByteArrayOutputStream decoded = new ByteArrayOutputStream(src.length);

        int k = 0;
        byte size;
        int count;
        int color;
        int i;

        while(k < src.length){

            size = src[k++];

            if(size == -128){
                continue;
            }

            if(size<0){

                // A repeat header at the very end, with no byte left to repeat, ends decoding
                // instead of reading past the array.
                if(k >= src.length){
                    break;
                }

                count = 1 - size;
                color = src[k++] & 0xff;

                for(i=0; i<count; i++){
                    decoded.write(color);
                }
            }
            else{
                count = 1+size;

                // A literal run cut short by the end of the input copies only the bytes that are
                // there.
                for(i=0; i<count && k<src.length; i++){
                    color = src[k++] & 0xff;
                    decoded.write(color);
                }
            }
        }

        return decoded.toByteArray();
    }


    /**
     * Takes the first channel of each pixel from the interleaved rawData at index i*nComp, so any
     * extra channel such as alpha is dropped; the gray raster holds one byte per pixel,
     * width*height in all.
     */
    private static BufferedImage readGrayScale(Info info, byte[] rawData){

        BufferedImage bi = new BufferedImage(info.width, info.height, BufferedImage.TYPE_BYTE_GRAY);
        byte[] bData = ((DataBufferByte) bi.getRaster().getDataBuffer()).getData();

        for(int i=0; i<bData.length; i++){
            bData[i] = rawData[i * info.nComp];
        }

        return bi;
    }

    /**
     * Splits colorData into three equal parts, each len entries long, so 768 bytes give a
     * 256-entry palette. The color model's bit size comes from info.bps, and the raw index bytes
     * are copied straight into the raster, one byte per pixel.
     */
    private static BufferedImage readIndex(Info info, byte[] rawData){//Index

        int len = info.colorData.length/3;

        byte[] r = new byte[len];
        byte[] g = new byte[len];
        byte[] b = new byte[len];

        System.arraycopy(info.colorData, 0, r, 0, len);
        System.arraycopy(info.colorData, len, g, 0, len);
        System.arraycopy(info.colorData, len*2, b, 0, len);

        IndexColorModel icm = new IndexColorModel(info.bps, len, r, g, b);
        BufferedImage bi = new BufferedImage(info.width, info.height, BufferedImage.TYPE_BYTE_INDEXED, icm);

        DataBufferByte dbb = (DataBufferByte) bi.getRaster().getDataBuffer();
        byte[] bData = dbb.getData();

        System.arraycopy(rawData, 0, bData, 0, bData.length);

        return bi;
    }

    /**
     * Packs the interleaved channels into ARGB ints. With 4 or 5 channels the fourth byte is alpha
     * and any fifth is skipped; otherwise alpha is fixed at 255 and three bytes are read per
     * pixel. For example, bytes 10 20 30 80 give 0x80102030.
     */
    private static BufferedImage readRGB(Info info, byte[] rawData){

        int k = 0;

        BufferedImage bi = new BufferedImage(info.width, info.height, BufferedImage.TYPE_INT_ARGB);

        DataBufferInt dbi = (DataBufferInt) bi.getRaster().getDataBuffer();
        int[] pixels = dbi.getData();

        //avoiding if else in for loop
        if(info.nComp == 5){
            for(int i=0; i<pixels.length; i++){

                // k advances by exactly nComp per pixel here, which keeps each pixel's four bytes
                // aligned to the start of its group.
                int r = rawData[k++] & 0xff;
                int g = rawData[k++] & 0xff;
                int b = rawData[k++] & 0xff;
                int a = rawData[k++] & 0xff;

                //ignoring the 5th comp
                k++;

                pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
            }
        }
        else if(info.nComp == 4){

            for(int i=0; i<pixels.length; i++){

                int r = rawData[k++] & 0xff;
                int g = rawData[k++] & 0xff;
                int b = rawData[k++] & 0xff;
                int a = rawData[k++] & 0xff;

                pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
            }
        }
        else{

            for(int i=0; i<pixels.length; i++){

                int r = rawData[k++] & 0xff;
                int g = rawData[k++] & 0xff;
                int b = rawData[k++] & 0xff;

                pixels[i] = (255 << 24) | (r << 16) | (g << 8) | b;
            }

        }

        return bi;
    }

    /**
     * Converts interleaved CMYK bytes to ARGB through EnumeratedSpace.getRGB, taking the first
     * three entries of its result as red, green and blue. With 5 channels the fifth byte is alpha;
     * otherwise four bytes are read per pixel and alpha is fixed at 255.
     */
    private static BufferedImage readCMYK(Info info, byte[] rawData){

        int k = 0;

        BufferedImage bi = new BufferedImage(info.width, info.height, BufferedImage.TYPE_INT_ARGB);

        DataBufferInt dbi = (DataBufferInt) bi.getRaster().getDataBuffer();
        int[] pixels = dbi.getData();

        // One EnumeratedSpace is created per image and reused for every pixel.
        EnumeratedSpace enumeratedSpace = new EnumeratedSpace();

        byte[] rgb;

        if(info.nComp == 5){

            for(int i=0; i<pixels.length; i++){
                //invert the values as 255 = 0 and 0 = 100 for 8bit colors
               int c = 255 - (rawData[k++] & 0xff);
               int m = 255 - (rawData[k++] & 0xff);
               int y = 255 - (rawData[k++] & 0xff);
               int key = 255 - (rawData[k++] & 0xff);
               int a = rawData[k++] & 0xff;

               // The inverted values go back into bytes through a cast, so 0..255 keeps its bit
               // pattern even where the byte reads as negative.
               rgb = enumeratedSpace.getRGB((byte)c, (byte)m, (byte)y, (byte)key);

               pixels[i] = (a << 24) | ((rgb[0] & 0xff) << 16) | ((rgb[1] & 0xff) << 8) | (rgb[2] & 0xff);
            }
        }
        else {

            for(int i=0; i<pixels.length; i++){

                //inverted as in the 5 channel case
                rgb = enumeratedSpace.getRGB((byte)(255 - (rawData[k++] & 0xff)),
                        (byte)(255 - (rawData[k++] & 0xff)),
                        (byte)(255 - (rawData[k++] & 0xff)),
                        (byte)(255 - (rawData[k++] & 0xff)));

                // Alpha is opaque here because four-channel data carries none.
                pixels[i] = (255 << 24) | ((rgb[0] & 0xff) << 16) | ((rgb[1] & 0xff) << 8) | (rgb[2] & 0xff);
            }
        }

        return bi;
    }

}
