/*
 * Does three jobs: a command-line tool that re-encodes PNG files, Lanczos-3 image resizing in
 * fixed-point arithmetic, and a single-tile JPEG 2000 encoder behind the ImageWriter write method.
 * On the command line, main passes each argument to compressFile, which reads the image,
 * re-encodes it with PngEncoder into memory and writes the result only when it is smaller. The
 * resize path builds per-axis weight tables with computeWeights, wraps them in ResampleWeights as
 * long integers, and filterInts or filterBytes applies them horizontally and then vertically. The
 * encoder path runs createEncoderState, writes the marker segments, then runs buildSubbands,
 * colourTransform, Wavelet.splitCodeBlocks, applyQuantisation, bitplane coding and
 * encodeCodeBlock. The instance holds only the encoder options, and the static verbose flag is set
 * by main.
 */
package com.fenrevia.image.tools;

import com.fenrevia.image.JDeli;
import com.fenrevia.image.ImageWriter;
import com.fenrevia.image.Watermark;
import com.fenrevia.image.pixelio.ByteArrayWriter;
import com.fenrevia.image.pixelio.FixedBufferWriter;
import com.fenrevia.image.jpeg2000.precinct.BitWriter;
import com.fenrevia.image.jpeg2000.precinct.BitplaneCoder;
import com.fenrevia.image.jpeg2000.precinct.CodeBlock;
import com.fenrevia.image.jpeg2000.precinct.CodeBlockGroup;
import com.fenrevia.image.jpeg2000.precinct.CodingParameters;
import com.fenrevia.image.jpeg2000.precinct.CodingStyle;
import com.fenrevia.image.jpeg2000.precinct.ComponentTileData;
import com.fenrevia.image.jpeg2000.precinct.PrecinctGrid;
import com.fenrevia.image.jpeg2000.precinct.QuantBlock;
import com.fenrevia.image.jpeg2000.precinct.QuantizationParams;
import com.fenrevia.image.jpeg2000.precinct.ResolutionLevel;
import com.fenrevia.image.jpeg2000.precinct.Subband;
import com.fenrevia.image.jpeg2000.precinct.Tile;
import com.fenrevia.image.jpeg2000.settings.Jpeg2000Constants;
import com.fenrevia.image.jpeg2000.options.Jpeg2000EncoderOptions;
import com.fenrevia.image.encoder.options.EncoderOptions;
import com.fenrevia.image.png.PngEncoder;
import com.fenrevia.image.png.options.CompressionLevel;

import java.awt.Graphics;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.List;

import org.jpedal.utils.LogWriter;

/**
 * Compresses png images from the command line, writes JPEG 2000 images and resizes images
 *
 * usage:
 *     java -jar jdeli.jar compresspng inPNGFile1 inPNGFile2 ...
 *
 * example usage:
 *     java -jar jdeli.jar compresspng example.png
 *     java -jar jdeli.jar compresspng /dir1/example.png /dir2/example2.png /example3.png ...
 *     java -Dorg.jpedal.overwrite=true -jar jdeli.jar compresspng example.png
 */
public class PngCompressor extends Watermark implements ImageWriter {

    //settings used when writing
    private Jpeg2000EncoderOptions options = new Jpeg2000EncoderOptions();

    //output status messages
    private static boolean verbose;

    /**
     * Construct a Compressor with the supplied settings
     */
    public PngCompressor(final EncoderOptions encoder_settings) {
        // A null argument keeps the default settings. Any other settings object must be a
        // Jpeg2000EncoderOptions.
        if (encoder_settings != null) {
            // The cast throws ClassCastException for any other EncoderOptions subtype, so only
            // JPEG 2000 options can be passed to this constructor.
            options = (Jpeg2000EncoderOptions) encoder_settings;
        }
    }

    public PngCompressor() {
    }

    /**
     * <p>Resizes the image using Lanczos3 resampling with fixed point arithmetic.</p>
     */
    public static BufferedImage resize(BufferedImage image, final int new_width, final int new_height) {

        // The image is passed to optimiseImage before its size, type or buffers are read, so
        // everything below sees the image as that call leaves it.
        optimiseImage(image);

        //original image we are changing to write result back to
        final int original_image_width = image.getWidth();
        final int original_image_height = image.getHeight();

        final int numComponents = image.getColorModel().getNumComponents();

        // When both sizes already match, the same image object is returned and no copy is made.
        if(new_width == original_image_width && new_height == original_image_height){
            return image;
        }

        //below 4 pixels in any dimension the resampler is not used, scale with a bicubic transform instead
        if(new_height < 4 || new_width < 4 || original_image_width < 4 || original_image_height < 4){
            // The resampler is used only when all four sizes are at least 4. Below that, an
            // AffineTransformOp scales by the two size ratios, for example 3x3 to 6x6 uses factors
            // 2.0 and 2.0, and writes into a new image of the same type.
            final AffineTransformOp scaleOp = new AffineTransformOp(
                    AffineTransform.getScaleInstance((double) new_width / image.getWidth(), (double) new_height / image.getHeight()),
                    AffineTransformOp.TYPE_BICUBIC);
            return scaleOp.filter(image, new BufferedImage(new_width, new_height, image.getType()));
        }

        BufferedImage result;

        // Each branch resamples the raster's backing array directly. The int types keep packed
        // pixels, the listed byte types keep interleaved bytes, and any other type is first
        // redrawn into a type these two paths can read.
        switch (image.getType()) {
            case BufferedImage.TYPE_INT_RGB:
            case BufferedImage.TYPE_INT_BGR:
                result = new BufferedImage(new_width, new_height, image.getType());
                resampleInts(((DataBufferInt) image.getRaster().getDataBuffer()).getData(), ((DataBufferInt) result.getRaster().getDataBuffer()).getData(),
                        original_image_width, original_image_height, new_width, new_height, numComponents);
                break;
            case BufferedImage.TYPE_INT_ARGB:
            case BufferedImage.TYPE_INT_ARGB_PRE:

                //fully transparent black pixels are replaced with transparent white
                final int [] input_data=((DataBufferInt) image.getRaster().getDataBuffer()).getData();
                // This writes into the image's own data buffer, so the caller's image is changed.
                // Each band is filtered separately, so the colour of a fully transparent pixel
                // still blends into its neighbours' colour values; after this step it blends in as
                // white rather than black.
                for(int i=0;i<input_data.length;i++){
                    if(input_data[i]==0){
                        input_data[i]=0x00FFFFFF;
                    }
                }

                result = new BufferedImage(new_width, new_height, image.getType());
                resampleInts(input_data, ((DataBufferInt) result.getRaster().getDataBuffer()).getData(), original_image_width, original_image_height, new_width, new_height, numComponents);
                break;

            case BufferedImage.TYPE_3BYTE_BGR:
            case BufferedImage.TYPE_4BYTE_ABGR:
            case BufferedImage.TYPE_BYTE_GRAY:
                result = new BufferedImage(new_width, new_height, image.getType());
                resampleBytes(((DataBufferByte) image.getRaster().getDataBuffer()).getData(), ((DataBufferByte) result.getRaster().getDataBuffer()).getData(), original_image_width, original_image_height, new_width, new_height, numComponents);
                break;

            case BufferedImage.TYPE_BYTE_BINARY:
                //binary images are drawn into a grayscale image first
                final BufferedImage fullRgb2=new BufferedImage(image.getWidth(),image.getHeight(),BufferedImage.TYPE_BYTE_GRAY);
                Graphics g2=fullRgb2.createGraphics();
                g2.drawImage(image,0,0,null);

                result = new BufferedImage(new_width, new_height, fullRgb2.getType());
                resampleBytes(((DataBufferByte) fullRgb2.getRaster().getDataBuffer()).getData(), ((DataBufferByte) result.getRaster().getDataBuffer()).getData(), original_image_width, original_image_height, new_width, new_height, 1);
                break;

            default:
                //other types are drawn into a 4 byte ABGR image first
                final BufferedImage fullRgb=new BufferedImage(image.getWidth(),image.getHeight(),BufferedImage.TYPE_4BYTE_ABGR);
                Graphics g=fullRgb.createGraphics();
                g.drawImage(image,0,0,null);

                result = new BufferedImage(new_width, new_height, fullRgb.getType());
                resampleBytes(((DataBufferByte) fullRgb.getRaster().getDataBuffer()).getData(), ((DataBufferByte) result.getRaster().getDataBuffer()).getData(), original_image_width, original_image_height, new_width, new_height, 4);
                break;
        }

        return result;

    }

    /**
     * Resamples an integer image
     *
     * @param source         array of packed ARGB pixels in row-major order
     * @param dest           array of size dwidth * dheight to receive resampled pixels
     * @param swidth         the original image width
     * @param sheight        the original image height
     * @param dwidth         the new image width
     * @param dheight        the new image height
     * @param components     the color model's number of components
     */
    private static void resampleInts(final int[] source, final int[] dest, final int swidth, final int sheight, final int dwidth, final int dheight, final int components) {

        // Width and height get separate weight tables, because the two axes can scale by different
        // factors.
        final ResampleWeights cw = computeWeights(swidth, dwidth);
        final ResampleWeights ch = computeWeights(sheight, dheight);

        filterInts(source, dest, swidth, sheight, dwidth, dheight, components, cw, ch);
    }

    /**
     * Resamples a byte image
     *
     * @param source         array of interleaved byte components in row-major order
     * @param dest           array of size width * height * components to receive resampled pixels
     * @param swidth         the original image width
     * @param sheight        the original image height
     * @param dwidth         the new image width
     * @param dheight        the new image height
     * @param components     the color model's number of components
     */
    private static void resampleBytes(final byte[] source, final byte[] dest, final int swidth, final int sheight, final int dwidth, final int dheight, final int components) {

        final ResampleWeights cw = computeWeights(swidth, dwidth);
        final ResampleWeights ch = computeWeights(sheight, dheight);

        filterBytes(source, dest, swidth, sheight, dwidth, dheight, components, cw, ch);
    }


    /**
     * Precompute filter kernel weights and source indices for resampling one dimension.
     * Each output position gets up to size entries, stored from position * size.
     */
    private static ResampleWeights computeWeights(final int swidth, final int dwidth) {
        // A factor below 1 means shrinking. For example, 1000 to 250 gives 0.25, and 100 to 200
        // gives 2.0.
        final float scaleFactor = dwidth / (float) swidth;

        final int[] counts = new int[dwidth];
        // When shrinking, the kernel's reach in source pixels widens to 3 / factor, so 0.25 gives
        // 12. When enlarging it is 3 * factor, so 2.0 gives 6, and this value then only sets the
        // slot count.
        final float support = scaleFactor < 1 ? 3 / scaleFactor : 3F * scaleFactor;

        // The slot count per output position is the window width plus 2. A support of 12 gives 26
        // slots and 6 gives 14, which covers every tap the fill methods can store for one
        // position.
        final int size = (int) (support * 2F + 2);

        final float[] weightsF = new float[dwidth * size];
        final int[] indicesF = new int[dwidth * size];

        // Shrinking needs the stretched kernel with a wider window. Enlarging, or an unchanged
        // axis, samples the plain kernel over a window of 3 pixels on each side.
        if (scaleFactor < 1) {
            fillScaledWeights(swidth, dwidth, scaleFactor, counts, size, weightsF, indicesF, support);
        } else {
            fillWeights(swidth, dwidth, scaleFactor, counts, size, weightsF, indicesF);
        }

        return new ResampleWeights(counts, indicesF, weightsF, size);
    }

    private static void fillWeights(final int swidth, final int dwidth, final float scaleFactor, final int[] counts, final int size,
                                    final float[] weightsF, final int[] indicesF) {

        int windowLeft, windowRight;
        float center;

        // Each output position i owns slots i * size up to i * size + counts[i] - 1 in both flat
        // arrays.
        for (int i = 0; i < dwidth; i++) {
            final int windex = i * size;
            // Output pixel i maps to source position i / factor with no half-pixel offset. For
            // example, with factor 2.0, output 5 centres on source 2.5.
            center = i / scaleFactor;
            // The window runs from floor(center - 3) up to ceil(center + 3) - 1, which is the
            // right bound exclusive. For center 2.5 that is source pixels -1 to 5.
            windowLeft = (int) Math.floor(center - 3);
            windowRight = (int) Math.ceil(center + 3);
            for (int j = windowLeft; j < windowRight; j++) {
                final float  f = lanczos(center - j);
                if (f != 0) {
                    // Positions outside the image are reflected at the edges. With swidth 10, j =
                    // -2 reads pixel 2 and j = 11 reads pixel 8, so that 2 * swidth - 1 - j is
                    // used for the right edge.
                    int k = j < 0 ?
                            -j :
                            j >= swidth ?
                                    swidth - j + swidth - 1 : j;

                    indicesF[windex + (counts[i]++)] = k;
                    // The weight is stored in the slot just filled. A position that is still
                    // outside after one reflection keeps its index but gets weight zero.
                    weightsF[windex + (counts[i] - 1)] = (k < 0 || k >= swidth) ? 0 : f;

                }
            }

            // The weights are divided by their sum so each position's weights total 1, which keeps
            // a flat area at its value. A zero sum leaves the weights unscaled.
            final int windLen = counts[i];
            float sum = 0;
            for (int j = 0; j < windLen; j++) {
                sum += weightsF[windex + j];
            }
            if (sum != 0) {
                for (int u = 0; u < windLen; u++) {
                    weightsF[windex + u] /= sum;
                }
            }
        }
    }

    /**
     * Used for shrinking. The kernel is evaluated on a stretched axis so it covers support source
     * pixels on each side, and it acts as a low-pass filter over all the pixels that collapse into
     * one output pixel.
     */
    private static void fillScaledWeights(final int swidth, final int dwidth, final float scaleFactor, final int[] counts, final int size,
                                          final float[] weightsF, final int[] indicesF, final float support) {

        float center;
        int windowLeft;
        int windowRight;
        int i;
        int j;
        int k;

        // The factor compresses distances back into the kernel's range of plus or minus 3. For
        // support 12 it is 1 / (12 / 3) = 0.25, so a source pixel 12 away is evaluated at 3, where
        // lanczos returns 0.
        final float floatScale = (float) (1f / (Math.ceil(support) / 3));
        for (i = 0; i < dwidth; i++) {
            final int windex = i * size;
            // Same mapping as when enlarging. With factor 0.25, output 3 centres on source 12.
            center = i / scaleFactor;
            windowLeft = (int) Math.floor(center - support);
            windowRight = (int) Math.ceil(center + support);
            // Unlike fillWeights, both ends of the window are inclusive. For an integer centre and
            // support 12 that is 25 positions, within the 26 slots.
            for (j = windowLeft; j <= windowRight; j++) {
                final float  f = lanczos(((center - j) * floatScale));
                if (f != 0) {
                    k = j < 0 ?
                            -j :
                            j >= swidth ?
                                    swidth - j + swidth - 1 : j;

                    indicesF[windex + (counts[i]++)] = k;
                    weightsF[windex + (counts[i] - 1)] = (k < 0 || k >= swidth) ? 0 : f;
                }
            }

            final int windLen = counts[i];
            float sum = 0;
            for (j = 0; j < windLen; j++) {
                sum += weightsF[windex + j];
            }
            if (sum != 0) {
                for (j = 0; j < windLen; j++) {
                    weightsF[windex + j] /= sum;
                }
            }
        }
    }

    /**
     * Applies precomputed resampling weights to an integer array
     */
    private static void filterInts(final int[] src, final int[] dest, final int swidth, final int sheight, final int dwidth, final int dheight, final int numComponents, final ResampleWeights cw, final ResampleWeights ch) {

        // This holds one copied source row of packed pixels. tpixels then receives one band of it
        // as 0 to 255 values for the horizontal filter.
        final int[] srcPixels = new int[swidth];
        final int[] tpixels = new int[swidth];
        final int destScanlineWidth = dwidth * numComponents;
        final byte[] destPixels = new byte[dwidth * numComponents];
        // The horizontally filtered rows are indexed by source row, with dwidth * numComponents
        // bytes each, and are rounded to bytes before the vertical pass.
        final byte[] intermediate = new byte[sheight * dwidth * numComponents];
        // This marks which source rows are already filtered into intermediate. Vertical windows of
        // neighbouring output rows overlap, and this check makes each source row be filtered
        // horizontally only once.
        final byte[] isLoaded= new byte[sheight];

        int windLength;
        int index;
        // Each iteration writes exactly one destination row, i, after making sure every source row
        // in its vertical window has a filtered copy.
        for (int i = 0; i < dheight; i++) {

            int x;
            final int vIndexHeight = i * ch.taps;
            windLength = ch.counts[i];

            index = vIndexHeight;
            for (int sourceY = 0; sourceY < windLength; sourceY++) { //accumulate filtered scanline
                final int currentSourceLine = ch.indices[index++];
                if (isLoaded[currentSourceLine] == 0) {
                    isLoaded[currentSourceLine] = 1;
                    System.arraycopy(src, (currentSourceLine) * swidth, srcPixels, 0, swidth);

                    for (int p = 0; p < numComponents; p++) { // for each band
                        // This extracts band p from the packed pixels, with band 0 taken from the
                        // highest byte in use.
                        shiftLeft(tpixels,p,srcPixels,numComponents);

                        for (x = 0; x < dwidth; x++) { // filter each x pixel
                            long tot=0;

                            final int outx=x*numComponents;
                            final int windowCount = cw.counts[x];
                            final int windowStart = x * cw.taps;

                            // The horizontal tap sum is kept in a long. Weights are fixed-point
                            // values scaled by the ResampleWeights factor, so each product is a 0
                            // to 255 value times that scale.
                            for(int k=windowStart,l=0;l<windowCount;k++,l++){
                                tot+=tpixels[cw.indices[k]] * cw.weights[k];
                            }

                            // The band value for destination column x of this source row is stored
                            // at row * destScanlineWidth + x * numComponents + p, the same
                            // interleaved layout the vertical pass reads.
                            convertToByteAndStore(intermediate,currentSourceLine*destScanlineWidth+outx+p,tot);
                        }
                    }
                }
            }

            //Apply filtered lines to destination
            for (x = 0; x < dwidth; x++) {
                // The vertical pass reads only filtered rows that are already in intermediate,
                // using the weights of ch for row i.
                final int outx=x*numComponents;

                for (int p = numComponents-1; p >=0; p--) { // copy bands

                    long tot=0;
                    index=vIndexHeight;
                    // The loop counter runs backwards but only counts taps, because index still
                    // moves forward through ch.indices and ch.weights in step, so this computes
                    // the same sum as a forward loop.
                    for (int sourceY = windLength-1; sourceY >=0; sourceY--) {
                        final int currentSourceLine = ch.indices[index++];
                        final int intermediateAddress=currentSourceLine * destScanlineWidth+outx+p;

                        tot += (intermediate[intermediateAddress] & 0xff) * ch.weights[index-1];
                    }

                    convertToByteAndStore(destPixels,p+outx,tot);

                }
            }

            // The interleaved bytes of the row are packed back into ints in row i of dest, with
            // band 0 again in the highest byte used.
            shiftLeftPack(dest,destPixels,i,dwidth,numComponents); //pack bands into the output pixels

        }
    }

    /**
     * Applies precomputed resampling weights to an byte array
     */
    private static void filterBytes(final byte[] src, final byte[] dest, final int swidth, final int sheight, final int dwidth, final int dheight, final int numComponents, final ResampleWeights cw, final ResampleWeights ch) {

        final int[] tpixels = new int[swidth];
        // One full interleaved source row is copied here, swidth * numComponents bytes starting at
        // the row's offset.
        final byte[] srcPixels = new byte[swidth * numComponents];
        final int destScanlineWidth = dwidth * numComponents;
        final byte[] destPixels = new byte[dwidth * numComponents];
        final byte[] intermediate = new byte[sheight * dwidth * numComponents];
        final byte[] isLoaded= new byte[sheight];

        int windLength;
        int index;
        for (int i = 0; i < dheight; i++) {

            int x;
            final int vIndexHeight = i*ch.taps;
            windLength = ch.counts[i];

            index = vIndexHeight;
            for (int sourceY = 0; sourceY < windLength; sourceY++) { //accumulate filtered scanline
                final int currentSourceLine = ch.indices[index++];

                if (isLoaded[currentSourceLine] == 0) {
                    isLoaded[currentSourceLine] = 1;

                    // The row start counts bytes, so the pixel offset is multiplied by the
                    // component count. For example, row 3 of a 100-pixel RGB image starts at 900.
                    final int srcPixelsRowStart = currentSourceLine*swidth*numComponents;
                    System.arraycopy(src, srcPixelsRowStart, srcPixels, 0, srcPixels.length);

                    for (int p = 0; p < numComponents; p++) { // for each band
                        shiftLeft(tpixels,p,srcPixels,numComponents);

                        for (x = 0; x < dwidth; x++) { // filter each x pixel

                            final int windowCount = cw.counts[x];
                            final int windowStart = x*cw.taps;
                            long tot=0;
                            for(int k=windowStart,l=0;l<windowCount;k++,l++){
                                tot += tpixels[cw.indices[k]] * cw.weights[k];
                            }

                            convertToByteAndStore(intermediate,currentSourceLine*destScanlineWidth+x*numComponents+p,tot);
                        }
                    }
                }
            }

            //Apply filtered lines to destination
            for (x = 0; x < dwidth; x++) {

                final int outxWith=x*numComponents;
                for (int p = 0; p < numComponents; p++) { // copy bands

                    long tot=0;
                    index=vIndexHeight;
                    // The vertical sum pairs each source row in the window with the same slot of
                    // ch.weights, found through index - 1 after the post-increment.
                    for (int sourceY = 0; sourceY < windLength; sourceY++) {
                        final int currentSourceLine = ch.indices[index++];

                        tot += (intermediate[currentSourceLine * destScanlineWidth + outxWith + p] & 0xff) *
                                ch.weights[index-1];

                    }

                    convertToByteAndStore(destPixels,outxWith+p,tot);

                }
            }
            // The byte output already has the interleaved layout, so the finished row is a plain
            // array copy to offset dwidth * numComponents * i.
            shiftRightPack(dest,destPixels,i,dwidth,numComponents); //copy row back to output
        }
    }

    //converts the fixed point total back to a clamped byte
    private static void convertToByteAndStore(final byte [] store,final int address,final long tot){
        // This divides by the same fixed-point scale that ResampleWeights multiplied in, so a
        // weight of 1.0 on a value of 200 comes back as 200. Integer division truncates toward
        // zero.
        final long f=tot/1099511627775L;
        // Results are clamped to 0 to 255, because Lanczos weights include negative lobes that can
        // push sums below 0 or above 255 near edges.
        store[address]=f < 0 ? 0 : f > 255 ? (byte)0xFF : (byte)f;
    }

    //extracts one band from interleaved byte components
    private static void shiftLeft(final int [] destPixels, final int p, final byte [] srcPixels, final int numComponents){

        for(int i=0;i<destPixels.length;i++){
            // Band p of pixel i is at byte p + i * numComponents, and the mask turns the signed
            // Java byte back into 0 to 255.
            destPixels[i] = srcPixels[p+(i*numComponents)] & 0xff;
        }
    }

    //extracts one band from packed int pixels
    private static void shiftLeft(final int [] destPixels, final int p, final int [] srcPixels, final int numComponents){
        // Band 0 is read from the highest byte used. With 3 components the shifts are 16, 8 and 0,
        // and with 4 components band 0 uses 24, which is the alpha byte of an ARGB int.
        final int shift=(8*(numComponents-p-1));

        for(int i=0;i<destPixels.length;i++){
            destPixels[i] = (srcPixels[i] >> shift) & 0xff;
        }
    }

    private static void shiftRightPack(final byte [] dest, final byte [] destPixels, final int i, final int dwidth,
                                       final int numComponents){

        // Copies one finished row into the interleaved byte output at row i's offset.
        System.arraycopy(destPixels, 0, dest, dwidth*numComponents* i, dwidth*numComponents);

    }

    private static void shiftLeftPack(final int [] dest, final byte [] destPixels, final int i, final int dwidth,
                                      final int numComponents){

        final int destOffset=dwidth* i;

        for (int x = 0; x < dwidth; x++) {
            final int outx=x*numComponents;
            final int newPos=destOffset+x;

            // This rebuilds each packed int with the inverse of the int shiftLeft. For example,
            // with 4 bands the bytes A, R, G, B become A<<24 | R<<16 | G<<8 | B.
            dest[newPos] = ((destPixels[outx] & 0xff) << (8*(numComponents-1)));
            for (int a = 1; a < numComponents; a++) {
                dest[newPos] = (destPixels[outx+a] & 0xff)<< 8*(numComponents-a-1) | dest[newPos];
            }
        }

    }

    /**
     * Returns 1 for x==0, 0 for |x| >= 3, else returns (windowSize * sin(PI * x) * sin(PI * x / windowSize) / (PI^2 * x^2)).
     */
    private static float lanczos(float x) {
        // At 0 the formula would divide zero by zero, so the limit value 1 is returned directly.
        if (x == 0) {
            return 1;
        }
        else if(x < 0) {
            x = -x;
        }

        // Only distances below 3 are non-zero. For example, x = 1.5 gives 3 * sin(1.5 pi) *
        // sin(0.5 pi) / (pi squared * 2.25), which is -3 / 22.2, about -0.135, one of the negative
        // lobes that convertToByteAndStore later clamps.
        if (x < 3) {
            float pix = (float) Math.PI * x;return (float) ((3.0 * Math.sin( pix ) * Math.sin( pix / 3.0 )) / ((float) Math.PI * (float) Math.PI * x * x));
        }

        return 0;
    }


    /**
     * Holds the weight table for one axis with the float weights turned into long fixed-point
     * values, which filterInts and filterBytes use in their inner loops.
     */
    static class ResampleWeights {
        private final int[] counts;
        private final int[] indices;
        private final long[] weights;
        private final int taps;

        /**
         * @param counts  number of weights and indices for each entry
         * @param indices pixel indices to be weighted
         * @param weights weighting values
         * @param size    number of slots reserved for each entry
         */
        private ResampleWeights(final int[] counts, final int[] indices, final float[] weights, final int size) {
            // counts[i] is how many of the taps slots belonging to position i are used. indices
            // and weights share the same flat layout with stride taps.
            this.counts = counts;

            this.indices = indices;

            this.weights = new long[weights.length];
            this.taps = size;

            for (int i = 0; i < this.weights.length; i++) {
                // Each weight is scaled by the same constant that convertToByteAndStore divides
                // by, and the two constants must change together. For example, 0.5 becomes about
                // 5.5e11.
                this.weights[i] = (long) ((weights[i] * 1.099511627775E12));
            }
        }
    }

    /**
     * Compress the png files given as arguments
     */
    public static void main(final String[] args) {
        // With no arguments, only the usage text is printed and the method returns normally,
        // giving exit status 0.
        if (args.length == 0) {
            System.out.println(
                    "How to run PngCompressor:\n" +
                    "\n" +
                    "    java [options] -jar jdeli.jar compresspng [pngfile [pngfile ...]]\n" +
                    "\n" +
                    "        options:\n" +
                    "            1. -Dorg.jpedal.overwrite=true       overwrite input files (default: \"false\")\n" +
                    "            2. -Dorg.jpedal.verbose=true         print status messages (default: \"false\")\n" +
                    "\n" +
                    "    Examples:\n" +
                    "        java -jar jdeli.jar compresspng file.png\n" +
                    "\n" +
                    "        java -Dorg.jpedal.overwrite=true -jar jdeli.jar compresspng /directory/*.png\n" +
                    "\n" +
                    "        java -Dorg.jpedal.verbose=true -jar jdeli.jar compresspng /directory/*.png\n" +
                    "\n" +
                    "    The output filename is the same as the input name except that _compressed\n" +
                    "    will be appended to the name. E.g. file.png will become file_compressed.png\n" +
                    "    This can be changed to overwrite the existing file by setting the overwrite\n" +
                    "    setting to true.");
            return;
        }

        int returnVal = 0;

        // Both switches are read from system properties, and only the text "true" in any case
        // turns them on. verbose is static, so compressFile reads it without being passed it.
        verbose = "true".equalsIgnoreCase(System.getProperty("org.jpedal.verbose"));
        final boolean overwrite = "true".equalsIgnoreCase(System.getProperty("org.jpedal.overwrite"));

        boolean result;
        // Each path is processed on its own, so one failure does not stop the remaining files. It
        // only sets returnVal.
        for (final String arg : args) {
            final File inputFile = new File(arg);
            result = compressFile(inputFile, overwrite);

            if (!result) {
                returnVal = 1;
            }
        }

        //error code if failed
        if (returnVal != 0) {
            // Exit status 1 is forced when at least one file failed. Otherwise main returns
            // normally with status 0.
            System.exit(1);
        }
    }

    /**
     * Compress one file and write the results to outFile
     *
     * @param inputFile
     *          The PNG file to compress.
     * @param overwrite
     *          If true, then if the compressed file is smaller, it will overwrite the file passed in. If the compressed
     *          file is larger, the original file will be left un-modified. If false, the result is written to a new
     *          file with _compressed appended to the name, which is a copy of the original if the compressed data is
     *          not smaller.
     *
     * @return true if successful
     */
    private static boolean compressFile(final File inputFile, final boolean overwrite) {
        // Returns true after a normal run even when nothing was written because the result was not
        // smaller. It returns false for a missing file, a name not ending in .png, or any
        // IOException during reading or writing, which is logged through LogWriter.
        final String inputPath = inputFile.getAbsolutePath();

        if (!inputFile.exists()) {
            System.out.println("error: " + inputPath + " does not exist.");
            return false;
        }

        // The extension check is case-insensitive, so a name ending in .PNG also passes. The test
        // uses the name only, not the file contents.
        if (!inputPath.toLowerCase().endsWith(".png")) {
            System.out.println("error: " + inputPath + " is not a png file.");
            return false;
        }

        File outputFile;
        if (overwrite) {
            outputFile = inputFile;
        } else {
            // The last four characters, the extension in its original case, are cut off and put
            // back after the suffix. For example, /a/Pic.PNG becomes /a/Pic_compressed.PNG.
            String str = inputPath.substring(0, inputPath.length() - 4);
            str += "_compressed" + inputPath.substring(inputPath.length() - 4);

            outputFile = new File(str);
        }

        try {
            BufferedImage image;
            try {
                // Any exception from the reader is turned into an IOException, so it reaches the
                // single catch at the end and the method returns false.
                image =JDeli.read(inputFile);
            } catch (final Exception ex) {
                System.out.println("error: Failed to read image " + inputFile.getAbsolutePath());
                throw new IOException(ex);
            }

            if (image == null) {
                throw new IOException("error: Failed to read image " + inputFile.getAbsolutePath());
            }

            // The file length is cast to int. The buffer below starts at half this size, and it
            // still grows if the encoded data is larger.
            final int originalLength = (int) inputFile.length();

            final ByteArrayOutputStream baos = new ByteArrayOutputStream(originalLength/2);
            final PngEncoder encoder = new PngEncoder();
            // The image is re-encoded at CompressionLevel.LOW. Whether that beats the input is
            // only decided by the size comparison below.
            encoder.getEncoderOptions().setLevel(CompressionLevel.LOW);
            encoder.write(image, baos);
            baos.flush();
            baos.close();

            final byte[] compressedData = baos.toByteArray();

            if (verbose) {
                System.out.println("Input: " + inputFile.getAbsolutePath());
                System.out.println("Output: " + outputFile.getAbsolutePath());

                final String percentage;
                if (originalLength == compressedData.length) {
                    percentage = " (same size)";
                } else {
                    // p is the fraction saved, times 100. For example, 1000 to 750 bytes gives 25,
                    // printed as "25.00% smaller", and 1000 to 1200 gives -20, printed as "20.00%
                    // larger".
                    float p = 1f - (compressedData.length / (float) originalLength);
                    p *= 100;

                    if (originalLength > compressedData.length) {
                        percentage = " (" + String.format("%.02f", p) + "% smaller)";
                    } else {
                        percentage = " (" + String.format("%.02f", -p) + "% larger)";
                    }
                }

                System.out.println("Original size: " + originalLength);
                System.out.println("Compressed size: " + compressedData.length + percentage);
            }

            // The new data is written only when it is strictly smaller. An equal size counts as
            // not smaller.
            if (compressedData.length < originalLength) {
                if (verbose) {
                    System.out.println("Writing compressed image");
                }

                try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile))) {
                    out.write(compressedData);
                    out.flush();
                }
            } else {
                // In the _compressed case, the output file is still produced as a copy of the
                // input, so a successful run always leaves a _compressed file. In overwrite mode,
                // output and input are the same file, and it is left untouched.
                if (!inputFile.equals(outputFile)) {
                    if (verbose) {
                        System.out.println("Writing original image (compressed image is not smaller)");
                    }
                    if (!outputFile.exists()) {
                        outputFile.createNewFile();
                    }

                    // copy existing file
                    try (FileInputStream in = new FileInputStream(inputFile);
                        FileChannel inChannel = in.getChannel();
                        FileOutputStream out = new FileOutputStream(outputFile);
                        FileChannel outChannel = out.getChannel()) {

                        // The channel copy transfers the whole input from position 0 into the
                        // output file.
                        outChannel.transferFrom(inChannel, 0, inChannel.size());

                    }

                } else {
                    if (verbose) {
                        System.out.println("Compressed image is not smaller, not overwriting");
                    }
                }
            }

            if (verbose) {
                System.out.println();
            }
            return true;

        } catch (final IOException e) {
            LogWriter.writeLog(e);
            return false;
        }
    }

    @Override
    public void write(final BufferedImage image, final OutputStream out) throws IOException {
        // Writes one JPEG 2000 codestream for the whole image as a single tile. It is wrapped in a
        // JP2 box header only in ALTERNATE_MODE, and the segments are written in the fixed order
        // SOC, SIZ, COD, QCD, SOT, SOD, tile data, EOC.
        optimiseImage(image);

        final BufferedImage res;
        // A TYPE_CUSTOM image is redrawn into an INT_RGB copy first, so the later pixel loading
        // works on a standard type. Other types are encoded as they are.
        if (image.getType() == BufferedImage.TYPE_CUSTOM) {
            res = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            res.getGraphics().drawImage(image, 0, 0, null);
        } else {
            res = image;
        }

        // Quality 100 selects the reversible path, and every other value the irreversible one. The
        // tile built here carries the parameters, style and quantisation that every later step and
        // marker reads.
        final Tile tile = createEncoderState(res, options.getQuality());

        if (options.getMode() == Jpeg2000Constants.ALTERNATE_MODE) {
            writeJp2Wrapper(out, tile);
        }

        // SOC
        out.write(0xFF);
        out.write(0x4F);

        // SIZ
        out.write(buildSizMarker(tile.params));

        // COD
        final CodingStyle style = tile.style;
        // COD is 14 bytes: a 2-byte marker, then a length of 12 that counts everything after the
        // marker.
        final byte[] codData = new byte[14];
        final FixedBufferWriter codWriter = new FixedBufferWriter(codData);
        codWriter.writeShort(0xFF52);
        codWriter.writeShort(12);  // marker length
        codWriter.writeByte(0);  // coding style
        // Packets are emitted component by component, each from the lowest resolution up, in
        // encodeComponents, and this byte has to describe that order.
        codWriter.writeByte(4);  // progression order
        codWriter.writeShort(style.layers);  // number of layers
        codWriter.writeByte(style.mct);  // multiple component transform
        codWriter.writeByte(style.levels);  // number of decomposition levels
        // Code block sizes are stored as the exponent minus 2, so the value 6 from
        // createEncoderState is written as 4, meaning 64 by 64 blocks. encodeCodeBlock assumes the
        // same 64.
        codWriter.writeByte(style.cbWidthExp - 2); // code block width exponent
        codWriter.writeByte(style.cbHeightExp - 2); // code block height exponent
        codWriter.writeByte(0); // code block style
        codWriter.writeByte(style.reversible); // reversible for Lossless

        out.write(codData);

        // QCD
        out.write(buildQuantMarker(tile.quant, style));

        // SOT
        final byte[] sot = new byte[12];
        // SOT is 12 bytes with a length of 10, for one tile whose index is 0, in one tile part.
        final FixedBufferWriter sotWriter = new FixedBufferWriter(sot);
        sotWriter.writeShort(0xFF90);
        sotWriter.writeShort(10);  // LL
        sotWriter.writeShort(0); // tile index
        // A tile-part length of 0 is allowed by the JPEG 2000 standard for the last tile part and
        // means it runs to the EOC marker, so the data length does not have to be known before
        // encoding.
        sotWriter.writeInt(0); // tile-part length
        sotWriter.writeByte(0);  // TP (Part 0)
        sotWriter.writeByte(1);  // N Tile Parts
        out.write(sot);

        // SOD
        final byte[] sod = new byte[2];
        final FixedBufferWriter sodWriter = new FixedBufferWriter(sod);
        sodWriter.writeShort(0xFF93);
        out.write(sod);

        // tile data
        encodeImage(res, tile, out);

        tile.components.clear();

        // EOC
        final byte[] eoc = new byte[2];
        final FixedBufferWriter eocWriter = new FixedBufferWriter(eoc);
        eocWriter.writeShort(0xFFD9);

        // EOC closes the codestream after all component data, which encodeComponents has already
        // written to out.
        out.write(eoc);
    }

    /**
     * Write the jp2 wrapper
     */
    private static void writeJp2Wrapper(final OutputStream out, final Tile tile) throws IOException {

        // jP
        out.write(toBytes(12));
        out.write(toBytes(1783636000));
        out.write(toBytes(218793738));

        // ftyp
        out.write(toBytes(20));
        out.write(toBytes(1718909296));
        out.write(toBytes(1785737760));
        out.write(toBytes(0));
        out.write(toBytes(0));

        // jp2h
        out.write(toBytes(30));
        out.write(toBytes(1785737832));

        // ihdr
        out.write(toBytes(22));
        out.write(toBytes(1768449138));
        // The image header stores height before width, then the component count as a 2-byte value,
        // written here as a zero byte followed by the count.
        out.write(toBytes(tile.params.height));
        out.write(toBytes(tile.params.width));
        out.write(0);
        out.write(tile.params.numComponents);

        // These are the bits-per-component byte, 7, matching the precision value put in
        // componentInfo, then the compression-type byte, then one more flag byte.
        out.write(7);
        out.write(7);
        out.write(0);

        out.write(0);

        // jp2c, length 0 runs to the end of the file
        out.write(toBytes(0));
        out.write(toBytes(1785737827));
    }

    /**
     * Big-endian split of val. For example, 258 becomes 0, 0, 1, 2.
     */
    private static byte[] toBytes(final int val) {
        final byte[] fourByte=new byte[4];
        fourByte[0]=(byte)(val>>>24);
        fourByte[1]=(byte)(val>>>16);
        fourByte[2]=(byte)(val>>>8);
        fourByte[3]=(byte)val;
        return fourByte;
    }

    //Populate encoder settings using passed in options or default values
    private static Tile createEncoderState(final BufferedImage res, final int quality) {

        final Tile tile = new Tile();
        final CodingParameters params = new CodingParameters();
        // Any colour model with 3 or more components is encoded as 3 components, so an alpha
        // channel is not encoded. Anything with fewer components is encoded as a single component.
        params.numComponents = res.getColorModel().getNumComponents() >= 3 ? 3 : 1;

        params.width = res.getWidth();
        params.height = res.getHeight();
        params.tileWidth = res.getWidth();
        params.tileHeight = res.getHeight();

        // Each component gets precision 7 and sampling 1 by 1. buildSizMarker writes the precision
        // byte from here and writes its sampling bytes as literal 1s.
        params.componentInfo = new int[params.numComponents][3];
        for (int c = 0; c < params.numComponents; c++) {
            params.componentInfo[c][0] = 7;
            params.componentInfo[c][1] = 1;
            params.componentInfo[c][2] = 1;
        }

        tile.params = params;

        final CodingStyle style = new CodingStyle();
        style.layers = 1;
        style.mct = params.numComponents == 3 ? 1 : 0;
        // Decomposition starts at one level when both sides are at least 2. The loop then adds a
        // level for each halving while both sides stay above 8. For example, 100 by 80 halves to
        // 50x40, 25x20, 12x10 and 6x5, giving 5 levels.
        style.levels = res.getWidth() >=2 &&  res.getHeight()>=2 ? 1 : 0;

        int w = res.getWidth();
        int h = res.getHeight();
        while (w > 8 && h > 8 && style.levels < 30) {
            w >>= 1;
            h >>= 1;
            style.levels++;
        }

        style.cbWidthExp = 6;
        style.cbHeightExp = 6;
        // quality == 100 sets reversible, which switches the COD transform byte, the quantisation
        // marker layout, and the colour transform and quantisation paths further on.
        style.reversible = quality == 100 ? 1 : 0;
        tile.style = style;

        final QuantizationParams quant = new QuantizationParams();
        quant.scalarDerived = true;
        quant.guardBits = 2;
        quant.quantizationStyle = 0;
        // There is one entry for the LL band plus three, HL, LH and HH, for each level. The order
        // must match the order of the blocks from Wavelet.splitCodeBlocks, which applyQuantisation
        // pairs with these entries by index.
        quant.exponentValues = new int[tile.style.levels * 3 + 1];
        quant.mantissaValues = new int[tile.style.levels * 3 + 1];

        final int levels = tile.style.levels;

        int idx = 0;
        int exp= 8;
        // In the irreversible case, LL gets exponent 8 and every other band gets 9. For example, 2
        // levels give 8, 9, 9, 9, 9, 9, 9.
        if(tile.style.reversible==0) {
            for(int lvl = 0;lvl<= levels;lvl++) {
                if(lvl==0) {
                    quant.exponentValues[idx++] = exp++;
                }else{
                    quant.exponentValues[idx++] = exp;
                    quant.exponentValues[idx++] = exp;
                    quant.exponentValues[idx++] = exp;
                }
            }

            int midx=0;
            // One mantissa is used for every band, and it grows as quality drops. For example,
            // quality 80 gives 400, and applyQuantisation turns that into a step factor of 1 + 400
            // / 2048, about 1.195.
            int m=(100-quality)*20;
            quant.mantissaValues[0]=m;
            for(int lvl = 0;lvl<levels;lvl++,midx+=3) {
                quant.mantissaValues[midx + 1] = m;
                quant.mantissaValues[midx + 2] = m;
                quant.mantissaValues[midx + 3] = m;
            }
        }
        else{
            // In the reversible case, LL gets 8, each HL and LH gets 9, and each HH gets 10. The
            // extra 1 or 2 equals the band gain from subbandGainShift. The mantissa array stays
            // all zero here.
            for(int lvl = 0;lvl<= levels;lvl++) {
                if(lvl==0) {
                    quant.exponentValues[idx++] = exp;
                }else{
                    quant.exponentValues[idx++] = exp+1;
                    quant.exponentValues[idx++] = exp+1;
                    quant.exponentValues[idx++] = exp+2;
                }
            }
        }

        tile.quant = quant;
        return tile;
    }

    //Build the SIZ marker
    private static byte[] buildSizMarker(final CodingParameters params) {

        // The array holds the 2-byte marker plus the length field's value. For 3 components that
        // is 38 + 9 + 2 = 49 bytes.
        final byte[] siz = new byte[38 + 3 * params.numComponents + 2];
        final FixedBufferWriter writer = new FixedBufferWriter(siz);
        writer.writeShort(0xFF51);
        // The length counts everything after the marker: 2 for the length itself, 2 for the
        // capabilities field, 32 for the eight size and offset ints, 2 for the component count,
        // and 3 per component.
        writer.writeShort(38 + 3 * params.numComponents);
        writer.writeShort(0);
        writer.writeInt(params.width);
        writer.writeInt(params.height);
        writer.writeInt(0);  // XOSiz
        writer.writeInt(0);  // YOSiz
        writer.writeInt(params.tileWidth);
        writer.writeInt(params.tileHeight);
        writer.writeInt(0);  // XOTSiz
        writer.writeInt(0);  // YOTSiz
        writer.writeShort(params.numComponents);

        for (int c = 0; c < params.numComponents; c++) {
            final int[] componentInfo = params.componentInfo[c];
            writer.writeByte(componentInfo[0]);
            writer.writeByte(1);  // XRsiz
            writer.writeByte(1);  // YRsiz
        }

        return siz;
    }

    //Build the QCD marker
    private static byte[] buildQuantMarker(final QuantizationParams quant, final CodingStyle style) {

        // The irreversible layout uses 2 bytes per band, 5 exponent bits and 11 mantissa bits. The
        // reversible layout uses 1 byte per band with the exponent in the top 5 bits. That gives
        // lengths of 5 + 6 * levels and 4 + 3 * levels, the 3 * levels + 1 band values plus 3
        // bytes of length and style.
        if(style.reversible==0) {
            final byte[] qcd = new byte[5 + 6*style.levels+2];
            final FixedBufferWriter writer = new FixedBufferWriter(qcd);
            writer.writeShort(0xFF5C);
            writer.writeShort(5 + 6*style.levels);
            // The guard-bit count goes in the top three bits and the quantisation style 2 in the
            // low bits, so 2 guard bits give 66.
            writer.writeByte((quant.guardBits << 5) | 2);

            for (int i = 0; i < quant.exponentValues.length; i++) {
                // Each band is written as exponent << 11 | mantissa. For example, exponent 9 with
                // mantissa 400 is 18832.
                writer.writeShort(quant.exponentValues[i] << 11 | quant.mantissaValues[i]);
            }

            return qcd;
        } else {
            final byte[] qcd = new byte[4 + 3*style.levels+2];
            final FixedBufferWriter writer = new FixedBufferWriter(qcd);
            writer.writeShort(0xFF5C);
            writer.writeShort(4 + 3* style.levels);
            writer.writeByte(quant.guardBits << 5);

            for (int i = 0; i < quant.exponentValues.length; i++) {
                // In the reversible form only the exponent is written, shifted into the top 5 bits
                // of the byte, so 9 becomes 72.
                writer.writeByte(quant.exponentValues[i] << 3);
            }

            return qcd;
        }

    }

    private static void encodeImage(final BufferedImage image, final Tile tile, final OutputStream dataStream) throws IOException {
        final int levels = tile.style.levels;
        final int numComponents = tile.params.numComponents;

        // prepare must run before buildSubbands, which reads the component and its levels from
        // tile.components.
        tile.prepare();
        buildSubbands(tile);

        // Only the first ComponentTileData is used. encodeComponents reads one ResolutionLevel per
        // colour component from its levels list.
        final ComponentTileData component = tile.components.get(0);
        final int[] pixels = new int[image.getWidth() * image.getHeight()];
        // The pixels are loaded once as ints, and each component pass extracts its own values from
        // this same array.
        Tile.loadPixels(image, pixels);

        encodeComponents(pixels, tile, component, levels, numComponents, dataStream);
    }

    private static void colourTransform(final int[] pixels, final float[] component, final boolean reversible, final int precision, final int numComponents, final int c) {
        // Three components take the colour transform, where each call produces only component c.
        // One component only subtracts the level offset.
        if (numComponents == 3) {
            if (reversible) {
                final int cVa = c;
                final int pVa = precision;
                final float[] comVa = component;
                final int pixLen = pixels.length;
                final int[] pixVa = pixels;

                // With the precision of 7 from createEncoderState, this offset is 128, which
                // centres 0 to 255 samples on zero.
                final int half = 1 << pVa;

                for (int i = 0; i < pixLen; i++) {
                    final int rgb = pixVa[i];
                    // The low byte is used as r and the third byte as b, so which actual colour
                    // each letter holds depends on how Tile.loadPixels packed the ints.
                    final int r = rgb & 0x000000FF;
                    final int g = (rgb & 0x0000FF00) >> 8;
                    final int b = (rgb & 0x00FF0000) >> 16;

                    // This is the integer reversible transform: Y = (r + 2g + b) >> 2 on shifted
                    // values, then b - g and r - g, where the offsets cancel. For example, r = g =
                    // b = 200 gives (72 + 144 + 72) >> 2 = 72 for Y and 0 for the other two.
                    switch (cVa) {
                        case 0:
                            comVa[i] = ((r - half) + (2 * (g - half)) + (b - half)) >> 2;
                            break;
                        case 1:
                            comVa[i] = (b - half) - (g - half);
                            break;
                        default:
                            comVa[i] = (r - half) - (g - half);
                            break;
                    }
                }
            } else {
                final int cVa = c;
                final int pVa = precision;
                final float[] comVa = component;
                final int pixLen = pixels.length;
                final int[] pixVa = pixels;

                final int half = 1 << pVa;

                for (int i = 0; i < pixLen; i++) {
                    final int rgb = pixVa[i];
                    final int r = rgb & 0x000000FF;
                    final int g = (rgb & 0x0000FF00) >> 8;
                    final int b = (rgb & 0x00FF0000) >> 16;

                    switch (cVa) {
                        case 0:
                            // This is the irreversible transform with fixed floating-point
                            // weights. Its rows for components 1 and 2 sum to about zero, so grey
                            // pixels give near-zero values there.
                            comVa[i] = 0.299f * (r - half)
                                    + 0.587f * (g - half)
                                    + 0.114f * (b - half);
                            break;
                        case 1:
                            comVa[i] = (-0.16875f * (r - half))
                                    - 0.33126f * (g - half)
                                    + 0.5f * (b - half);
                            break;
                        default:
                            comVa[i] = 0.5f * (r - half)
                                    - 0.41869f * (g - half)
                                    - 0.08131f * (b - half);
                            break;
                    }
                }
            }
        } else {
            // Each whole pixel int has 128 subtracted, so the single-component result depends on
            // loadPixels storing one sample value per int.
            final int middle = 1 << precision;
            for (int i = 0; i < pixels.length; i++) {
                component[i] = pixels[i] - middle;
            }
        }
    }

    /**
     * Encodes and writes all packets component by component. For each component it transforms the
     * pixels, splits the wavelet coefficients into quantised blocks, attaches them to the code
     * block groups from buildSubbands, bitplane-codes them and writes one header and data pair per
     * resolution.
     */
    private static void encodeComponents(final int[] pixels, final Tile tile, final ComponentTileData component, final int levels, final int numComponents, final OutputStream dataStream) throws IOException {
        int subbandIndex = 0;

        final int width = tile.params.width;
        final int height = tile.params.height;
        final boolean reversible = tile.style.reversible == 1;
        //one buffer is reused for every component
        final float[] comVa = new float[width * height];
        // Every component uses the first component's precision, which is valid because
        // createEncoderState gives all of them the same value.
        final int precision = tile.params.componentInfo[0][0];

        for (int c = 0; c < numComponents; c++) {
            final ResolutionLevel level = component.levels.get(c);
            // This one buffer is overwritten for each component, so splitCodeBlocks must have
            // taken what it needs from it before the next pass.
            level.values = comVa;

            colourTransform(pixels, comVa, reversible, precision, numComponents, c);

            // splitCodeBlocks receives the full image size and the level count, and returns blocks
            // in band order. The code below relies on that order matching both the exponent table
            // and the traversal of subbands and groups.
            final List<QuantBlock> quantBlocks = Wavelet.splitCodeBlocks(level.values, width, height, levels, reversible);

            // Quantisation runs before the blocks are attached to groups, so the bitplane coder
            // sees the quantised coefficients together with each block's exponent and mantissa.
            applyQuantisation(quantBlocks, tile.quant, reversible);

            int id = 0;
            // Blocks are handed out in the same nested order, subband then group, that
            // buildSubbands created: LL, then HL, LH and HH for each level. The block count must
            // equal the group count, or the indexing goes out of step.
            final QuantBlock[] ref = quantBlocks.toArray(new QuantBlock[0]);
            for (final Subband subband : level.subbands) {
                for (final CodeBlockGroup group : subband.groups) {
                    group.coefficients = ref[id].coefficients;
                    group.exponent = ref[id].exponent;
                    group.mantissa = ref[id].mantissa;
                    id++;
                }
            }

            quantBlocks.clear();

            // Dropping the reference here leaves the coefficients only in the groups.
            level.values = null;

            // One packet is written per resolution, levels + 1 in all, taken in list order from
            // the lowest resolution up.
            for (int r = 0; r <= levels; r++) {
                final Subband band = level.subbands.get(subbandIndex++);

                final BitWriter headers = new BitWriter();
                // The leading 1 marks the packet as not empty. encodeCodeBlock then appends each
                // group's block headers after it.
                headers.writeBit(1);

                final ByteArrayWriter buffer = new ByteArrayWriter();
                // Every code block is bitplane-coded before its group's header is written, because
                // encodeCodeBlock reads each block's zero bitplanes, pass count and encoded bytes.
                for (final CodeBlockGroup group : band.groups) {
                    for (final CodeBlock codeBlock : group.codeBlocks) {
                        final BitplaneCoder bitplaneCoder = new BitplaneCoder(tile, group, codeBlock);
                        bitplaneCoder.encode();
                    }
                    encodeCodeBlock(group, headers, buffer);
                    group.codeBlocks.clear();
                    group.coefficients = null;
                }

                // The header bits are flushed to whole bytes and written before the packet body,
                // which holds the concatenated code block data in the same order.
                headers.flush();
                dataStream.write(headers.buffer, 0, headers.length);
                dataStream.write(buffer.buffer, 0, buffer.count);
                // Clearing the groups, subbands and components drops references to finished data
                // as the encode goes on. Nothing here reads them after they are written.
                band.groups.clear();
            }

            level.subbands.clear();
            subbandIndex = 0;
        }

        tile.components.clear();
    }

    /**
     * Builds, for every ResolutionLevel of the first component, one Subband per resolution, r = 0
     * to levels. Each has code block groups: one LL group at r = 0, and HL, LH and HH groups above
     * that, in the order encodeComponents expects.
     */
    private static void buildSubbands(final Tile tile) {
        final ComponentTileData component = tile.components.get(0);

        component.quantization = tile.quant;
        component.codingStyle = tile.style;

        final int decLevels = component.codingStyle.levels;

        // Packet partition sizes
        final int ppx = 15;
        final int ppy = 15;

        // Code block sizes
        final int cbwExp = component.codingStyle.cbWidthExp;
        final int cbhExp = component.codingStyle.cbHeightExp;

        for (final ResolutionLevel level : component.levels) {
            for (int r = 0; r <= decLevels; r++) {
                // With precinct exponent 15 and code block exponent 6, both minimums give 6, so
                // blocks are always 64 by 64 for these settings.
                final int cbw = r == 0 ? Math.min(cbwExp, ppx) : Math.min(cbwExp, ppx - 1);
                final int cbh = r == 0 ? Math.min(cbhExp, ppy) : Math.min(cbhExp, ppy - 1);
                final Subband subband = new Subband();

                // Resolution r is the level bounds divided by 2 to the power of levels - r,
                // rounded up. For example, x1 = 100 with 5 levels gives ceil(100 / 32) = 4 at r =
                // 0 and ceil(100 / 16) = 7 at r = 1.
                final int xo = 1 << (decLevels - r);
                final double xc = 1.0 * level.x0 / xo;
                final double yc = 1.0 * level.y0 / xo;

                subband.x0 = (int) Math.ceil(xc);
                subband.x1 = (int) Math.ceil(1.0 * level.x1 / xo);
                subband.y0 = (int) Math.ceil(yc);
                subband.y1 = (int) Math.ceil(1.0 * level.y1 / xo);

                // Find all precincts that intersect this subband
                Tile.updatePrecinctInfo(subband, r, ppx, ppy);

                // Resolution 0 holds only the low-pass band, sized by the full reduction. The
                // higher resolutions each add three detail bands.
                if (r == 0) {
                    final int xO = 1 << decLevels;
                    final CodeBlockGroup cbg = new CodeBlockGroup((byte) 0);
                    cbg.x1 = (int) Math.abs(Math.ceil(1.0 * level.x1 / xO));
                    cbg.y1 = (int) Math.abs(Math.ceil(1.0 * level.y1 / xO));
                    subband.groups.add(cbg);

                    Tile.assignCodeBlocks(subband, cbg, cbw, cbh);
                } else {
                    // The detail bands at resolution r use divisor 2 to the power of levels + 1 -
                    // r, with half that divisor taken off on a high-pass side. For example, x1 =
                    // 100 at r = 1 with 5 levels gives HL width ceil((100 - 16) / 32) = 3 and LH
                    // width ceil(100 / 32) = 4.
                    final int bw = decLevels + 1 - r;
                    final int xo2 =  1 << bw;
                    final int xou = 1 << (bw - 1);

                    // HL
                    final CodeBlockGroup cbgHl = new CodeBlockGroup((byte) 2);
                    cbgHl.x1 = (int) Math.abs(Math.ceil((1.0 * level.x1 - xou) / xo2));
                    cbgHl.y1 = (int) Math.abs(Math.ceil(1.0 * level.y1 / xo2));
                    subband.groups.add(cbgHl);
                    Tile.assignCodeBlocks(subband, cbgHl, cbw, cbh);

                    // LH
                    final CodeBlockGroup cbgLh = new CodeBlockGroup((byte) 1);
                    cbgLh.x1 = (int) Math.abs(Math.ceil(1.0 * level.x1 / xo2));
                    cbgLh.y1 = (int) Math.abs(Math.ceil((1.0 * level.y1 - xou) / xo2));
                    subband.groups.add(cbgLh);
                    Tile.assignCodeBlocks(subband, cbgLh, cbw, cbh);

                    // HH
                    final CodeBlockGroup cbgHh = new CodeBlockGroup((byte) 3);
                    cbgHh.x1 = (int) Math.abs(Math.ceil((1.0 * level.x1 - xou) / xo2));
                    cbgHh.y1 = (int) Math.abs(Math.ceil((1.0 * level.y1 - xou) / xo2));
                    subband.groups.add(cbgHh);
                    Tile.assignCodeBlocks(subband, cbgHh, cbw, cbh);
                }

                level.subbands.add(subband);
            }
        }
    }

    /**
     * Assigns each block its exponent and mantissa from the marker tables by list position. In the
     * irreversible case it also divides the coefficients by the band's step size.
     */
    private static void applyQuantisation(final List<QuantBlock> quantBlocks, final QuantizationParams quant, final boolean reversible) {
        if (reversible) {
            int idx = 0;
            for (final QuantBlock block : quantBlocks) {
                // Reversible blocks only carry their exponent here. The coefficients are left
                // unchanged, so the lossless path applies no division.
                block.exponent = quant.exponentValues[idx];
                block.mantissa = quant.mantissaValues[idx++];
            }
        } else {
            int idx = 0;
            for (final QuantBlock block : quantBlocks) {
                block.exponent = quant.exponentValues[idx];
                block.mantissa = quant.mantissaValues[idx++];

                // 2048 = 2^11, 11 mantissa bits
                final float stepSize = (float) (Math.pow(2, (8 + subbandGainShift(block.subbandType)) - block.exponent) * (1 + block.mantissa / 2048f));

                // The step size is 2 to the power of (8 + band gain - exponent), times 1 +
                // mantissa / 2048. For example, an HH band with exponent 9 and mantissa 400 gives
                // 2 * 1.195 = 2.39, and a coefficient of -10 becomes -4 because the cast truncates
                // toward zero.
                for (int i = 0, length = block.coefficients.length; i < length; i++) {
                    final float f = block.coefficients[i];
                    final int sign = f < 0 ? -1 : 1;

                    final float absf = f < 0 ? -(f) : f;

                    //TODO Rounding?
                    block.coefficients[i] = sign * (int) (absf / stepSize);
                }
            }
        }
    }

    /**
     * The band gain is 0 for LL, 2 for HH, and 1 for HL and LH, matching the type bytes given to
     * CodeBlockGroup in buildSubbands.
     */
    private static int subbandGainShift(final int subbandType) {
        switch (subbandType) {
            case 0: return 0;
            case 3: return 2;
            default: return 1;
        }
    }

    /**
     * Writes the packet header bits for every code block of one group, in row-major order, and
     * appends each block's encoded bytes to dataWriter in the same order. For each block it writes
     * inclusion, zero bitplanes, pass count and length.
     */
    private static void encodeCodeBlock(final CodeBlockGroup group, final BitWriter headerWriter, final ByteArrayWriter dataWriter) {
        final int width = group.x1 - group.x0;
        final int height = group.y1 - group.y0;
        // The divisor 64 must match the block size set by cbWidthExp and cbHeightExp. The count
        // here must equal the number of blocks Tile.assignCodeBlocks put in group.codeBlocks.
        final int codeBlocksX = (int) Math.ceil(1.0 * width / 64.0);
        final int codeBlocksY = (int) Math.ceil(1.0 * height / 64.0);


        //inclusion tree values stay zero
        final int[] inclusion = new int[codeBlocksX * codeBlocksY];
        // The arrays are filled in the same row-major order as group.codeBlocks, so index idx
        // refers to the same block in both.
        final int[] numLeadingZeros = new int[codeBlocksX * codeBlocksY];

        int idx = 0;
        for (int y = 0; y < codeBlocksY; y++) {
            for (int x = 0; x < codeBlocksX; x++) {
                numLeadingZeros[idx] = group.codeBlocks.get(idx).numLeadingZeroBitPlanes;
                idx++;
            }
        }

        idx = 0;
        // Both grids are built over the whole group before any block is encoded. The inclusion
        // values are all zero, and each block's header takes its inclusion bits first, then its
        // zero-bitplane bits.
        final PrecinctGrid tagtrInclusion = new PrecinctGrid(codeBlocksY, codeBlocksX, inclusion);
        final PrecinctGrid tagtrZbp = new PrecinctGrid(codeBlocksY, codeBlocksX, numLeadingZeros);

        for (int y = 0; y < codeBlocksY; y++) {
            for (int x = 0; x < codeBlocksX; x++) {
                final CodeBlock codeBlock = group.codeBlocks.get(idx);
                tagtrInclusion.encode(y, x, headerWriter);

                tagtrZbp.encode(y, x, headerWriter);
                final int nPasses = codeBlock.encoded.passes;

                writeNumPasses(headerWriter, nPasses);
                final int length = codeBlock.encoded.data.length;
                // lBits is the number of significant bits in the byte length. For example, 300
                // needs 9 and 0 needs 0.
                int lBits = 0;
                for (int temp = length; temp > 0; temp >>= 1) {
                    lBits++;
                }

                // k starts at 3 and rises until k + floor(log2(passes)) bits can hold the length.
                // For example, 1 pass and a length of 300 need k = 9, and 5 passes need k = 7,
                // since floor(log2(5)) is 2.
                int k = 3;
                int lengthBits;
                while (true) {
                    final int ceilLog2 = ceilLog2(nPasses);
                    // The ternary turns the rounded-up log into floor(log2(passes)). It is 2 for 5
                    // passes, and 2 for 4 passes, because 4 is an exact power.
                    lengthBits = k + (nPasses < (1 << ceilLog2) ? ceilLog2 - 1 : ceilLog2);
                    if (lengthBits >= lBits) {
                        break;
                    }
                    k++;
                }

                // Each step of k above 3 is written as a 1 bit and ended with a 0, so k = 9 writes
                // six 1s then 0. A decoder rebuilds k from these bits before reading the length.
                final int comma = k - 3;
                for (int p = 0; p < comma; p++) {
                    headerWriter.writeBit(1);
                }
                headerWriter.writeBit(0);

                // When k = 3 already leaves room, the length is left-padded with zeros to the full
                // lengthBits. For example, length 3 with 1 pass writes 011.
                final int padding = lengthBits - lBits;
                for (int p = 0; p < padding; p++) {
                    headerWriter.writeBit(0);
                }
                headerWriter.writeBits(length, lBits);

                // The block's bytes are appended in the same order its header was written, which
                // is the order a reader of the packet body expects.
                dataWriter.write(codeBlock.encoded.data);
                idx++;
            }
        }
    }

    /**
     * Writes the number of coding passes as a variable-length prefix code, using shorter codes for
     * small counts.
     */
    private static void writeNumPasses(final BitWriter writer, final int n) {
        switch (n) {
            // 1 pass is written as 0 and 2 passes as 10.
            case 1:
                writer.writeBit(0);
                break;
            case 2:
                writer.writeBit(1);
                writer.writeBit(0);
                break;
            // 3 to 5 passes are written as 11 followed by two bits, 00 to 10, giving 1100, 1101
            // and 1110.
            case 3:
                writer.writeBits(0xC, 4);
                break;
            case 4:
                writer.writeBits(0xD, 4);
                break;
            case 5:
                writer.writeBits(0xE, 4);
                break;
            default:
                // 6 to 36 passes are written as 1111 followed by five bits holding n - 6. For
                // example, 10 passes give 111100100.
                if (n < 37) {
                    writer.writeBits(0x1E0 | (n - 6), 9);
                } else {
                    writer.writeBits(0xFF80 | (n - 37), 9);
                }
                break;
        }
    }

    //smallest power of two exponent with 2^log >= n
    private static int ceilLog2(final int n) {
        // Doubles i until it reaches n and counts the steps. For example, 5 gives 3 (1, 2, 4, 8),
        // 4 gives 2, and 1 or less gives 0.
        int log = 0;
        int i = 1;

        while (n > i) {
            i <<= 1;
            log++;
        }
        return log;
    }

}
