package com.fenrevia.image.utility;

import com.fenrevia.image.Encoder;
import com.fenrevia.image.ImageFormat;
import com.fenrevia.image.bmp.BmpEncoder;
import com.fenrevia.image.bmp.options.BmpEncoderOptions;
import com.fenrevia.image.encoder.OutputFormat;
import com.fenrevia.image.encoder.options.EncoderOptions;
import com.fenrevia.image.gif.GifEncoder;
import com.fenrevia.image.gif.options.GifEncoderOptions;
import com.fenrevia.image.heic.HeicEncoder;
import com.fenrevia.image.heic.options.HeicEncoderOptions;
import com.fenrevia.image.jpeg.JpegEncoder;
import com.fenrevia.image.jpeg.options.JpegEncoderOptions;
import com.fenrevia.image.jpeg2000.Jpeg2000Encoder;
import com.fenrevia.image.jpeg2000.options.Jpeg2000EncoderOptions;
import com.fenrevia.image.pdf.PdfEncoder;
import com.fenrevia.image.pdf.options.PdfEncoderOptions;
import com.fenrevia.image.png.PngEncoder;
import com.fenrevia.image.png.options.PngCompressionFormat;
import com.fenrevia.image.png.options.PngEncoderOptions;
import com.fenrevia.image.tiff.TiffEncoder;
import com.fenrevia.image.tiff.options.TiffCompressionFormat;
import com.fenrevia.image.tiff.options.TiffEncoderOptions;
import com.fenrevia.image.webp.WebpEncoder;
import com.fenrevia.image.webp.options.WebpCompressionFormat;
import com.fenrevia.image.webp.options.WebpEncoderOptions;

import javax.imageio.ImageWriteParam;

/**
 * Lookup tables linking format names and file extensions to encoders, decoders and enums. Each
 * inner array holds the aliases of one format.
 */
public final class SupportedFormats {

    private static final String[][] supportedEncoders;
    private static String[][] supportedDecoders;
    private static String[][] supportedMetadatas;

    private static final Object[][] outputEnumFromString;
    private static final Object[][] inputEnumFromString;

    static {
        // Determine if the JDeli class is present
        final String jdeliClassPath = "/com/fenrevia/image/JDeli.class";
        // The leading slash resolves the path from the classpath root. When the class is found,
        // the decoder and metadata lists gain the extra formats.
        boolean iSJDeliPresent = SupportedFormats.class.getResource(jdeliClassPath) != null;

        if (iSJDeliPresent) {
            supportedDecoders = new String[][] {
                                                {"avif"},
                                                {"bmp"},
                                                {"dcm"},
                                                {"emf"},
                                                {"gif"},
                                                {"heic", "heif"},
                                                {"jpx", "jp2"},
                                                {"jpeg", "jpg"},
                                                {"jxl"},
                                                {"png"},
                                                {"psd"},
                                                {"sgi", "rgb"},
                                                {"tif", "tiff"},
                                                {"webp"},
                                                {"wmf"}
            };

            supportedMetadatas = new String[][] {
                    {"bmp"},
                    {"gif"},
                    {"heic", "heif"},
                    {"jpx", "jp2"},
                    {"jpeg", "jpg"},
                    {"png"},
                    {"tif", "tiff"},
                    {"webp"}
            };
        } else {
            supportedDecoders = new String[][] {
                    {"bmp"},
                    {"gif"},
                    {"jpx", "jp2"},
                    {"jpeg", "jpg"},
                    {"png"},
                    {"tif", "tiff"}
            };

            supportedMetadatas = new String[][] {
                    {"bmp"},
                    {"gif"},
                    {"jpx", "jp2"},
                    {"jpeg", "jpg"},
                    {"png"},
                    {"tif", "tiff"}
            };
        }

        // Encoder support does not depend on that check.
        supportedEncoders = new String[][] {
                {"bmp"},
                {"gif"},
                {"heic", "heif"},
                {"jpeg", "jpg"},
                {"jpx", "jp2"},
                {"pdf"},
                {"png"},
                {"tif", "tiff"},
                {"webp"}
        };

        outputEnumFromString = new Object[][] {
                {OutputFormat.BMP, "bmp"},
                {OutputFormat.GIF, "gif"},
                {OutputFormat.HEIC, "heic", "heif"},
                {OutputFormat.JPEG, "jpeg", "jpg"},
                {OutputFormat.JPEG2000, "jpx", "jp2"},
                {OutputFormat.PDF, "pdf"},
                {OutputFormat.PNG, "png"},
                {OutputFormat.TIFF, "tif", "tiff"},
                {OutputFormat.WEBP, "webp"}
        };

        // Row order matters because lookups return the first match. So "gif" gives GIF_IMAGE and
        // never ANIMATED_GIF, and column 1 is the name getInputStringFromEnum returns.
        inputEnumFromString = new Object[][] {
                {ImageFormat.AVIF_IMAGE, "avif"},
                {ImageFormat.BMP_IMAGE, "bmp"},
                {ImageFormat.DICOM_IMAGE, "dcm"},
                {ImageFormat.EMF_IMAGE, "emf"},
                {ImageFormat.GIF_IMAGE, "gif"},
                {ImageFormat.ANIMATED_GIF, "gif"},
                {ImageFormat.HEIC_IMAGE, "heic"},
                {ImageFormat.HEIC_MULTI_FRAME_IMAGE, "heif"},
                {ImageFormat.JPEG_IMAGE, "jpeg", "jpg"},
                {ImageFormat.JPEG2000_IMAGE, "jpx", "jp2"},
                {ImageFormat.JPEGXL_IMAGE, "jxl"},
                {ImageFormat.PNG_IMAGE, "png"},
                {ImageFormat.PSD_IMAGE, "psd"},
                {ImageFormat.SGI_IMAGE, "sgi", "rgb"},
                {ImageFormat.TIFF_IMAGE, "tif", "tiff"},
                {ImageFormat.WEBP_IMAGE, "webp"},
                {ImageFormat.WMF_IMAGE, "wmf"}
        };
    }

    private SupportedFormats() {}

    /**
     * Creates an image encoder for the given format and applies the options to it
     *
     * @param format The format of the image to be encoded
     * @param options The specific options for this encoder
     * @return The specific image encoder with applied options
     */
    public static Encoder getEncoder(final OutputFormat format, final EncoderOptions options) {
        // A null format throws NullPointerException from the switch.
        switch (format) {
            case JPEG: return new JpegEncoder(options);
            case BMP: return new BmpEncoder(options);
            case PNG: return new PngEncoder(options);
            case GIF: return new GifEncoder(options);
            case HEIC: return new HeicEncoder(options);
            case JPEG2000: return new Jpeg2000Encoder(options);
            case PDF: return new PdfEncoder(options);
            // Only TIFF needs its concrete options type, and any other options object here throws
            // ClassCastException.
            case TIFF: return new TiffEncoder((TiffEncoderOptions) options);
            case WEBP: return new WebpEncoder(options);
        }

        // Reached only if an OutputFormat constant has no case above.
        throw new IncompatibleClassChangeError();
    }

    /**
     * Returns the default encoder options for the given format
     *
     * @param format The format of the image to be encoded
     * @return The options for the given format's encoder
     */
    public static EncoderOptions getEncoderOptions(final OutputFormat format) {
        switch (format) {
            case JPEG: return new JpegEncoderOptions();
            case BMP: return new BmpEncoderOptions();
            case PNG: return new PngEncoderOptions();
            case GIF: return new GifEncoderOptions();
            case HEIC: return new HeicEncoderOptions();
            case JPEG2000: return new Jpeg2000EncoderOptions();
            case PDF: return new PdfEncoderOptions();
            case TIFF: return new TiffEncoderOptions();
            case WEBP: return new WebpEncoderOptions();
        }

        throw new IncompatibleClassChangeError();
    }

    /**
     * The image formats that support encoding and the extensions associated with them
     *
     * @return array of supported encoders
     */
    public static String[][] getSupportedImageEncoders() {
        // Returns the shared array itself, so changes made by a caller alter every later lookup.
        return supportedEncoders;
    }

    /**
     * The image formats that support decoding and the extensions associated with them
     *
     * @return array of supported decoders
     */
    public static String[][] getSupportedImageDecoders() {
        // The contents depend on the JDeli check in the static initialiser.
        return supportedDecoders;
    }

    /**
     * The image formats that support metadata extraction and the extensions associated with them
     *
     * @return array of supported metadata parsing
     */
    public static String[][] getSupportedImageMetadatas() {
        return supportedMetadatas;
    }

    /**
     * A boolean to test if the format has encoder support
     *
     * @param format The format of the image
     * @return has support for encoding the image format
     */
    public static boolean hasEncoderSupportForImageFormat(final String format) {
        if (format == null || format.isEmpty()) return false;

        // Any alias matches regardless of case, for example "JPG" or "Tiff".
        for (final String[] supportedAlternative : supportedEncoders) {
            for (final String supported : supportedAlternative) {
                if (supported.equalsIgnoreCase(format)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Check if the image can be decoded
     *
     * @param format Extension of the image to check
     * @return True if the image can be decoded
     */
    public static boolean hasDecoderSupportForImageFormat(final String format) {
        if (format == null || format.isEmpty()) return false;

        for (final String[] supportedAlternative : supportedDecoders) {
            for (final String supported : supportedAlternative) {
                if (supported.equalsIgnoreCase(format)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Gets the enum value assigned to a corresponding file format
     *
     * @param format The image format as a string
     * @return The image format as an OutputFormat enum constant
     */
    public static OutputFormat getEnumFromString(String format) {
        if (format == null || format.isEmpty()) return null;
        // Aliases are stored in lower case, so the input is lowered for the exact equals below.
        // The enum in column 0 never equals a String.
        format = format.toLowerCase();

        for (final Object[] supported: outputEnumFromString) {
            for (final Object alias : supported) {
                if (alias.equals(format)) {
                    return (OutputFormat) supported[0];
                }
            }
        }

        return null;
    }

    /**
     * Gets the ImageFormat corresponding to the string parameter
     */
    public static ImageFormat getInputEnumFromString(String format) {
        // Matching works as in getEnumFromString, so "heic" gives HEIC_IMAGE and "heif" gives
        // HEIC_MULTI_FRAME_IMAGE.
        if (format == null || format.isEmpty()) return null;
        format = format.toLowerCase();

        for (final Object[] supported: inputEnumFromString) {
            for (final Object alias : supported) {
                if (alias.equals(format)) {
                    return (ImageFormat) supported[0];
                }
            }
        }

        return null;
    }

    /**
     * Gets the String corresponding to the ImageFormat parameter
     */
    public static String getInputStringFromEnum(final ImageFormat imageFormat) {
        // Null and unknown formats both give an empty string. Known ones give their first alias,
        // so TIFF_IMAGE gives "tif".
        if (imageFormat == null) return "";

        for (final Object[] supported: inputEnumFromString) {
            if (supported[0] == imageFormat) {
                return (String) supported[1];
            }
        }
        
        return "";
    }

    /**
     * Creates new EncoderOptions using the provided format enum and set them with the ImageWriteParam
     *
     * @param param The ImageWriteParam containing the encoder options
     * @param output The output format the options should be created for
     */
    public static EncoderOptions getEncoderOptions(final ImageWriteParam param, final OutputFormat output) {
        // ImageWriteParam allows reading compression quality and type only in explicit mode, so
        // every other mode returns plain defaults.
        if (param.getCompressionMode() != ImageWriteParam.MODE_EXPLICIT) {
            return getEncoderOptions(output);
        }

        EncoderOptions options;

        switch (output) {
            // Quality from 0.0 to 1.0 is scaled to 0-100 and truncated, so 0.755 gives 75.
            case JPEG:
                options = new JpegEncoderOptions();
                ((JpegEncoderOptions) options).setQuality((int) (param.getCompressionQuality() * 100));
                break;
            case JPEG2000:
                options = new Jpeg2000EncoderOptions();
                ((Jpeg2000EncoderOptions) options).setQuality((int) (param.getCompressionQuality() * 100));
                break;
            case PNG:
                options = new PngEncoderOptions();

                // The type is upper-cased to match the enum constant name, and an unknown name
                // makes valueOf throw IllegalArgumentException.
                if (param.getCompressionType() != null && !param.getCompressionType().isEmpty()) {
                    ((PngEncoderOptions) options).setCompressionFormat(PngCompressionFormat.valueOf(param.getCompressionType().toUpperCase()));
                }

                break;
            case TIFF:
                options = new TiffEncoderOptions();

                // The same upper-casing rule as PNG applies.
                if (param.getCompressionType() != null && !param.getCompressionType().isEmpty()) {
                    ((TiffEncoderOptions) options).setCompressionFormat(TiffCompressionFormat.valueOf(param.getCompressionType().toUpperCase()));
                }

                break;
            case WEBP:
                // The same upper-casing rule as PNG and TIFF applies.
                options = new WebpEncoderOptions();
                ((WebpEncoderOptions) options).setQuality((int) (param.getCompressionQuality() * 100));
                if (param.getCompressionType() != null && !param.getCompressionType().isEmpty()) {
                    ((WebpEncoderOptions) options).setCompressionFormat(WebpCompressionFormat.valueOf(param.getCompressionType().toUpperCase()));
                }
                break;
            default:
                // BMP, GIF, HEIC and PDF take no settings from the param.
                return getEncoderOptions(output);
        }

        return options;
    }
}
