package com.fenrevia.image.pixelio;

import com.fenrevia.image.ImageWriter;
import com.fenrevia.image.format.ImageFormat;
import com.fenrevia.image.format.options.ImageOptions;
import com.fenrevia.image.bmp.BmpEncoder;
import com.fenrevia.image.tools.PngCompressor;
import com.fenrevia.image.heic.HeicEncoder;
import com.fenrevia.image.heic.cabac.ArgumentParser;
import com.fenrevia.image.jpeg.JpegEncoder;
import com.fenrevia.image.jpeg.options.JpegOptions;
import com.fenrevia.image.jpeg2000.settings.Jpeg2000Settings;
import com.fenrevia.image.pdf.PdfEncoder;
import com.fenrevia.image.pdf.options.PdfOptions;
import com.fenrevia.image.png.PngEncoder;
import com.fenrevia.image.png.options.PngOptions;
import com.fenrevia.image.tiff.TiffEncoder;
import com.fenrevia.image.tiff.options.TiffOptions;
import com.fenrevia.image.webp.WebpEncoder;
import com.fenrevia.image.webp.format.WebpFormat;
import org.jpedal.display.options.JPedalSettings;

/**
 * Maps file extensions to image formats and creates the encoder and the
 * default options for each format.
 *
 */
public final class FormatRegistry {

    // The full list of decodable extensions is used when the JDeli class is on the classpath,
    // otherwise a reduced list is used
    private static String[][] SUPPORTED_DECODE_EXTENSIONS;

    static {
        // Looks for the class file as a resource, so JDeli is detected without being loaded or
        // initialised. The choice is made once, when this class is first initialised.
        final ClassLoader classLoader = FormatRegistry.class.getClassLoader();
        final boolean hasJDeli = classLoader.getResource("com/fenrevia/image/JDeli.class") != null;

        if (hasJDeli) {
            // Each inner array groups the extensions of one format. The lookups scan every entry,
            // so the order of the rows does not matter.
            SUPPORTED_DECODE_EXTENSIONS = new String[][]{
                    {"bmp"},
                    {"dcm"},
                    {"gif"},
                    {"heic", "heif"},
                    {"jpx", "jp2"},
                    {"jpeg", "jpg"},
                    {"png"},
                    {"psd"},
                    {"sgi", "rgb"},
                    {"tif", "tiff"},
                    {"webp"},
                    {"wmf"}
            };
        } else {
            SUPPORTED_DECODE_EXTENSIONS = new String[][]{
                    {"bmp"},
                    {"gif"},
                    {"jpx", "jp2"},
                    {"jpeg", "jpg"},
                    {"png"},
                    {"tif", "tiff"}
            };
        }
    }

    // Extensions of the formats that can be encoded
    private static final String[][] SUPPORTED_ENCODE_EXTENSIONS = {
            {"bmp"},
            {"jpeg", "jpg"},
            {"jpx", "jp2"},
            {"pdf"},
            {"png"},
            {"tif", "tiff"},
            {"webp"}
    };

    // Format identifier followed by the extensions that map to it
    private static final Object[][] FORMAT_EXTENSIONS = {
            {ImageFormat.BMP, "bmp"},
            {ImageFormat.JPEG, "jpeg", "jpg"},
            {ImageFormat.JPEG2000, "jpx", "jp2"},
            {ImageFormat.PDF, "pdf"},
            {ImageFormat.PNG, "png"},
            {ImageFormat.TIFF, "tif", "tiff"},
            {ImageFormat.WEBP, "webp"}
    };

    /**
     * Prevent instantiation
     */
    private FormatRegistry() {
    }

    /**
     * Create an ImageWriter Encoder to handle encoding to the specified format with the specified options
     *
     * @param format  the format to encode to
     * @param options the options for the image to be encoded
     * @return the appropriate encoder
     */
    public static ImageWriter createEncoder(final ImageFormat format, final ImageOptions options) {
        // A null format throws NullPointerException from the switch, and any format not listed
        // returns null. TIFF needs a TiffOptions instance or the cast fails. WEBP ignores the
        // options entirely.
        return switch (format) {
            case JPEG -> new JpegEncoder(options);
            case PNG -> new PngEncoder(options);
            case BMP -> new BmpEncoder(options);
            case TIFF -> new TiffEncoder((TiffOptions) options);
            case JPEG2000 -> new PngCompressor(options);
            case PDF -> new PdfEncoder(options);
            case WEBP -> new WebpEncoder();
            case HEIC -> new HeicEncoder(options);
            default -> null;
        };
    }

    /**
     * Create the default ImageOptions for the specified format
     *
     * @param format  the format the options are for
     * @return the appropriate options
     */
    public static ImageOptions createDecoder(final ImageFormat format) {
        // Returns a new object on every call, or null for any format not listed. A null format
        // throws NullPointerException.
        return switch (format) {
            case JPEG -> new JpegOptions();
            case PNG -> new PngOptions();
            case BMP -> new ArgumentParser();
            case TIFF -> new TiffOptions();
            case JPEG2000 -> new Jpeg2000Settings();
            case PDF -> new PdfOptions();
            case WEBP -> new WebpFormat();
            case HEIC -> new JPedalSettings();
            default -> null;
        };
    }

    /**
     * Returns true if the extension is a supported encodable format
     *
     * @param type format
     * @return true if image type is writable
     */
    public static boolean isEncodable(final String type) {
        boolean result = false;
        // A null or empty type returns false. Matching ignores case, so "JPG" and "jpg" are
        // treated the same.
        if (type != null && !type.isEmpty()) {
            outer:
            for (final String[] strings : SUPPORTED_ENCODE_EXTENSIONS) {
                for (final String string : strings) {
                    if (string.equalsIgnoreCase(type)) {
                        result = true;
                        break outer;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns true if the extension is a supported decodable format
     *
     * @param type format
     * @return true if image type is readable
     */
    public static boolean isDecodable(final String type) {
        boolean result = false;
        // A null or empty type returns false. Matching ignores case. The list depends on whether
        // JDeli was found at class initialisation.
        if (type != null && !type.isEmpty()) {
            outer:
            for (final String[] strings : SUPPORTED_DECODE_EXTENSIONS) {
                for (final String string : strings) {
                    if (string.equalsIgnoreCase(type)) {
                        result = true;
                        break outer;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Resolve the {@link ImageFormat} for a supplied file extension.
     *
     * @param extension the extension, may be upper or lower case
     * @return the format identifier, or {@code null} if the extension is not recognised
     */
    public static ImageFormat formatForExtension(final String extension) {
        ImageFormat result = null;
        if (extension != null && !extension.isEmpty()) {
            outer:
            for (final Object[] row : FORMAT_EXTENSIONS) {
                for (final Object option : row) {
                    // row[0] is an ImageFormat, which never equals a String, so only the extension
                    // entries can match. The table is lower case, so the input is lowered before
                    // comparing. HEIC has no row here, so it is never returned.
                    if (option.equals(extension.toLowerCase())) {
                        result = (ImageFormat) row[0];
                        break outer;
                    }
                }
            }
        }
        return result;
    }
}
