package com.fenrevia.imageio.plugin.jdeli;

import com.fenrevia.image.encoder.OutputFormat;
import com.fenrevia.image.utility.SupportedFormats;
import com.fenrevia.imageio.ImageIOSupport;

import java.util.Iterator;
import java.util.Locale;

import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.spi.ServiceRegistry;
import javax.imageio.stream.ImageOutputStream;

/**
 * Offers one format JDeli writes to ImageIO; an ImageIO writer is not told the format it was looked
 * up by, so each format has its own provider: this class writes PNG, the nested classes the others.
 * A provider encodes only while its format is registered in {@link ImageIOSupport}.
 */
public class JDeliImageWriterSpi extends ImageWriterSpi {

    private final OutputFormat format;

    public JDeliImageWriterSpi() {
        this(OutputFormat.PNG);
    }

    protected JDeliImageWriterSpi(final OutputFormat format) {
        super("FenreVia", "1.0", aliases(format), aliases(format), null, JDeliImageWriter.class.getName(),
                new Class[]{ImageOutputStream.class}, new String[]{JDeliImageReaderSpi.class.getName()},
                false, null, null, null, null, false, null, null, null, null);
        this.format = format;
    }

    private static String[] aliases(final OutputFormat format) {
        for (final String[] aliases : SupportedFormats.getSupportedImageEncoders()) {
            if (SupportedFormats.getEnumFromString(aliases[0]) == format) {
                return aliases;
            }
        }
        throw new IllegalArgumentException(format.name());
    }

    @Override
    public boolean canEncodeImage(final ImageTypeSpecifier type) {
        return ImageIOSupport.isregisteredWriter(format);
    }

    /**
     * The format's names only while it is registered: ImageIO looks writers up by name without asking canEncodeImage
     */
    @Override
    public String[] getFormatNames() {
        return ImageIOSupport.isregisteredWriter(format) ? super.getFormatNames() : new String[0];
    }

    @Override
    public String[] getFileSuffixes() {
        return ImageIOSupport.isregisteredWriter(format) ? super.getFileSuffixes() : new String[0];
    }

    @Override
    public ImageWriter createWriterInstance(final Object extension) {
        return new JDeliImageWriter(this, format);
    }

    @Override
    public String getDescription(final Locale locale) {
        return "Image Writer (" + format + ')';
    }

    @Override
    public void onRegistration(final ServiceRegistry registry, final Class<?> category) {
        // Like the reader, this writer is put ahead of the providers already registered.
        final Iterator<?> i = registry.getServiceProviders(category, true);
        while (i.hasNext()) {
            final ImageWriterSpi provider = (ImageWriterSpi) i.next();
            if (provider != this) {
                registry.setOrdering(ImageWriterSpi.class, this, provider);
            }
        }
    }

    public static class Bmp extends JDeliImageWriterSpi {
        public Bmp() {
            super(OutputFormat.BMP);
        }
    }

    public static class Gif extends JDeliImageWriterSpi {
        public Gif() {
            super(OutputFormat.GIF);
        }
    }

    public static class Heic extends JDeliImageWriterSpi {
        public Heic() {
            super(OutputFormat.HEIC);
        }
    }

    public static class Jpeg extends JDeliImageWriterSpi {
        public Jpeg() {
            super(OutputFormat.JPEG);
        }
    }

    public static class Jpeg2000 extends JDeliImageWriterSpi {
        public Jpeg2000() {
            super(OutputFormat.JPEG2000);
        }
    }

    public static class Pdf extends JDeliImageWriterSpi {
        public Pdf() {
            super(OutputFormat.PDF);
        }
    }

    public static class Tiff extends JDeliImageWriterSpi {
        public Tiff() {
            super(OutputFormat.TIFF);
        }
    }

    public static class Webp extends JDeliImageWriterSpi {
        public Webp() {
            super(OutputFormat.WEBP);
        }
    }
}
