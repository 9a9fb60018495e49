package com.fenrevia.image;

import com.fenrevia.image.avif.options.AvifMetadata;
import com.fenrevia.image.bmp.BmpDecoder;
import com.fenrevia.image.bmp.options.BmpMetadata;
import com.fenrevia.image.encoder.OutputFormat;
import com.fenrevia.image.encoder.options.EncoderOptions;
import com.fenrevia.image.filter.Filter;
import com.fenrevia.image.filter.FilterOptions;
import com.fenrevia.image.gif.GifDecoder;
import com.fenrevia.image.gif.options.GifMetadata;
import com.fenrevia.image.heic.options.HeicMetadata;
import com.fenrevia.image.jpeg.ARGBJpegDecoder;
import com.fenrevia.image.jpeg.JpegDecoder;
import com.fenrevia.image.jpeg.options.JpegMetadata;
import com.fenrevia.image.jpeg2000.Jpeg2000Decoder;
import com.fenrevia.image.jpeg2000.options.Jpeg2000Metadata;
import com.fenrevia.image.jpegxl.JpegXLDecoder;
import com.fenrevia.image.jpegxl.options.JpegxlMetadata;
import com.fenrevia.image.metadata.Metadata;
import com.fenrevia.image.pdf.PdfEncoder;
import com.fenrevia.image.png.PngDecoder;
import com.fenrevia.image.png.options.PngMetadata;
import com.fenrevia.image.process.ImageProcessingOps;
import com.fenrevia.image.tiff.TiffDecoder;
import com.fenrevia.image.tiff.TiffEncoder;
import com.fenrevia.image.tiff.options.TiffEncoderOptions;
import com.fenrevia.image.tiff.options.TiffMetadata;
import com.fenrevia.image.utility.SupportedFormats;
import com.fenrevia.image.webp.options.WebpMetadata;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;

import org.jpedal.utils.LogWriter;

/**
 * A class for converting, reading, writing and processing images
 */
@SuppressWarnings("WeakerAccess")
public class JDeli extends JDeliImage {

    /**
     * Converts a given image into the given filetype.
     *
     * @param inputFile  input image
     * @param outputFile output image
     */
    public static void convert(final File inputFile, final File outputFile) throws Exception {
        // Passes no processing operations. The output format is then taken from the output file's
        // extension.
        convert(inputFile, outputFile, null);
    }

    /**
     * Converts a given image into the given filetype.
     *
     * @param inputFile  input image
     * @param outputOptions the options to apply to the encoder when writing out
     * @param outputFile output image
     */
    public static void convert(final File inputFile, final EncoderOptions outputOptions, final File outputFile) throws Exception {
        // The type is detected from at most the first 140 bytes of the file.
        final ImageFormat inputFormatName = ImageTypeFinder.getImageType(getTestBytes(inputFile));

        if (inputFormatName == ImageFormat.UNSUPPORTED_IMAGE) {
            throw new IOException("Unsupported image type - input format type not supported");
        }

        // Passes no processing operations. The caller's options decide the output format.
        convert(inputFormatName, inputFile, null, outputFile, outputOptions);
    }

    /**
     * Passes the options as given and no processing operations.
     */
    public static void convert(final InputStream inputStream, final EncoderOptions outputOptions, final OutputStream outputStream, final String format) throws Exception {
        convert(inputStream, outputStream , format, outputOptions, null);
    }

    /**
     * Converts given image into the given filetype, processing several filters on the image.
     *
     * @param inputFile  input image
     * @param outputFile output image
     * @param operations ImageProcessingOperations applied to each image
     */
    public static void convert(final File inputFile, final File outputFile, final ImageProcessingOps operations) throws Exception {
        // Detection uses the file's leading bytes, not its name. The extension is used only in the
        // error message, so "scan.xyz" reports "xyz".
        final ImageFormat inputFormatName = ImageTypeFinder.getImageType(getTestBytes(inputFile));
        if (inputFormatName == ImageFormat.UNSUPPORTED_IMAGE) {
            final String filepath = inputFile.getPath();
            throw new IOException("Unsupported image type - input file format type " + filepath.substring(filepath.lastIndexOf('.') + 1) + " not supported");
        }

        // The output format comes from the output file's extension. An unrecognised extension maps
        // to null and is rejected below.
        final OutputFormat formatName = SupportedFormats.getEnumFromString(getFileFormat(outputFile.getAbsolutePath()));
        if (formatName == null) {
            throw new IOException("No filetype specified in path " + outputFile);
        }

        // Default encoder options for the format chosen from the extension.
        final EncoderOptions enc = SupportedFormats.getEncoderOptions(formatName);
        convert(inputFormatName, inputFile, operations, outputFile, enc);
    }

    static byte[] convert(final ImageFormat inputFormatName, final byte[] input, final ImageProcessingOps operations, EncoderOptions options, final String format) throws Exception {
        byte[] output;
        // The format string is consulted only when no options are given. The EncoderOptions
        // overload passes "" because its options are expected to be non-null.
        if (options == null) {
            options = SupportedFormats.getEncoderOptions(SupportedFormats.getEnumFromString(format));
        }
        if (inputFormatName == ImageFormat.TIFF_IMAGE || inputFormatName == ImageFormat.DICOM_IMAGE) { //special multipage only conversion

            // PDF output takes the decoded image from JDeli.read. The buffer is presized to the
            // input length, which is only a sizing hint.
            if (options.getOutputFormat() == OutputFormat.PDF) {
                final PdfEncoder pdf = new PdfEncoder();
                final ByteArrayOutputStream baos = new ByteArrayOutputStream(input.length);
                pdf.write(JDeli.read(input), baos);
                output = baos.toByteArray();
            } else {
                final Decoder decoder = getDecoder(inputFormatName);
                if (decoder != null) {
                    final int imageCount = decoder.getImageCount(input);
                    // This starts empty so the first append has nothing before it. If the page
                    // count is zero, an empty array is returned.
                    output = new byte[0];
                    for (int i = 0; i < imageCount; i++) {
                        BufferedImage image = decoder.readImageAt(i, input);

                        if (operations != null) {
                            image = operations.apply(image);
                        }

                        // Only TIFF output keeps every page. Any other format encodes and returns
                        // the first page, so the remaining pages are never decoded.
                        if (options.getOutputFormat() != OutputFormat.TIFF) { //only read one image unless multi page Tiff output
                            return write(image, options);
                        } else {
                            // A new encoder is made for each page. append returns the bytes so far
                            // plus this page, so output must be reassigned on every pass.
                            final TiffEncoder enc = new TiffEncoder((TiffEncoderOptions) options);
                            output = enc.append(image, output);
                        }
                    }
                } else {
                    // If no decoder is available for TIFF or DICOM, the result is an empty array
                    // rather than an exception.
                    output = new byte[0];
                }
            }
        } else {
            BufferedImage image = read(input);
            if (operations != null) {
                image = operations.apply(image);
            }
            // read returns null when no decoder exists for the detected type. In that case an
            // empty array is returned.
            if (image != null) {
                output = write(image, options);
            } else {
                output = new byte[0];
            }
        }
        return output;

    }

    /**
     * A null input file does nothing, and no exception is raised.
     */
    static void convert(final ImageFormat inputFormatName, final File inputFile, final ImageProcessingOps operations, final File outputFile, final EncoderOptions options) throws Exception {

        if (inputFile != null) {
            if (inputFormatName == ImageFormat.TIFF_IMAGE || inputFormatName == ImageFormat.DICOM_IMAGE) { //special mult-page only conversion

                // The PDF encoder reads the input file and writes the output file itself. No page
                // loop runs here.
                if (options.getOutputFormat() == OutputFormat.PDF) {
                    final PdfEncoder pdf = new PdfEncoder();
                    pdf.write(inputFile, outputFile);
                } else {
                    final Decoder decoder = getDecoder(inputFormatName);

                    if (decoder != null) {
                        final int imageCount = decoder.getImageCount(inputFile);
                        for (int i = 0; i < imageCount; i++) {
                            BufferedImage image = decoder.readImageAt(i, inputFile);

                            if (operations != null) {
                                image = operations.apply(image);
                            }

                            // A source with one page, or none reported, is written straight to the
                            // output file, with no page suffix.
                            if (imageCount <= 1) { //a single page is written directly to the output file
                                write(image, options, outputFile);
                            } else if (options.getOutputFormat() == OutputFormat.TIFF) {
                                // For multi-page TIFF output, each page is appended to the file at
                                // the output path by a default-constructed TiffEncoder, so the
                                // passed options play no part here. The first page starts the file anew.
                                if (i == 0) {
                                    Files.deleteIfExists(outputFile.toPath());
                                }
                                final TiffEncoder tiff = new TiffEncoder();
                                tiff.append(image, outputFile.getAbsolutePath());
                            } else {
                                // Each page of a multi-page source goes to its own file, numbered
                                // from 1 and placed before the extension. For example,
                                // "/out/scan.png" with three pages gives "/out/scan_page_1.png",
                                // "/out/scan_page_2.png" and "/out/scan_page_3.png".
                                write(image, options, new File(outputFile.getAbsolutePath().substring(0, outputFile.getAbsolutePath().lastIndexOf('.')) + "_page_" + (i + 1) + '.' + getFileFormat(outputFile.getAbsolutePath())));
                            }
                        }
                    }
                }
            } else {
                // Single-image formats are decoded without a metadata object.
                BufferedImage image = getBufferedImage(inputFile, inputFormatName, null);
                if (operations != null) {
                    image = operations.apply(image);
                }

                write(image, options, outputFile);
            }
        }
    }

    /**
     * Processes (a) given image(s) and returns the filtered image
     *
     * @param operations - filters
     * @param image      - buffered image to process
     * @return the processed image, or the given image if there are no operations
     */
    public static BufferedImage process(final ImageProcessingOps operations, final BufferedImage image) {
        // With no operations, the same image instance is returned unchanged.
        if (operations != null) {
            return operations.apply(image);
        }

        return image;
    }

    /**
     * Returns the text after the last '.', unchanged in case. For example, "/tmp/a.b/photo.JPG"
     * gives "JPG".
     */
    static String getFileFormat(final String absolutePath) {
        final int pos = absolutePath.lastIndexOf('.');
        if (pos == -1 && pos == absolutePath.length() - 1) {
            return null;
        }
        return absolutePath.substring(pos + 1);
    }

    /**
     * Converts a given image stream into the given filetype and writes it to the output stream
     *
     * @param inputStream  input image
     * @param outputStream stream the output image is written to
     * @param format       refer to encoder classes for available values.
     */
    public static void convert(final InputStream inputStream, final OutputStream outputStream, final String format) throws Exception {
        convert(inputStream, outputStream, format, null);
    }

    /**
     * Converts given image stream into the given filetype, processing several filters on the image and writes it to the output stream
     *
     * @param inputStream  input image
     * @param outputStream stream the output image is written to
     * @param format       refer to encoder classes for available values.
     * @param operations   ImageProcessingOperations applied to each image
     */
    public static void convert(final InputStream inputStream, final OutputStream outputStream, final String format,
                               final ImageProcessingOps operations) throws Exception {
        convert(inputStream, outputStream, format, null, operations);
    }

    static void convert(final InputStream inputStream, final OutputStream outputStream, final String format,
                        EncoderOptions encOps, final ImageProcessingOps operations) throws Exception {

        // The whole stream is buffered in memory so that it can be both detected and decoded.
        final byte[] inputData = readByteArray(inputStream);

        final ImageFormat type = ImageTypeFinder.getImageType(inputData);
        // When no options are given, they are derived from the format name.
        if (encOps == null) {
            encOps = SupportedFormats.getEncoderOptions(SupportedFormats.getEnumFromString(format));
        }

        if (type == ImageFormat.UNSUPPORTED_IMAGE) {
            throw new IOException("Unsupported image type - input format type not supported");
        }

        if (type == ImageFormat.TIFF_IMAGE || type == ImageFormat.DICOM_IMAGE) { //special mult-page only conversion
            final Decoder decoder = getDecoder(type);

            // With no decoder available, nothing is written to the output stream.
            if (decoder != null) {
                final int imageCount = decoder.getImageCount(inputData);
                byte[] out = new byte[0];
                for (int i = 0; i < imageCount; i++) {
                    BufferedImage image = decoder.readImageAt(i, inputData);

                    if (operations != null) {
                        image = operations.apply(image);
                    }

                    // TIFF output gathers all pages into out, which is written once after the
                    // loop. Every other format writes each page in turn to the same stream, one
                    // after another.
                    if (encOps.getOutputFormat() == OutputFormat.TIFF) {//multi page Tiff output collects all pages
                        final TiffEncoder enc = new TiffEncoder((TiffEncoderOptions) encOps);
                        out = enc.append(image, out);
                    } else {
                        write(image, encOps, outputStream);
                    }
                }
                // out stays empty unless the output is TIFF, so for other formats this writes zero
                // bytes.
                outputStream.write(out);
            }
        } else {
            BufferedImage image = read(inputData);
            if (operations != null) {
                image = operations.apply(image);
            }

            write(image, encOps, outputStream);
        }
    }

    /**
     * Convert given byte[] into the given image format
     *
     * @param inputData byte[] data to be converted
     * @param format Format to convert to
     * @return byte representation of the output image
     */
    public static byte[] convert(byte[] inputData, String format) throws Exception {
        return convert(inputData, format, null);
    }

    /**
     * Convert given byte[] into the given image format
     *
     * @param inputData byte[] data to be converted
     * @param format Format to convert to
     * @param operations Image processing filters to applies to each page
     * @return byte representation of the output image
     */
    public static byte[] convert(byte[] inputData, String format, ImageProcessingOps operations) throws Exception {
        final ImageFormat type = ImageTypeFinder.getImageType(inputData);
        return convert(type, inputData, operations, null, format);
    }

    /**
     * Convert given byte[] into the given image format
     *
     * @param inputData byte[] data to be converted
     * @param options Options to apply while encoding the output
     * @return byte representation of the output image
     */
    public static byte[] convert(byte[] inputData, EncoderOptions options) throws Exception {
        final ImageFormat type = ImageTypeFinder.getImageType(inputData);
        // The empty format is used only if options is null.
        return convert(type, inputData, null, options, "");
    }

    /**
     * Returns the metadata for the given image file
     *
     * @param imageFile       the path of the image to be retrieved metadata from
     * @return Image Metadata
     * @throws UnsupportedOperationException if getting metadata from provided image is not supported
     */
    public static Metadata getImageInfo(final File imageFile) throws Exception {

        final byte[] bytes = getTestBytes(imageFile);
        if (bytes.length == 0) {
            throw new RuntimeException("Zero Length file " + imageFile);
        }

        final ImageFormat type = ImageTypeFinder.getImageType(bytes);

        final Metadata metadata = getImageMetadataType(type);
        if (metadata == null) {
            throw new UnsupportedOperationException("Unsupported image type");
        }

        final Decoder dec = getDecoder(type);

        if (dec != null) {
            // The metadata object is attached before reading, so the decoder fills the same
            // instance that is returned.
            dec.setMetadata(metadata);

            dec.readImageSpecificMetaData(imageFile, metadata);
            // For TIFF a full decode is also run with the metadata attached. The decoded image is
            // discarded.
            if (type == ImageFormat.TIFF_IMAGE) {
                dec.read(imageFile);
            }

            final Rectangle size = readDimension(imageFile);
            // Readable and writable flags are set only when the dimensions could be read.
            // Otherwise they keep their defaults.
            if (size != null) {
                metadata.setHeight((int) size.getHeight());
                metadata.setWidth((int) size.getWidth());

                final String imagePath = imageFile.getPath();
                // Support is judged from the file name's extension, not the detected content type.
                // For example, "photo.JPG" is checked as "JPG".
                metadata.setReadable(isImageSupportedForInput(imagePath.substring(imagePath.lastIndexOf('.') + 1)));
                metadata.setWritable(isImageSupportedForOutput(imagePath.substring(imagePath.lastIndexOf('.') + 1)));
            }
        }

        return metadata;
    }

    /**
     * Returns the metadata for the given image data
     *
     * @param imageBytes the byte[] of the image to be retrieved metadata from
     * @return Image Metadata
     * @throws UnsupportedOperationException if getting metadata from provided image is not supported
     */
    public static Metadata getImageInfo(final byte[] imageBytes) throws Exception {

        final ImageFormat type = ImageTypeFinder.getImageType(imageBytes);

        final Metadata metadata = getImageMetadataType(type);
        if (metadata == null) {
            throw new UnsupportedOperationException("Unsupported image type");
        }

        final Decoder dec = getDecoder(type);

        if (dec != null) {
            dec.setMetadata(metadata);

            dec.readImageSpecificMetaData(imageBytes, metadata);
            if (type == ImageFormat.TIFF_IMAGE) {
                dec.read(imageBytes);
            }

            final Rectangle size = readDimension(imageBytes);
            if (size != null) {
                metadata.setHeight((int) size.getHeight());
                metadata.setWidth((int) size.getWidth());
                // The byte[] variant has no file name, so support is judged from the string for
                // the detected type.
                final String format = SupportedFormats.getInputStringFromEnum(type);
                metadata.setReadable(JDeli.isImageSupportedForInput(format));
                metadata.setWritable(JDeli.isImageSupportedForOutput(format));
            }
        }

        return metadata;
    }

    /**
     * Returns the metadata for the given image stream
     *
     * @param inputStream       the InputStream to be retrieved metadata from
     * @return Image Metadata
     * @throws UnsupportedOperationException if getting metadata from provided image is not supported
     */
    public static Metadata getImageInfo(final InputStream inputStream) throws Exception {
        final byte[] buffer = readByteArray(inputStream);
        final Metadata metadata = getImageInfo(buffer);
        // This closes the caller's stream once the metadata has been read.
        inputStream.close();
        return metadata;
    }

    /**
     * Reads and returns any image embedded as thumbnails in given byte[]
     *
     * @param imageBytes the byte[] of the image to be retrieved metadata from
     * @return image contained in embedded thumbnail or null.
     */
    public static BufferedImage readEmbeddedThumbnail(final byte[] imageBytes) throws Exception {
        final ImageFormat type = ImageTypeFinder.getImageType(imageBytes);
        final Decoder decoder = getDecoder(type);

        if (decoder != null) {
            return decoder.readEmbeddedThumbnail(imageBytes);
        }

        return null;
    }

    /**
     * Reads and returns any image embedded as thumbnails in the given image
     *
     * @param imageFile the path of the image to be retrieved metadata from
     * @return image contained in embedded thumbnail or null.
     */
    public static BufferedImage readEmbeddedThumbnail(final File imageFile) throws Exception {
        // Zero-length files are rejected before detection, so an empty probe never reaches the
        // type finder.
        final byte[] bytes = getTestBytes(imageFile);
        if (bytes.length == 0) {
            throw new RuntimeException("Zero Length file " + imageFile);
        }

        final ImageFormat type = ImageTypeFinder.getImageType(bytes);

        final Decoder decoder = getDecoder(type);
        if (decoder != null) {
            return decoder.readEmbeddedThumbnail(imageFile);
        }

        return null;
    }

    /**
     * Reads and returns any image embedded as thumbnails from a given InputStream
     *
     * @param inputStream the InputStream to read
     * @return image contained in embedded thumbnail or null.
     */
    public static BufferedImage readEmbeddedThumbnail(final InputStream inputStream) throws Exception {
        final byte[] buffer = readByteArray(inputStream);
        // Unlike getImageInfo(InputStream), the stream is left open here.
        return readEmbeddedThumbnail( buffer);
    }

    /*
     * read the width and height of an image
     *
     * @param imageBytes the byte[] of the image to be read
     * @return the width and height of the image
     */
    public static Rectangle readDimension(final byte[] imageBytes) throws Exception {
        final ImageFormat type = ImageTypeFinder.getImageType(imageBytes);
        Decoder decoder = getDecoder(type);

        if (decoder != null) {
            return decoder.readDimension(imageBytes);
        }
        return null;
    }

    /**
     * read the width and height of an image
     *
     * @param imageFile the path of the image to be read
     * @return the width and height of the image
     */
    public static Rectangle readDimension(final File imageFile) throws Exception {
        // Zero-length files are rejected here. Detection needs at least some leading bytes.
        final byte[] bytes = getTestBytes(imageFile);
        if (bytes.length == 0) {
            throw new RuntimeException("Zero Length file " + imageFile);
        }

        final ImageFormat type = ImageTypeFinder.getImageType(bytes);
        final Decoder decoder = getDecoder(type);
        if (decoder != null) {
            return decoder.readDimension(imageFile);
        }

        return null;
    }

    /**
     * read the width and height of an image
     *
     * @param inputStream the stream of the image to be read
     * @return the width and height of the image
     */
    public static Rectangle readDimension(final InputStream inputStream) throws Exception {
        final byte[] buffer = readByteArray(inputStream);
        return readDimension(buffer);
    }

    /*
     * Creates an instance of the named class, or null if it cannot be loaded.
     *
     */

    private static Object getClassFromPath(final String path) {
        // Returns null when the class cannot be found or created, after logging. The formats
        // loaded this way then act as unsupported: getDecoder yields null and getImageMetadataType
        // yields null.
        Object instance = null;

        try {
            final Class c = Class.forName(path);
            instance = c.getDeclaredConstructor().newInstance();
        } catch (final ReflectiveOperationException ex) {
            LogWriter.error(ex, "Exception thrown when retrieving class instance for " + path);
        }

        return instance;
    }

    /**
     * Returns a fresh metadata object for each call. Types not listed, including
     * UNSUPPORTED_IMAGE, give null, which the getImageInfo methods turn into
     * UnsupportedOperationException.
     */
    private static Metadata getImageMetadataType(final ImageFormat imageType) {
        final Metadata metadata;
        switch (imageType) {
            case AVIF_IMAGE:
                metadata = new AvifMetadata();
                break;

            case BMP_IMAGE:
                metadata = new BmpMetadata();
                break;

            case DICOM_IMAGE:
                metadata = (Metadata) getClassFromPath("com.fenrevia.image.dicom.options.DicomMetadata");
                break;

            case EMF_IMAGE:
                metadata = (Metadata) getClassFromPath("com.fenrevia.image.emf.options.EmfMetadata");
                break;

            case GIF_IMAGE:
            case ANIMATED_GIF:
                metadata = new GifMetadata();
                break;

            case HEIC_IMAGE:
            case HEIC_MULTI_FRAME_IMAGE:
                metadata = new HeicMetadata();
                break;

            case JPEG_IMAGE:
                metadata = new JpegMetadata();
                break;

            case JPEG2000_IMAGE:
                metadata = new Jpeg2000Metadata();
                break;

            case JPEGXL_IMAGE:
                metadata = new JpegxlMetadata();
                break;

            case PNG_IMAGE:
                metadata = new PngMetadata();
                break;

            case PSD_IMAGE:
                metadata = (Metadata) getClassFromPath("com.fenrevia.image.psd.options.PsdMetadata");
                break;

            case SGI_IMAGE:
                metadata = (Metadata) getClassFromPath("com.fenrevia.image.sgi.options.SgiMetadata");
                break;

            case TIFF_IMAGE:
                metadata = new TiffMetadata();
                break;

            case WEBP_IMAGE:
                metadata = new WebpMetadata();
                break;

            case WMF_IMAGE:
                metadata = (Metadata) getClassFromPath("com.fenrevia.image.wmf.options.WmfMetadata");
                break;

            default:
                metadata = null;
        }

        return metadata;
    }

    /**
     * Read the given image file to a buffered image
     *
     * @param imageFile input image file
     * @return Buffered Image, or null if not readable
     */
    public static BufferedImage read(final File imageFile) throws Exception {

        final byte[] bytes = getTestBytes(imageFile);
        if (bytes.length == 0) {
            throw new RuntimeException("Zero Length file " + imageFile);
        }

        final ImageFormat type = ImageTypeFinder.getImageType(bytes);
        return getBufferedImage(imageFile, type, null);
    }

    /*
     * get decoders
     *
     */

    private static Decoder getDecoder(final ImageFormat type){
        // A new decoder is created on every call, so metadata set on one decoder never leaks into
        // another call. A null result means the type has no decoder available.
        final Decoder decoder;
        switch (type) {
            case AVIF_IMAGE:
                decoder = (Decoder) getClassFromPath("com.fenrevia.image.avif.AvifDecoder");
                break;

            case BMP_IMAGE:
                decoder = new BmpDecoder();
                break;

            case DICOM_IMAGE:
                decoder = (Decoder) getClassFromPath("com.fenrevia.image.dicom.DicomDecoder");
                break;

            case EMF_IMAGE:
                decoder = (Decoder) getClassFromPath("com.fenrevia.image.emf.EmfDecoder");
                break;

            case GIF_IMAGE:
            case ANIMATED_GIF:
                decoder = new GifDecoder();
                break;

            case HEIC_IMAGE:
            case HEIC_MULTI_FRAME_IMAGE:
                decoder = (Decoder) getClassFromPath("com.fenrevia.image.heic.HeicDecoder");
                break;

            case JPEG_IMAGE:
                decoder = new JpegDecoder();
                break;

            case JPEG2000_IMAGE:
                decoder = new Jpeg2000Decoder();
                break;

            case JPEGXL_IMAGE:
                decoder = new JpegXLDecoder();
                break;

            case PNG_IMAGE:
                decoder = new PngDecoder();
                break;

            case PSD_IMAGE:
                decoder = (Decoder) getClassFromPath("com.fenrevia.image.psd.PsdDecoder");
                break;

            case SGI_IMAGE:
                decoder = (Decoder) getClassFromPath("com.fenrevia.image.sgi.SgiDecoder");
                break;

            case TIFF_IMAGE:
                decoder = new TiffDecoder();
                break;

            case WEBP_IMAGE:
                decoder = (Decoder) getClassFromPath("com.fenrevia.image.webp.WebpDecoder");
                break;

            case WMF_IMAGE:
                decoder = (Decoder) getClassFromPath("com.fenrevia.image.wmf.WmfDecoder");
                break;

            default:
                decoder = null;
        }

        return decoder;
    }

    private static BufferedImage getBufferedImage(final File imageFile, final ImageFormat type, final Metadata metadata) throws Exception {

        final Decoder dec = getDecoder(type);
        if (dec != null) {
            if (metadata != null) {
                dec.setMetadata(metadata);
            }

            return dec.read(imageFile);
        }

        return null;
    }

    /**
     * Reads at most the first 140 bytes, which is enough for format detection. A 90-byte file
     * gives a 90-byte array, and an empty file gives an empty array, which the public callers
     * reject as "Zero Length file".
     */
    private static byte[] getTestBytes(final File imageFile) throws IOException {
        byte[] test;
        try (final FileInputStream fis = new FileInputStream(imageFile)) {
            test = new byte[Math.min(140, (int) imageFile.length())];
            fis.read(test);
        }
        return test;
    }

    /**
     * Read the given image file to a buffered image, with additional properties and parameters
     *
     * @param imageFile input image file
     * @param map       additional properties/ options, as a map object
     * @return Buffered Image, or null if not readable
     */
    public static BufferedImage read(final File imageFile, final HashMap<String, String> map) throws Exception {

        final byte[] test = getTestBytes(imageFile);

        // Map lookup is case-sensitive, so only the upper-case key is honoured in this overload.
        // The value "true" is matched ignoring case, and the ARGB path is taken only when the
        // content is detected as JPEG.
        if ((map != null) && map.containsKey("DECODE_4_COMPONENTS_AS_ARGB") &&
                "true".equalsIgnoreCase(map.get("DECODE_4_COMPONENTS_AS_ARGB")) && (ImageTypeFinder.getImageType(test) == ImageFormat.JPEG_IMAGE)) {

            // The ARGB decoder takes the whole file as bytes, not just the probe bytes used for
            // detection.
            try (final FileInputStream fis = new FileInputStream(imageFile)) {
                final byte[] data = new byte[(int) imageFile.length()];
                fis.read(data);
                return ARGBJpegDecoder.read(data);
            }

        } else {
            return JDeli.read(imageFile);
        }
    }

    /**
     * Read the given image data to a buffered image, with additional properties and parameters
     *
     * @param data    input image data
     * @param map     additional properties/ options, as a map object
     * @return Buffered Image, or null if not readable
     */
    public static BufferedImage read(final byte[] data, final HashMap<String, String> map) throws Exception {
        // This overload looks for the lower-case key only. A map built for the File overload's
        // upper-case key falls through to the normal read.
        if ((map != null) && map.containsKey("decode_4_components_as_argb") &&
                "true".equalsIgnoreCase(map.get("decode_4_components_as_argb")) && (ImageTypeFinder.getImageType(data) == ImageFormat.JPEG_IMAGE)) {

            return ARGBJpegDecoder.read(data);

        } else {
            return JDeli.read(data);
        }
    }

    /**
     * Read the given image data to a buffered image
     *
     * @param data    input image data
     * @return BufferedImage, or null if not readable
     */
    public static BufferedImage read(final byte[] data) throws Exception {
        final ImageFormat type = ImageTypeFinder.getImageType(data);
        final Decoder dec = getDecoder(type);
        if (dec != null) {
            return dec.read(data);
        }

        return null;
    }

    /**
     * Read the given image stream to a buffered image, with additional properties and parameters
     *
     * @param is      input image as an inputstream (Do not wrap byte[] in ByteArrayInputStream)
     * @param map     additional properties/ options, as a map object
     * @return Buffered Image, or null if not readable
     */
    public static BufferedImage read(final InputStream is, final HashMap<String, String> map) throws Exception {
        // A ByteArrayInputStream still works, but its bytes are copied again. The log message
        // points callers at the byte[] overload.
        if(is instanceof ByteArrayInputStream){
            LogWriter.writeLog("Do not wrap a byte[] in a ByteArrayInputStream, please use our read(byte[], HashMap) method instead");
        }

        // The whole stream is read to its end before decoding.
        return read(readByteArray(is), map);
    }

    /**
     * Read the given image stream to a buffered image
     *
     * @param is input image stream (Do not wrap a byte[] inside a ByteArrayInputStream - for byte[] input aka. use our read(byte[]) method instead)
     * @return Buffered Image, or null if not readable
     */
    public static BufferedImage read(final InputStream is) throws Exception {
        if(is instanceof ByteArrayInputStream){
            LogWriter.writeLog("Do not wrap a byte[] in a ByteArrayInputStream, please use our read(byte[]) method instead");
        }

        return read(readByteArray(is));
    }

    /**
     * Copies the stream to its end in 2048-byte chunks. The input stream is not closed here.
     */
    private static byte[] readByteArray(final InputStream is) throws IOException {
        try (final ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            final byte[] data = new byte[2048];

            int nRead;
            while ((nRead = is.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }

            return buffer.toByteArray();
        }
    }

    /**
     * Write a given Buffered Image to a File with the provide encoder settings
     *
     * @param image             The acctual Image
     * @param options           The settings to use while encoding
     * @param outputFile        The location the file should be written to
     */
    public static void write(final BufferedImage image, final EncoderOptions options, final File outputFile) throws Exception {
        // Closing flushes the buffered bytes to the file.
        try (final BufferedOutputStream bos = new BufferedOutputStream(Files.newOutputStream(outputFile.toPath()))) {
            write(image, options, bos);
        }
    }

    /**
     * Write a given Buffered Image to a byte array with the provide encoder settings
     *
     * @param image             The acctual Image
     * @param options           The settings to use while encoding
     */
    public static byte[] write(final BufferedImage image, final EncoderOptions options) throws Exception {
        // The initial capacity is width × height × 3 bytes, for example 15000 for a 100 × 50
        // image. This is only a sizing hint, and the buffer grows as needed.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(image.getWidth() * image.getHeight() * 3);
        write(image, options, baos);
        return baos.toByteArray();
    }

    /**
     * Write a given Buffered Image to a File with the provide encoder(format name)
     *
     * @param image             The actual Image
     * @param format            target format
     * @param outputFile        The location the file should be written to
     */
    public static void write(final BufferedImage image, final OutputFormat format, final File outputFile) throws Exception {
        try (final BufferedOutputStream bos = new BufferedOutputStream(Files.newOutputStream(outputFile.toPath()))) {
            write(image, format, bos);
        }
    }

    /**
     * Write a given Buffered Image to a File in the named format
     *
     * @param image             The acctual Image
     * @param formatName        name of the target format
     * @param outputFile        The location the file should be written to
     */
    public static void write(final BufferedImage image, final String formatName, final File outputFile) throws Exception {
        try (final BufferedOutputStream bos = new BufferedOutputStream(Files.newOutputStream(outputFile.toPath()))) {
            write(image, formatName, bos);
        }
    }

    /**
     * Filter the given data per the selected format
     *
     * @param raw_data       input image
     * @return output of the filter
     */
    public static byte[] filter(final byte[] raw_data, final FilterOptions options) throws Exception {
        final Filter filter = options.getFilter();
        // COMPRESS encodes, and every other mode decodes.
        if (options.getMode() == FilterOptions.FilterMode.COMPRESS) {
            return filter.encode(raw_data);
        } else {
            return filter.decode(raw_data);
        }
    }

    /**
     * Filter a given image stream per the selected format
     *
     * @param inputStream input image stream
     */
    public static void filter(final InputStream inputStream, final FilterOptions options, final OutputStream outputStream) throws Exception {
        final Filter filter = options.getFilter();
        if (options.getMode() == FilterOptions.FilterMode.COMPRESS) {
            // The streams must really be a BufferedInputStream and a BufferedOutputStream. Any
            // other type fails the cast with ClassCastException.
            filter.encode((BufferedInputStream) inputStream, (BufferedOutputStream) outputStream);
        } else {
            // Decoding runs with null for the two extra arguments.
            filter.decode((BufferedInputStream) inputStream, (BufferedOutputStream) outputStream, null, null);
        }
    }

    /**
     * Checks whether the image format is supported for writing
     *
     * @return true if the format can be written
     * @param formatName name of the encoder
     */
    public static boolean isImageSupportedForOutput(final String formatName) {
        return SupportedFormats.hasEncoderSupportForImageFormat(formatName);
    }

    /**
     * Checks whether the image format is supported for reading
     *
     * @return true if the format can be read
     * @param formatName name of the decoder
     */
    public static boolean isImageSupportedForInput(final String formatName) {
        return SupportedFormats.hasDecoderSupportForImageFormat(formatName);
    }

    /**
     * Write to a Byte[] (useful if your image isnt a File)
     *
     * @param image      the image to write
     * @param formatName name of the target format
     * @return the encoded image
     */
    public static byte[] write(final BufferedImage image, final String formatName) throws Exception {
        // The buffer starts at 1024 bytes and grows as the encoder writes.
        final ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
        write(image, formatName, bos);
        // Closing a ByteArrayOutputStream has no effect. The bytes are still available afterwards.
        bos.close();

        return bos.toByteArray();
    }

    /**
     * Write a given Buffered Image to an OutputStream in the named format
     *
     * @param image        the image to write
     * @param formatName   name of the target format
     * @param outputStream stream the image is written to
     */
    public static void write(final BufferedImage image, final String formatName, final OutputStream outputStream) throws Exception {
        // A name with no encoder raises an IOException here instead of writing nothing.
        if (isImageSupportedForOutput(formatName)) {
            JDeli.write(image, SupportedFormats.getEnumFromString(formatName), outputStream);
        } else {
            throw new IOException("The format Name " + formatName + " not supported yet for writing");
        }
    }

    /**
     * Writes the Given Image to an OutputStream, this allows custom options to be applied then writing
     *
     * @param image         the image to write
     * @param options       options for the encoder
     */
    public static void write(final BufferedImage image, final EncoderOptions options, final OutputStream outputStream) throws Exception {
        final OutputFormat format = options.getOutputFormat();

        final Encoder enc = getEncoder(format , options);
        // If no encoder is found for the format, nothing is written and no exception is raised.
        if (enc != null) {
            enc.write(image, outputStream);
        }
    }

    /**
     * Writes the Given Image to an OutputStream
     *
     * @param image         the image to write
     * @param format            target format
     */
    public static void write(final BufferedImage image, final OutputFormat format, final OutputStream outputStream) throws Exception {
        // No options are passed, so the encoder is looked up for the format alone.
        final Encoder enc = getEncoder(format , null);
        if (enc != null) {
            enc.write(image, outputStream);
        }
    }

    private static Encoder getEncoder(final OutputFormat format, final EncoderOptions options) {
        return SupportedFormats.getEncoder(format , options);
    }
}
