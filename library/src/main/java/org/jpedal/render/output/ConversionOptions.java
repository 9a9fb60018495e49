/*
 * Collects the settings of a conversion. The constructor merges the given map with every system
 * property, feeds each pair to applyOption, and turns a value that fails to parse into a line of
 * getErrors() instead of stopping. Subclasses add their own keys through applyOption. Fields not
 * named by any option keep their defaults, and several getters return fixed values.
 */
package org.jpedal.render.output;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.print.attribute.standard.PageRanges;

/**
 * Options of a conversion, read like OutputModeOptions from a map of command-line flags
 * ("--text-mode") and system properties ("org.jpedal.pdf2html.textMode"); a system property with
 * the same key wins. Values that cannot be read are collected in getErrors().
 */
public class ConversionOptions {

    /**
     * Chosen by the upper-cased option value, so "svg_realtext" selects SVG_REALTEXT.
     */
    public enum TextMode {
        SVG_REALTEXT, SVG_SHAPETEXT_SELECTABLE, SVG_SHAPETEXT_NONSELECTABLE,
        IMAGE_REALTEXT, IMAGE_SHAPETEXT_SELECTABLE, IMAGE_SHAPETEXT_NONSELECTABLE
    }

    public enum ScalingMode {
        SCALE, FITWIDTH, FITHEIGHT, FITWIDTHHEIGHT
    }

    /**
     * A font the output may use by name instead of converting the document's font.
     */
    public enum Font {
        Arial, Helvetica, TimesNewRoman, Courier
    }

    /**
     * One line per rejected value, each ending in '\n'; empty when every value was read.
     */
    private String errors = "";

    private String password;
    private boolean omitNameDir;
    private PageRanges logicalPageRange, realPageRange;
    /**
     * Defaults used when no option names them: SVG_REALTEXT text and SCALE at a zoom of 1.
     */
    private TextMode textMode = TextMode.SVG_REALTEXT;
    private ScalingMode scalingMode = ScalingMode.SCALE;
    private float scaling = 1;
    /**
     * Stay 0 unless --scaling gives a fit size.
     */
    private int fitWidth, fitHeight;
    private boolean embedImagesAsBase64, convertSpacesToNbsp, keepGlyfsSeparate, separateToWords;
    private boolean disableLinkGeneration, compressImages, compressSVG, useLegacyImageFileType;
    private float imageScale = 1;

    protected ConversionOptions(Map<String, String> options) {
        if (options == null) {
            options = new HashMap<>();
        }
        // A LinkedHashMap keeps the order the entries are applied in, and the copy leaves the
        // caller's map untouched.
        final Map<String, String> ordered = new LinkedHashMap<>(options);
        final Properties props = System.getProperties();
        for (final Enumeration<?> e = props.propertyNames(); e.hasMoreElements(); ) {
            final String key = (String) e.nextElement();
            // A put on an existing key would keep its old position, so the key is removed first.
            // Every system property therefore moves behind all map entries and is applied last,
            // which lets it override the map: "org.jpedal.pdf2html.textMode" set as a property
            // beats "--text-mode" given in the map. Properties with unrelated keys fall through to
            // the default branch.
            ordered.remove(key);
            ordered.put(key, props.getProperty(key));
        }
        for (final Map.Entry<String, String> entry : ordered.entrySet()) {
            // A bad number, an unknown enum name, an unreadable page range, or a non-boolean value
            // throws IllegalArgumentException (NumberFormatException is one). A null value
            // reaching toUpperCase or toLowerCase throws NullPointerException. Either way the
            // error is recorded and the remaining options are still applied.
            try {
                applyOption(entry.getKey(), entry.getValue());
            } catch (final IllegalArgumentException | NullPointerException e) {
                appendError("Value \"" + entry.getValue() + "\" for " + entry.getKey() + " was not recognised.");
            }
        }
    }

    protected final void appendError(final String line) {
        errors += line + '\n';
    }

    protected static boolean isTrue(final String value) {
        // A null value counts as true, so a flag given without a value switches the option on.
        // Case is ignored, and any word other than true or false is rejected.
        if (value == null || "true".equalsIgnoreCase(value)) {
            return true;
        } else if ("false".equalsIgnoreCase(value)) {
            return false;
        }
        throw new IllegalArgumentException(value);
    }

    /**
     * Reads one option; subclasses handle their own keys first.
     */
    protected void applyOption(final String key, final String value) {
        // Keys not listed here are ignored, so an overriding subclass handles its own keys and
        // passes the rest to this method.
        switch (key) {
            case "--password":
            case "org.jpedal.pdf2html.password":
                password = value;
                break;
            case "--omit-name-dir":
            case "org.jpedal.pdf2html.omitNameDir":
                omitNameDir = isTrue(value);
                break;
            case "--logical-page-range":
            case "org.jpedal.pdf2html.logicalPageRange":
                logicalPageRange = new PageRanges(value);
                break;
            case "--real-page-range":
            case "org.jpedal.pdf2html.realPageRange":
                realPageRange = new PageRanges(value);
                break;
            case "--text-mode":
            case "org.jpedal.pdf2html.textMode":
                textMode = TextMode.valueOf(value.toUpperCase());
                break;
            case "--scaling":
            case "org.jpedal.pdf2html.scaling":
                // Lower-cased first, so "FitWidth800" and "800X600" are read the same as their
                // lower-case forms.
                setScaling(value.toLowerCase());
                break;
            case "--embed-images-as-base64":
            case "org.jpedal.pdf2html.embedImagesAsBase64Stream":
                embedImagesAsBase64 = isTrue(value);
                break;
            case "--convert-spaces-to-nbsp":
            case "org.jpedal.pdf2html.convertSpacesToNbsp":
                convertSpacesToNbsp = isTrue(value);
                break;
            case "--keep-glyphs-separate":
            case "org.jpedal.pdf2html.keepGlyfsSeparate":
                keepGlyfsSeparate = isTrue(value);
                break;
            case "--separate-to-words":
            case "org.jpedal.pdf2html.separateToWords":
                separateToWords = isTrue(value);
                break;
            case "--disable-link-generation":
            case "org.jpedal.pdf2html.disableLinkGeneration":
                disableLinkGeneration = isTrue(value);
                break;
            case "--compress-images":
            case "org.jpedal.pdf2html.compressImages":
                compressImages = isTrue(value);
                break;
            case "--compress-svg":
            case "org.jpedal.pdf2html.compressSVG":
                compressSVG = isTrue(value);
                break;
            case "--use-legacy-image-file-type":
            case "org.jpedal.pdf2html.useLegacyImageFileType":
                useLegacyImageFileType = isTrue(value);
                break;
            case "--image-scale":
            case "org.jpedal.pdf2html.imageScale":
                imageScale = Float.parseFloat(value);
                break;
            default:
                break;
        }
    }

    /**
     * "1.5" (a zoom), "fitwidth800", "fitheight600" or "800x600"
     */
    private void setScaling(final String value) {
        if (value.startsWith("fitwidth")) {
            scalingMode = ScalingMode.FITWIDTH;
            // "fitwidth" is 8 characters, so "fitwidth800" gives 800. "fitheight" is 9, so
            // "fitheight600" gives 600.
            fitWidth = Integer.parseInt(value.substring(8));
        } else if (value.startsWith("fitheight")) {
            scalingMode = ScalingMode.FITHEIGHT;
            fitHeight = Integer.parseInt(value.substring(9));
        } else if (value.contains("x")) {
            // The limit -1 keeps empty parts, so "800x600" gives 800 and 600, while "800x" leaves
            // an empty height that fails to parse and is reported.
            final String[] wh = value.split("x", -1);
            scalingMode = ScalingMode.FITWIDTHHEIGHT;
            fitWidth = Integer.parseInt(wh[0]);
            fitHeight = Integer.parseInt(wh[1]);
        } else {
            scalingMode = ScalingMode.SCALE;
            // With no prefix and no x, the value is a plain zoom factor: "1.5" draws at 1.5 times.
            scaling = Float.parseFloat(value);
        }
    }

    public String getErrors() {
        return errors;
    }

    public String getPassword() {
        return password;
    }

    public boolean getOmitNameDir() {
        return omitNameDir;
    }

    public PageRanges getLogicalPageRange() {
        return logicalPageRange;
    }

    public PageRanges getRealPageRange() {
        return realPageRange;
    }

    public TextMode getTextMode() {
        return textMode;
    }

    public ScalingMode getScalingMode() {
        return scalingMode;
    }

    public float getScaling() {
        return scaling;
    }

    public int getScalingFitWidth() {
        return fitWidth;
    }

    public int getScalingFitHeight() {
        return fitHeight;
    }

    public int[] getScalingFitWidthHeight() {
        // A new array each call, width first.
        return new int[]{fitWidth, fitHeight};
    }

    public boolean getUseLegacyImageFileType() {
        return useLegacyImageFileType;
    }

    public boolean getEmbedImagesAsBase64Stream() {
        return embedImagesAsBase64;
    }

    public boolean getConvertSpacesToNbsp() {
        return convertSpacesToNbsp;
    }

    public boolean getConvertPDFExternalFileToOutputType() {
        // Fixed values below: no option changes them.
        return true;
    }

    public String getFormTag() {
        return "<form>";
    }

    public boolean getKeepGlyfsSeparate() {
        return keepGlyfsSeparate;
    }

    public boolean getSeparateToWords() {
        return separateToWords;
    }

    public boolean getDisableLinkGeneration() {
        return disableLinkGeneration;
    }

    public boolean getCompressImages() {
        return compressImages;
    }

    public boolean getCompressSVG() {
        return compressSVG;
    }

    public float getImageScale() {
        return imageScale;
    }

    /**
     * No branding is applied by this build.
     */
    public boolean getApplyBranding() {
        return false;
    }

    public boolean getDisableOutboundLinks() {
        return false;
    }

    public Font[] getIncludedFonts() {
        return new Font[0];
    }

    public String getFontsToRasterizeInTextMode() {
        return null;
    }

    public boolean getPreserveExtractionValues() {
        return false;
    }
}
