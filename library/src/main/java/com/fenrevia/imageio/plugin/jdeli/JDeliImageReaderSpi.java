/*
 * Registers the JDeli reader with the javax.imageio service registry. It declares the format
 * names, primary suffixes and MIME types it handles, and it hands out JDeliImageReader instances.
 * canDecodeInput identifies the stream header with ImageTypeFinder, then asks ImageIOSupport
 * whether a reader for that format is registered. On registration it puts itself ahead of every
 * provider already present. isFormatSupported is a static check of a file extension against every
 * suffix, not only the primary ones.
 */
package com.fenrevia.imageio.plugin.jdeli;

import com.fenrevia.image.ImageFormat;
import com.fenrevia.image.ImageTypeFinder;
import com.fenrevia.imageio.ImageIOSupport;

import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.spi.ServiceRegistry;
import javax.imageio.stream.ImageInputStream;

public class JDeliImageReaderSpi extends ImageReaderSpi {

    private static final String vendorName = "FenreVia";

    private static final String version = "1.0";

    private static final String readerClassName = JDeliImageReader.class.getName();

    /**
     * Format names given to ImageIO; each entry lines up with the row of suffixes at the same
     * position.
     */
    private static final String[] names = {
        "Bitmap Graphics", // .bmp
        "Digital Imaging and Communications in Medicine", // .dcm
        "Graphics Interchange Format", // .gif
        "High Efficiency Image Format", // .heic
        "joint photographic experts group", // .jpg
        "JPEG 2000", // .jpx
        "Portable Network Graphics", // .png
        "Photoshop Document", // .psd
        "Silicon Graphics Image", // sgi
        "Tag Image File Format", // .tiff
        "Web Picture format", // .webp
        "Windows Metafile", // .wmf
    };

    /**
     * The static block gives ImageIO only the first suffix of each row, while isFormatSupported
     * checks every entry; for example "heif" passes isFormatSupported, but only "heic" is in
     * ImageIO's suffix list.
     */
    private static final String[][] suffixes = {
            {"bmp"},
            {"dcm"},
            {"gif"},
            {"heic", "heif"},
            {"jpg", "jpeg"},
            {"jpx", "jp2"},
            {"png"},
            {"psd"},
            {"sgi", "rgb"},
            {"tif", "tiff"},
            {"webp"},
            {"wmf"},
    };

    private static final String[] MIMETypes = {
            "image/bmp",
            "image/dcm",
            "image/gif",
            "image/heic",
            "image/jpeg2000",
            "image/jpeg",
            "image/png",
            "image/psd",
            "image/sgi",
            "image/tiff",
            "image/webp",
            "image/wmf"
    };

    /**
     * Names the writer provider paired with this reader, so ImageIO can look it up by class name.
     */
    private static final String[] writerSpiNames = {
        "com.fenrevia.imageio.plugin.jdeli.JDeliImageWriterSpi"
    };

    /**
     * No stream metadata format is declared, which matches the reader's getStreamMetadata, which
     * always throws.
     */
    private static final boolean supportsStandardStreamMetadataFormat = false;

    private static final String nativeStreamMetadataFormatName = null;

    private static final String nativeStreamMetadataFormatClassName = null;

    private static final String[] extraStreamMetadataFormatNames = null;

    private static final String[] extraStreamMetadataFormatClassNames = null;

    private static final boolean supportsStandardImageMetadataFormat = false;

    /**
     * Name of the native image metadata format, paired with the class name given just below.
     */
    private static final String nativeImageMetadataFormatName
        = "com.fenrevia.imageio.plugin.jdeli.JDeliMetadata_1.0";

    private static final String nativeImageMetadataFormatClassName
        = "com.fenrevia.imageio.plugin.jdeli.JDeliMetadata";

    private static final String[] extraImageMetadataFormatNames = null;

    private static final String[] extraImageMetadataFormatClassNames = null;

    private static final String[] suffixArr;

    static {
        // the first suffix of each format is its primary suffix
        suffixArr = new String[suffixes.length];
        // Example: the row {"heic", "heif"} adds only "heic", so suffixArr has one entry per
        // format, twelve in all.
        for (int i = 0; i < suffixes.length; ++i) {
            suffixArr[i] = suffixes[i][0];
        }
    }

    public JDeliImageReaderSpi() {
        // The only input type declared is ImageInputStream, which is why canDecodeInput and the
        // reader cast their source without checking it.
        super(vendorName,
            version,
            names,
            suffixArr,
            MIMETypes,
            readerClassName,
            new Class[]{ImageInputStream.class},
            writerSpiNames,
            supportsStandardStreamMetadataFormat,
            nativeStreamMetadataFormatName,
            nativeStreamMetadataFormatClassName,
            extraStreamMetadataFormatNames,
            extraStreamMetadataFormatClassNames,
            supportsStandardImageMetadataFormat,
            nativeImageMetadataFormatName,
            nativeImageMetadataFormatClassName,
            extraImageMetadataFormatNames,
            extraImageMetadataFormatClassNames);
    }

    @Override
    public boolean canDecodeInput(final Object source) throws IOException {
        final ImageInputStream input = (ImageInputStream) source;
        // Probes up to 140 bytes; a shorter stream leaves the tail zero, and the stream position
        // is restored afterwards.
        byte[] b = new byte[140];
        input.mark();
        // reset is in a finally block, so an IOException thrown by read still leaves the stream
        // where it was before the probe.
        try {
            input.read(b);
        } finally {
            input.reset();
        }
        // The UNSUPPORTED_IMAGE check comes first, so getInputFormat is never called for a format
        // that wasn't recognised.
        final ImageFormat type = ImageTypeFinder.getImageType(b);
        // Detection alone isn't enough: a format whose reader isn't registered in ImageIOSupport
        // returns false, and ImageIO then tries other providers.
        return type != ImageFormat.UNSUPPORTED_IMAGE && ImageIOSupport.isregisteredReader(getInputFormat(type));
    }

    /**
     * The ImageIOSupport name of a detected format: mostly the format's name without "_IMAGE".
     */
    private static ImageIOSupport.InputFormat getInputFormat(final ImageFormat type) {
        // The cases below are formats whose names don't map to an InputFormat by dropping
        // "_IMAGE": ANIMATED_GIF has no such suffix, and TIFF_IMAGE would give TIFF, not TIF.
        switch (type) {
            case ANIMATED_GIF:
                return ImageIOSupport.InputFormat.GIF;
            case DICOM_IMAGE:
                return ImageIOSupport.InputFormat.DCM;
            case HEIC_MULTI_FRAME_IMAGE:
                return ImageIOSupport.InputFormat.HEIC;
            case TIFF_IMAGE:
                return ImageIOSupport.InputFormat.TIF;
            default:
                // For example, WEBP_IMAGE becomes WEBP. A name with no matching constant makes
                // valueOf throw IllegalArgumentException, which then escapes canDecodeInput.
                return ImageIOSupport.InputFormat.valueOf(type.name().replace("_IMAGE", ""));
        }
    }

    @Override
    public ImageReader createReaderInstance(Object extension) {
        // The extension argument is ignored; each call returns a new reader tied to this provider.
        return new JDeliImageReader(this);
    }

    @Override
    public String getDescription(Locale locale) {
        return "JDeli Image Reader";
    }

    public static boolean isFormatSupported(final String extension) {
        // Matching ignores case because of toLowerCase, so "JPEG" matches "jpeg"; a null extension
        // throws NullPointerException.
        final String lower = extension.toLowerCase();
        for (final String[] group : suffixes) {
            for (final String suffix : group) {
                if (suffix.equals(lower)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onRegistration(final ServiceRegistry registry, final Class<?> category) {

        // The true flag iterates the providers in the registry's current order; only providers
        // already registered at this moment are visited.
        final Iterator<?> i = registry.getServiceProviders(category, true);
        while (i.hasNext()) {
            final ImageReaderSpi provider = (ImageReaderSpi) i.next();
            // setOrdering rejects pairing a provider with itself; every other provider is set to
            // rank after this one, so ImageIO offers the JDeli reader first.
            if (provider != this) {
                registry.setOrdering(ImageReaderSpi.class, this, provider);
            }
        }
    }
}
