package com.fenrevia.image;

import com.fenrevia.image.utility.DataByteBig;
import com.fenrevia.image.utility.DataByteLittle;

/**
 * Checks a byte array to see if it's recognized by JDeli
 *
 */
public final class ImageTypeFinder {

    /**
     * These constants are only ever compared with generateChecksum results, so each stands for a
     * four-byte tag at a fixed offset; changing generateChecksum changes the meaning of all of
     * them.
     */
    private static final int HEVC = 943015475;
    private static final int HEIC = 943012147;
    private static final int HEIX = 943012168;
    private static final int AVIF = 826685750;
    private static final int RIFF = 572069398;
    private static final int WEBP = 655692320;

    /**
     * Bytes 4-7 must spell "ftyp", the type of the first box. The brand is then sought as the
     * major brand at offset 8 or in the first two compatible-brand slots at 16 and 20, skipping
     * the minor version at 12. Once "ftyp" matches, bytes up to index 23 are read.
     */
    private static boolean isAvif(final byte[] data) {
        if(data.length >= 24 && data[4] == 'f' && data[5] == 't' && data[6] == 'y' && data[7] == 'p') {
            int brand = generateChecksum(data, 8);
            if(brand == AVIF) return true;

            brand = generateChecksum(data, 16);
            if(brand == AVIF) return true;

            brand = generateChecksum(data, 20);
            return brand == AVIF;
        }

        return false;
    }

    /**
     * Same layout as isAvif, but any of three brands counts. AVIF is tested first in getImageType,
     * so a file listing both an AVIF and a HEIC brand reports AVIF.
     */
    private static boolean isHeic(final byte[] data) {
        if(data.length >= 24 && data[4] == 'f' && data[5] == 't' && data[6] == 'y' && data[7] == 'p') {
            int brand = generateChecksum(data, 8);
            if(brand == HEIC || brand == HEIX || brand == HEVC) {
                return true;
            }

            brand = generateChecksum(data, 16);
            if(brand == HEIC || brand == HEIX || brand == HEVC) {
                return true;
            }

            brand = generateChecksum(data, 20);
            return brand == HEIC || brand == HEIX || brand == HEVC;
        }

        return false;
    }

    /**
     * Offsets 8, 16 and 20 are consulted here, the same slots isHeic accepts.
     */
    private static ImageFormat getHevc(final byte[] data) {
        int brand = generateChecksum(data, 8);
        if(brand == HEVC) {
            return ImageFormat.HEIC_MULTI_FRAME_IMAGE;
        }

        brand = generateChecksum(data, 16);
        if(brand == HEVC) {
            return ImageFormat.HEIC_MULTI_FRAME_IMAGE;
        }

        brand = generateChecksum(data, 20);
        if(brand == HEVC) {
            return ImageFormat.HEIC_MULTI_FRAME_IMAGE;
        }

        return ImageFormat.HEIC_IMAGE;
    }

    /**
     * static only
     */
    private ImageTypeFinder() {
    }

    /**
     * All eight signature bytes must match in order, so the array needs at least eight bytes.
     */
    private static boolean isPNG(final byte[] dataArray) {
        byte PNG[] = {-119, 80, 78, 71, 13, 10, 26, 10};
        if (dataArray.length < PNG.length) return false;

        for (int i = 0; i < PNG.length; i++) {
            if (dataArray[i] != PNG[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Only the two-byte byte-order mark is checked, so any input starting with II or MM that no
     * earlier test claimed becomes TIFF.
     */
    private static boolean isTiff(final byte[] data) {
        return data.length >= 2 && ((data[0] == 'I' && data[1] == 'I') || (data[0] == 'M' && data[1] == 'M'));
    }

    /**
     * FF D8 is the start-of-image marker; nothing past byte 1 is checked.
     */
    private static boolean isJpeg(final byte[] data) {
        return (data.length >= 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8);
    }

    /**
     * A bare codestream starts FF 0A; otherwise the full twelve-byte container signature must
     * match from offset 0.
     */
    private static boolean isJpegXL(final byte[] data) {
        if(data.length >= 2 && (data[0] & 0xff) == 0xff && data[1] == 0x0a) {
            return true;
        }

        byte[] CONTAINER_SIGNATURE = {0, 0, 0, 12, 'J', 'X', 'L', ' ', 13, 10, -121, 10};
        if (data.length < CONTAINER_SIGNATURE.length) return false;
        for (int i = 0; i < CONTAINER_SIGNATURE.length; i++) {
            if (data[i] != CONTAINER_SIGNATURE[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * FF 4F opens a bare codestream; otherwise the first box, read as two big-endian 32-bit words
     * from offset 0, must have length 12 and the expected type.
     */
    private static boolean isJpeg2000(final byte[] data) {
        if(data.length >= 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0x4F) {
            return true;
        }
        if (data.length < 8) return false;
        
        final DataByteBig reader = new DataByteBig(data);

        final int signLen = reader.getU32();
        final int signType = reader.getU32();

        return (signLen == 12 && signType == 1783636000);
    }

    /**
     * Accepts only the headers "GIF87a" and "GIF89a".
     */
    private static boolean isGif(final byte data[]) {
        return (data.length >= 6 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F' && data[3] == '8' && (data[4] == '7' || data[4] == '9') && data[5] == 'a');
    }

    /**
     * Frames are walked only to count them; no pixel values are stored, only how many pixels each
     * code expands to.
     */
    private static ImageFormat getAnimatedGif(final byte[] data) {
        final DataByteLittle reader = new DataByteLittle(data); // Bytes are stored as little-endian order
        
        reader.skip(6);
        
        // Logical screen size; the frame loop below counts up to width * height pixels for every
        // frame, whatever the frame's own size.
        final int width = reader.getU16();
        final int height = reader.getU16();
        
        final int packed = reader.getU8();
        reader.skip(2); // Background colour index and pixel aspect ratio
        
        if (packed >> 7 == 1) { // If a global color table exists...
            final int numColors = 1 << (((packed) & 7) + 1); // 2 ^ (N + 1) number of color maps

            for (int i = 0; i < numColors; i++) {
                reader.skip(3);
            }
        }
        
        int imageCount = 0;
        
        boolean canRead = true;
        // Stops at any byte that is neither an extension nor an image introducer, which includes
        // the trailer, or when the data runs out between blocks.
        while (canRead && reader.getPosition() < reader.getLength()) {
            final int separator = reader.getU8();
            
            switch (separator) {
                case 0x21: // Extension block
                    reader.skip(1); // Skip extension label
                    
                    int size;
                    do {
                        size = reader.getU8();
                        reader.skip(size); // Skip extension
                    } while (size != 0); // The end of the extension is always 0
                    break;
                    
                case 0x2c: // Image descriptor block
                    reader.skip(8); // Skip image description
                    
                    final int packed2 = reader.getU8();
                    final boolean LCTFlag2 = (packed2 & 0x80) != 0 ; // If true there is a local color table
                    // For example, low bits 3 give 2 << 3 = 16 table entries.
                    final int size_LCT2 = (2 << (packed2 & 7)); // 2 ^ (value +1)
                    
                    if (LCTFlag2) { // If a local color table exists...
                        for (int i = 0; i < size_LCT2; i++) {
                            reader.skip(3); // Skip color map
                        }
                    }
                    
                    // Image Data
                    final int minCodeSize = reader.getU8(); // Code Size
                    final int MAXLEN = 4096;
                    int dstPos = 0;
                    
                    int blockPos = 0;
                    int blockRemaining = 0;
                    int bitCount = 0;
                    int bitBuffer = 0;
                    int oldCode = -1;
                    int stackSize = 0;
                    boolean dataEnded = false;
                            
                    final int[] prefixTbl = new int[MAXLEN];
                    final byte[] blockdata = new byte[256];
                            
                    // Worked example for minCodeSize 2: clearCode 4, endCode 5, first free code 6,
                    // and codes start 3 bits wide with mask 7.
                    int clearCode = 1 << minCodeSize;
                    int endCode = clearCode + 1;
                    int maxCode = clearCode + 2; // The first 0-clearcode are literals + clearcode + endcode
                    int codeLength = minCodeSize + 1; //Code length in bits
                    int codeMask = (1 << codeLength) - 1;
                            
                    while (dstPos < width * height) { // Loop until all pixels are processed
                        if (stackSize == 0) {
                            if (bitCount < codeLength) { // Read bits until code_len is satisfied
                                if (blockRemaining == 0) {
                                    blockRemaining = 0;
                                    final int blockSize = reader.getU8();
                                    
                                    if (blockSize > 0) {
                                        blockRemaining = blockSize;
                                        reader.moveTo(reader.getPosition());
                                        for (int j = 0; j < blockRemaining; j++) {
                                            blockdata[j] = (byte)reader.getU8();
                                        }
                                    }
                                    
                                    // A zero-length sub-block ends the frame's data, so pixel
                                    // counting stops even if fewer than width * height pixels were
                                    // reached.
                                    if (blockRemaining <= 0) {
                                        dataEnded = true;
                                        break; // At end of lzw code
                                    }
                                    
                                    blockPos = 0;
                                }
                                // Bits are packed least significant first, so each new byte goes
                                // above the bits still buffered.
                                bitBuffer += (blockdata[blockPos] & 0xFF) << bitCount; // Shift the next byte in
                                bitCount += 8;
                                blockPos++;
                                blockRemaining--;
                                continue;
                            } else {
                                // read the code from the bitBuffer
                                final int code = bitBuffer & codeMask;
                                bitBuffer >>= codeLength; // Remove bits we just used
                                bitCount -= codeLength;
                                
                                // Uh oh, code can not be handled
                                if (code > maxCode || code == endCode) {
                                    // Either stop ends only this frame; the frame is still counted
                                    // below.
                                    break;
                                }
                                
                                // Check if we should reset tables
                                if (code == clearCode) {
                                    codeLength = minCodeSize + 1;
                                    codeMask = (1 << codeLength) - 1;
                                    maxCode = clearCode + 2;
                                    oldCode = -1;
                                    continue;
                                }
                                
                                // The start of a regular code?
                                if (oldCode == -1) {
                                    // The first code after a clear is a single literal, worth one
                                    // pixel.
                                    stackSize++;
                                    oldCode = code;
                                    continue;
                                }
                                
                                // Some sort of regular code.
                                int myCode = code; // Hold current code or LZW dictionary lookup
                                // A code equal to the next free slot is the previous string plus
                                // one more pixel, so one extra is counted before walking oldCode's
                                // chain.
                                if (myCode == maxCode) { // If code is not initialized in LZW dictionary
                                    stackSize++;
                                    myCode = oldCode;
                                }
                                        
                                // Each prefix link is one more pixel of the string; codes at or
                                // below clearCode are literals and end the chain.
                                while (myCode > clearCode) {
                                    stackSize++; // Add next to stack
                                    myCode = prefixTbl[myCode]; // Get next member in chain
                                }
                                        
                                // The table holds at most 4096 codes; a full table ends this
                                // frame's count.
                                if (maxCode >= MAXLEN) {
                                    break;
                                }
                                        
                                // Add next code in chain
                                prefixTbl[maxCode] = oldCode;
                                stackSize++;
                                oldCode = code;
                                maxCode++;
                                
                                // Width grows when the next free code reaches a power of two: with
                                // mask 7, maxCode 8 gives width 4 and mask 8 + 7 = 15. Growth
                                // stops at 12 bits.
                                if ((maxCode & codeMask) == 0 && maxCode < MAXLEN) {
                                    codeLength++;
                                    codeMask = maxCode + codeMask;
                                }
                            }
                        }
                        
                        // stackSize holds the pixels still owed by the current string; each pass
                        // here accounts for one of them.
                        stackSize--; // Decrement stack size
                        
                        dstPos++;
                    }
                            
                    if (!dataEnded) { // Skip any remaining sub-blocks and the terminator
                        int subBlockSize;
                        do {
                            subBlockSize = reader.getU8();
                            reader.skip(subBlockSize);
                        } while (subBlockSize != 0);
                    }

                    // Counted however the pixel loop ended, including early stops.
                    imageCount++;
                    break;
                default:
                    canRead = false;
                    break;
            }
            
            // If we have more than 1 image then we know its animated
            if (imageCount > 1) {
                return ImageFormat.ANIMATED_GIF;
            }
        }
        
        // If we got to this point then we have one or less images is the gif so we aren't sure if it
        // is animated or not. For now we will label it just a regular gif until we have more
        // clarifying information to make a better guess.
        return ImageFormat.GIF_IMAGE;
    }

    private static boolean isPsd(final byte[] data) {
        if (data.length < 4) return false;
        final DataByteBig reader = new DataByteBig(data); // Bytes are stored in big-endian order

        final int signLen = reader.getU32();
        return signLen == 0x38425053; // Magic
    }
    
    private static boolean isWebp(final byte[] data) {
        // RIFF layout: tag at offset 0, form type at offset 8; the chunk size in bytes 4-7 is not
        // checked.
        if (data.length < 12) return false;
        final int riff = generateChecksum(data, 0);
        final int webp = generateChecksum(data, 8);
        
        return (riff == RIFF && webp == WEBP);
    }
    
    private static boolean isBmp(final byte[] data) {
        final int TYPE_BM = 0x4D42;
        if (data.length < 2) return false;
        // Read little-endian, so byte 0 must be 0x42 and byte 1 0x4D.
        final int type = (data[0] & 255) | ((data[1] & 255) << 8); 
        return type == TYPE_BM;
    }

    private static boolean isDicom(final byte[] data) {
        // Skips the 128-byte preamble; the length test guards the reads at 128-131.
        return data.length > 132 && data[128] == 'D' && data[129] == 'I' && data[130] == 'C' && data[131] == 'M';
    }
    
    private static boolean isSGI(final byte[] data) {
        // Big-endian 16-bit value from bytes 0-1; byte 2 must then be 0 or 1.
        if (data.length < 3) return false;
        final int sgi474 = (data[0] << 8) | (data[1] & 0xff);
        
        final int format = data[2];
        return sgi474 == 474 && (format == 0 || format == 1);
    }
    
    private static boolean isWMF(final byte[] data) {
        if (data.length < 4) return false;
        final DataByteLittle reader = new DataByteLittle(data); // Bytes are in little endian no matter what
        
        final int key = reader.getU32();
        return key == 0x9ac6cdd7;
    }
    
    private static boolean isEMF(final byte[] data) {
        if (data.length < 4) return false;
        final DataByteLittle reader = new DataByteLittle(data); // Bytes always are little endian no matter what
        
        final int key = reader.getU32(); // For some reason this magic number is at the start of the file instead of a few bytes in
        // Any input whose first four bytes are 01 00 00 00 matches, and this test runs ahead of
        // most others.
        return key == 0x1;
    }
    

    /**
     * Figure out the type of an image
     *
     * @param dataArray the bytes to check for an image header
     * @return type of image or UNSUPPORTED_IMAGE if unknown
     */
    public static ImageFormat getImageType(final byte[] dataArray) {

        // Tests run in this fixed order and the first match wins, so reordering changes the result
        // for input that passes more than one. A test given an array too short for the bytes it
        // reads returns false.
        if (isAvif(dataArray)) {
            return ImageFormat.AVIF_IMAGE;
        } else if (isBmp(dataArray)) {
            return ImageFormat.BMP_IMAGE;
        } else if (isDicom(dataArray)) {
            return ImageFormat.DICOM_IMAGE;
        } else if (isEMF(dataArray)) {
            return ImageFormat.EMF_IMAGE;
        } else if (isGif(dataArray)) {
            return getAnimatedGif(dataArray);
        } else if(isHeic(dataArray)) {
            return getHevc(dataArray);
        } else if (isJpeg(dataArray)) {
            return ImageFormat.JPEG_IMAGE;
        } else if (isJpegXL(dataArray)) {
            return ImageFormat.JPEGXL_IMAGE;
        } else if (isJpeg2000(dataArray)) {
            return ImageFormat.JPEG2000_IMAGE;
        } else if (isPNG(dataArray)) {
            return ImageFormat.PNG_IMAGE;
        } else if (isPsd(dataArray)) {
            return ImageFormat.PSD_IMAGE;
        } else if (isTiff(dataArray)) {
            return ImageFormat.TIFF_IMAGE;
        } else if (isWebp(dataArray)) {
            return ImageFormat.WEBP_IMAGE;
        } else if (isSGI(dataArray)) {
            return ImageFormat.SGI_IMAGE;
        } else if (isWMF(dataArray)) {
            return ImageFormat.WMF_IMAGE;
        }
        return ImageFormat.UNSUPPORTED_IMAGE;
    }
    
    /**
     * Provides a unique code based upon 4 chars
     * @param raw byte array to test
     * @param keyStart offset start to read from
     * @return a unique code
     */
    private static int generateChecksum(final byte[] raw, final int keyStart) {
        // Each byte has 48 subtracted and is added in at 24, 16, 8 and 0 bits, byte keyStart
        // highest. "0001" gives 1; "1000" gives 1 << 24 = 16777216. Bytes are signed, so values
        // above 0x7F go negative and borrow from higher positions. Reads raw[keyStart] through
        // raw[keyStart + 3].
        int id = 0;
            
        int x = 0;
        for(int i = 3; i > -1; i--) {
            int next = raw[keyStart +i];
            next -= 48;
            id += next << x;

            x += 8;
        }

        return id;
    }
}
