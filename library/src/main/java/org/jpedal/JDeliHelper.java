/*
 * Implements the ImageLibrary interface by passing each call to the bundled image codecs: CMYK to
 * RGB conversion, JBIG2 decoding, JPEG and JPEG2000 component reads, TIFF page access, scaling and
 * file encoding. A static initializer runs once per class load and may set the shared JDeli object
 * through reflection. read then either invokes that object's read method or falls back to sniffing
 * the file header and picking one of five core decoders. write chooses a built-in encoder by the
 * type string and otherwise hands the image to ImageIO.
 */
package org.jpedal;

import com.fenrevia.image.Decoder;
import com.fenrevia.image.ImageFormat;
import com.fenrevia.image.bmp.BmpDecoder;
import com.fenrevia.image.bmp.BmpEncoder;
import com.fenrevia.image.jpeg.JpegDecoder;
import com.fenrevia.image.jpeg2000.EnumeratedSpace;
import com.fenrevia.image.jpeg2000.Jpeg2000Decoder;
import com.fenrevia.image.jpeg2000.Jpeg2000Encoder;
import com.fenrevia.image.png.PngDecoder;
import com.fenrevia.image.png.PngEncoder;
import com.fenrevia.image.png.options.PngCompressionFormat;
import com.fenrevia.image.scale.QualityScaler;
import com.fenrevia.image.tiff.TiffDecoder;
import com.fenrevia.image.tiff.TiffEncoder;
import com.fenrevia.image.ImageTypeFinder;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;

import org.jpedal.color.CMYKtoRGB;
import org.jpedal.images.ImageLibrary;
import org.jpedal.jbig2.io.JBIG2;
import org.jpedal.utils.LogWriter;

/**
 * ImageLibrary for JDeli
 */
public class JDeliHelper implements ImageLibrary {

    /**
     * Per-instance colour space, used only by processJPEG for per-pixel CMYK lookups.
     */
    private final EnumeratedSpace cmyk = new EnumeratedSpace();

    /**
     * Stays null unless the static block below loads the support class; read picks its path by
     * testing this field.
     */
    private static Object JDeli = null;

    //static block to load JDeli reflection calls and get instance
    static {
        final ClassLoader loader = JDeliHelper.class.getClassLoader();
        final String jdeliClassPath = "com/fenrevia/image/JDeli.class";
        // Probing for the class file as a resource means an absent JDeli jar costs nothing. Only
        // the presence of JDeli.class is checked; the object created is JDeliSupport.
        if (loader.getResource(jdeliClassPath) != null) {
            try {
                JDeli = loader.loadClass("com.fenrevia.image.JDeliSupport").newInstance();
            } catch (final Exception ex) {
                LogWriter.writeLog("[PDF] Unable to instance JDeli " + ex);
            }
        }
    }

    @Override
    public BufferedImage convert(final byte[] buffer, final int w, final int h) {
        return CMYKtoRGB.convert(buffer, w, h);
    }

    @Override
    public BufferedImage convert(final Raster ras, final int w, final int h) {
        return CMYKtoRGB.convert(ras, w, h);
    }

    @Override
    public byte[] JBIGDecode(final byte[] data, final byte[] globalData)
            throws Exception {
        return JBIG2.JBIGDecode(data, globalData);
    }

    /**
     * Reads dim pixels of four CMYK bytes each, so data needs at least 4*dim bytes. maskArray
     * holds min and max pairs for C, M, Y and K. A pixel inside all four ranges is masked and its
     * output slot is left unchanged. For example, with ranges 0..10 on every channel, pixel
     * (5,3,0,9) is skipped.
     */
    @Override
    public void processJPEG(final int dim, final byte[] data,
            final int[] maskArray, final int[] output) {
        int p = 0;
        int c, m, y, k;

        for (int i = 0; i < dim; i++) {

            // The & 0xff turns signed bytes into 0..255, so byte -1 becomes 255.
            c = data[p++] & 0xff;
            m = data[p++] & 0xff;
            y = data[p++] & 0xff;
            k = data[p++] & 0xff;

            final boolean isMask = c >= maskArray[0] && c <= maskArray[1]
                    && m >= maskArray[2] && m <= maskArray[3] && y >= maskArray[4]
                    && y <= maskArray[5] && k >= maskArray[6] && k <= maskArray[7];

            if (!isMask) {
                // ORing in 0xff000000 makes the stored ARGB pixel fully opaque.
                output[i] = 0xff000000 | cmyk.getRGB(c, m, y, k);
            }
        }
    }

    @Override
    public BufferedImage JPEG2000ToRGBImage(final byte[] data) throws Exception {
        final Jpeg2000Decoder decoder = new Jpeg2000Decoder();
        return decoder.read(data);
    }

    @Override
    public int convertCMYKtoRGB(final int cc, final int mm, final int yy, final int kk) {
        return EnumeratedSpace.getStaticRGB(cc, mm, yy, kk);
    }

    @Override
    public byte[] convertCMYK2RGB(final int w, final int h,
            final int pixelCount, final byte[] data) {
        // The output has three RGB bytes per pixel, so a 2x3 image gives 18 bytes.
        final byte[] output = new byte[w * h * 3];
        EnumeratedSpace.convertCMYKToRGB(data, output);
        return output;
    }

    @Override
    public byte[] getBytesFromJPEG(final byte[] data)
            throws Exception {
        // Decodes with the JPEG2000 decoder and returns its colour-converted component bytes.
        return Jpeg2000Decoder.readComponentsAsConvertedBytes(data);
    }

    @Override
    public byte[] getUnconvertedBytesFromJPEG2000(final byte[] data)
            throws Exception {
        return Jpeg2000Decoder.readComponentsAsUnConvertedBytes(data);
    }

    @Override
    public byte[] getUnconvertedBytesFromJPEG(final byte[] data,
            final int adobeColorTransform) throws Exception {

        final JpegDecoder decoder = new JpegDecoder();
        // The Adobe transform flag is passed straight to the JPEG decoder, which returns bytes
        // without colour conversion.
        return decoder.readAsUnconvertedBytes(data, adobeColorTransform);
    }

    /**
     * Callers pass a zero-based page index. Any exception is printed and null is returned, and the
     * file is closed by try-with-resources.
     */
    @Override
    public BufferedImage getTiffImage(final int tiffImageToLoad, final String file) {
        BufferedImage image = null;

        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {

            final TiffDecoder decoder = new TiffDecoder();
            decoder.read(raf);
            // The decoder counts pages from one, so page 0 maps to read(1).
            image = decoder.read(tiffImageToLoad + 1);
        } catch (final Exception ex) {
            ex.printStackTrace();
        }

        return image;
    }

    @Override
    public int getTiffPageCount(final String file) {
        // Stays 0 when the file cannot be opened or parsed.
        int pageCount = 0;
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            final TiffDecoder decoder = new TiffDecoder();
            decoder.read(raf);
            pageCount = decoder.getPageCount();
        } catch (final Exception ex) {
            ex.printStackTrace();
        }

        return pageCount;
    }

    @Override
    public void write(BufferedImage image, final String type, final String file_name, final boolean fasterPNG) throws IOException {
        // The stream is opened before the try, so the finally block closes it on every path,
        // including a failed encode.
        final BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(new File(file_name)));
        try {

        // Only images whose raster starts at (0,0) reach the built-in encoders; any other origin
        // goes straight to ImageIO.
        if (image.getData().getMinX() == 0 && image.getData().getMinY() == 0) {
            if ("png".equalsIgnoreCase(type)) {
                final PngEncoder encoder = new PngEncoder();
                // PNG output favours encoding speed over file size.
                encoder.getEncoderOptions().setCompressionFormat(PngCompressionFormat.ZLIB_BETTER_SPEED);
                encoder.write(image, bos);
            } else if ("tif".equalsIgnoreCase(type) || "tiff".equalsIgnoreCase(type)) {
                final TiffEncoder encoder = new TiffEncoder();
                encoder.setCompressed(true);
                encoder.write(image, bos);
            } else if ("jpx".equalsIgnoreCase(type)) {
                final Jpeg2000Encoder encoder = new Jpeg2000Encoder();
                encoder.write(image, bos);
            } else if ("bmp".equalsIgnoreCase(type)) {
                final BmpEncoder encoder = new BmpEncoder();
                encoder.write(image, bos);
            } else {
                // fasterPNG only acts in this ImageIO branch for types other than png, tif, tiff,
                // jpx and bmp. It redraws the image into a byte-indexed copy with the default
                // palette before writing.
                if (fasterPNG) {
                    BufferedImage indexedImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_INDEXED);
                    final Graphics2D g = indexedImage.createGraphics();
                    g.drawImage(image, 0, 0, null);
                    image = indexedImage;
                }
                ImageIO.write(image, type, bos);
            }
        } else { //Use ImageIO when the raster has a non-zero origin
            ImageIO.write(image, type, bos);
        }
        bos.flush();
        } finally {
            bos.close();
        }
    }

    /**
     * A static helper that is not part of the interface; it delegates to the quality scaler.
     */
    public static BufferedImage getScaledImage(final BufferedImage srcImage,
            final int dstWidth, final int dstHeight) {
        return QualityScaler.getScaledImage(srcImage, dstWidth, dstHeight);
    }

    @Override
    public BufferedImage read(final File f) throws Exception {
        if (JDeli == null) {
            return readCoreFormats(f);
        } else {
            final Method method = JDeli.getClass().getMethod("read", File.class);
            // Invoking with a null receiver requires read(File) to be static on the support class.
            // Exceptions thrown inside it arrive wrapped in InvocationTargetException.
            return (BufferedImage) method.invoke(null, f);
        }
    }

    private static BufferedImage readCoreFormats(final File imageFile) throws Exception {

        // Only the file header is needed to identify the format; the chosen decoder then rereads
        // the whole file.
        final byte[] data = getTestBytes(imageFile);

        final ImageFormat type = ImageTypeFinder.getImageType(data);

        final Decoder dec = getCoreDecoder(type);

        if (dec != null) {
            return dec.read(imageFile);
        } else {
            // Formats without a core decoder yield null rather than an exception.
            return null;
        }
    }

    private static Decoder getCoreDecoder(final ImageFormat type) {
        // Maps five formats: BMP, JPEG, JPEG2000, PNG and TIFF. Every other ImageFormat falls to
        // default and returns null.
        switch (type) {
            case BMP_IMAGE:
                return new BmpDecoder();
            case JPEG_IMAGE:
                return new JpegDecoder();
            case JPEG2000_IMAGE:
                return new Jpeg2000Decoder();
            case PNG_IMAGE:
                return new PngDecoder();
            case TIFF_IMAGE:
                return new TiffDecoder();
            default:
                return null;
        }
    }

    private static byte[] getTestBytes(final File imageFile) throws IOException {
        try (FileInputStream fis = new FileInputStream(imageFile)) {
            // Reads at most 140 bytes. A shorter file gives an array of its own length, and an
            // empty file gives a zero-length array.
            final byte[] test = new byte[Math.min(140, (int) imageFile.length())];
            fis.read(test);
            return test;
        }
    }
}
