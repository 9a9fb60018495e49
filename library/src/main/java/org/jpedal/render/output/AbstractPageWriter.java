/*
 * Turns one PDF page's drawing calls into HTML or SVG page content, plus its image, shade,
 * thumbnail, font, search and annotation files. Each instance is built for a single page and maps
 * it onto the chosen page range and scale. Glyphs, paths, images and clips arrive through the
 * renderer callbacks. Text is queued into blocks and written in drawing order, and shapes or
 * glyphs that cannot be vector output are rasterised into separate images. When background images
 * or thumbnails are needed, two shape renderers created in fillBox get every drawing call as well,
 * and setParameter with value type 19 writes everything out.
 */
package org.jpedal.render.output;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.print.attribute.standard.PageRanges;

import com.fenrevia.blend.BlendComposite;
import org.jpedal.color.PdfColor;
import org.jpedal.color.RenderSettings;
import org.jpedal.data.PageLabels;
import org.jpedal.parser.ResourceStore;
import org.jpedal.fonts.PdfFont;
import org.jpedal.fonts.glyph.StreamReader;
import org.jpedal.objects.DocumentInfo;
import org.jpedal.objects.PageData;
import org.jpedal.objects.resources.ConversionResources;
import org.jpedal.graphics.GraphicsState;
import org.jpedal.graphics.PathObject;
import org.jpedal.pdf.objects.PdfDictionary;
import org.jpedal.render.AbstractRenderer;
import org.jpedal.render.ShapeRenderer;
import org.jpedal.render.output.io.CustomIO;
import org.jpedal.render.output.io.DefaultIO;
import org.jpedal.render.output.io.ImageFileType;
import org.jpedal.render.output.io.ImageType;
import org.jpedal.font.FontDescriptor;
import org.jpedal.support.transform.PageTransforms;
import org.jpedal.utils.LogWriter;
import org.jpedal.utils.store.arrays.IntArrayStore;
import org.w3c.dom.Document;

/**
 * Responsible for handling text, images and paths that need to be drawn to the
 * page.
 */
public abstract class AbstractPageWriter extends AbstractRenderer {

    /**
     * When the system property is "true", resolvePageList overrides the configured text mode with
     * SVG_REALTEXT.
     */
    protected static final boolean experimentalTextMode = "true".equalsIgnoreCase(System.getProperty("experimentalTextMode"));
    /**
     * When enabled, drawFontGlyphs writes glyph shapes even for real text, so both forms end up in
     * the output.
     */
    private static final boolean textComparisonEnabled = "true".equalsIgnoreCase(System.getProperty("showTextComparison"));

    /**
     * Set whenever the property exists at all, whatever its value, unlike the "true" checks around
     * it.
     */
    protected static final boolean testsDisableSelectionInvisibility = System.getProperty("testsDisableSelectionInvisibility") != null;
    /**
     * When enabled, drawImage2 attaches no SVG clip path to images and the flag is passed on to
     * ImageClipper; fillBox also uses it to pick the image compression setting.
     */
    private static final boolean preClipImages = "true".equalsIgnoreCase(System.getProperty("preClipImagesExperimental"));

    /**
     * Limit on |charGID| times the page scale above which drawFontGlyphs treats a glyph as an
     * image rather than text; set once per JVM by the static block below.
     */
    private static final int fontRasterizeTolerance;

    static {
        // Default used when the property is absent or not an integer.
        int value = 2000;

        // The property name is read exactly as spelled here; a value that fails to parse is logged
        // and the default of 2000 is kept.
        if (System.getProperty("fontRasterizeTolerence") != null) {
            try {
                value = Integer.parseInt(System.getProperty("fontRasterizeTolerence"));

            } catch (final NumberFormatException e) {
                LogWriter.writeLog(e);
            }
        }
        fontRasterizeTolerance = value;
    }

    /**
     * True when the named class file can be found on this class's class loader. It switches
     * annotation output to one JSON file per page written in render mode 5, instead of a single
     * file written on the last page.
     */
    public static final boolean eposDisplayPresent = AbstractPageWriter.class.getClassLoader().getResource("org/jpedal/render/output/epos/EPOSDisplay.class") != null;

    /**
     * Under this property, finishPage cancels every page whose redecode is not locked, and the
     * 200-image cap and the HHEA abort in drawFontGlyphs are lifted.
     */
    private static final boolean testRedecodes = "true".equalsIgnoreCase(System.getProperty("testRedecodes"));

    /** set to leave the form viewer out of the output */
    public static boolean formViewerDisabled;

    /**
     * Root directory that every output path below is resolved against.
     */
    public final String outputDir;
    /**
     * Name used for the page file and for the folder of its images: firstPageName for output page
     * 1 when one is set, otherwise the output page number.
     */
    public final String fileBaseName;

    /**
     * holds the Current PageNumber (Page being processed)
     */
    protected int currentPage;

    /**
     * holds the First and Last PageNumber converted
     */
    protected int firstPage, lastPage;

    /**
     * Starts as the PDF's page count; resolvePageList reduces it to the number of selected pages
     * when a logical range is used.
     */
    protected int pageCount;

    protected final ArrayList<String> lines = new ArrayList<>();

    /**
     * Type of the struct element currently open in structLines, or empty between elements;
     * compared with the end type in setParameter case 42.
     */
    private String structType = "";
    /**
     * Set once struct text is added after an element opens, so an element that gets no text can be
     * removed instead of closed.
     */
    private boolean hasStructText;

    /**
     * Used as a file write cache
     */
    protected final StringBuilder contentBuffer = new StringBuilder(10000);

    /**
     * Used as a file write cache
     */
    protected final StringBuilder secondaryBuffer = new StringBuilder(10000);

    /**
     * Used as a file write cache
     */
    protected final StringBuilder tertiaryBuffer = new StringBuilder(10000);

    /**
     * Used as a file write cache
     */
    protected final StringBuilder extraBuffer = new StringBuilder(10000);

    /**
     * Used to cache text that needs to be written out to the structLayer
     */
    protected final ArrayList<String> structLines = new ArrayList<>(10000);

    /**
     * svgTextEnabled, selectableText and realText are derived from the text mode in
     * resolvePageList and decide whether glyphs become shapes, live text or pixels in the
     * background image.
     */
    protected boolean flag, svgTextEnabled, selectableText, realText;

    /**
     * Makes fillBox render a background image and finishPage write it, even in SVG text modes.
     */
    private boolean forceImageOutput;

    /**
     * Set through setPageFlags; when true the page content goes into the background image and the
     * SVG paths for text, paths and images are skipped.
     */
    protected boolean forceRaster;

    protected final Map<String, String> stringMap = new HashMap<>();
    protected final Map<String, Rectangle> rectangleMap = new HashMap<>();
    protected final Map<String, Integer> integerMap = new HashMap<>();

    final private StringBuilder pageContent = new StringBuilder();

    protected final StringBuilder bufferW = new StringBuilder(10000);
    protected final StringBuilder bufferT = new StringBuilder(10000);
    protected final StringBuilder bufferY = new StringBuilder(10000);

    protected final Map<String, Integer> orderedMap = new LinkedHashMap<>();

    /**
     * Annotation JSON strings keyed by output page index, obtained from the shared conversion
     * resources, so every page writer adds to the same map.
     */
    private final Map<Integer, Set<String>> annotationsByPage;

    // ids of glyph paths already written out as definitions
    private final Set<String> emittedPathIds = new HashSet<>();

    /**
     * Collects font data, text runs and used families for the page and writes the font files in
     * finishPage.
     */
    protected FontManager fontManager;

    /**
     * Counter of SVG text elements written
     */
    protected int svgTextCount = 1;

    /**
     * Counters used to write out correct names for components
     */
    private int shadeCount;
    /**
     * Names images that arrive without a name as XFA_IM0, XFA_IM1 and so on.
     */
    private int xfaImageCount;
    /**
     * Numbers image files for this page; it is incremented before use, so the first file is img/1.
     */
    private int imageCount;

    /**
     * Rotation of this page in degrees; the code branches on 90, 180 and 270 and treats anything
     * else as unrotated.
     */
    private final int pageRotation;
    /**
     * Crop box of this page in PDF units; used for visibility tests and for the flip in
     * toDeviceCoords.
     */
    protected final Rectangle2D pageBounds;
    /**
     * Output size in pixels, with width and height already swapped for 90 and 270 degree pages.
     */
    protected final int pageHeightPx;
    protected final int pageWidthPx;

    /**
     * Rectangles recorded by the public drawShape for shapes that overlap text; clipCount indexes
     * the last one added.
     */
    protected final IntArrayStore clipRects;

    /**
     * Collects text runs into blocks; flushText2 drains the finished ones.
     */
    private final TextBlockQueue textBlockBuffer;
    private final ConversionResources fontResources;

    /**
     * Starts at -1 so that after the first clip rectangle is added it equals that rectangle's
     * index, 0.
     */
    protected int clipCount = -1;

    protected boolean useTextLayer;
    protected boolean forceTextLayer;

    /**
     * Final so subclasses cannot change flag handling; it only delegates.
     */
    @Override
    public final void setFlag(final int flagA, final int flagB) {
        super.setFlag(flagA, flagB);
    }

    private PageData pageData;

    protected CustomIO outputIO;

    private PageRanges pageRanges;
    private boolean useRealPageNumbers;

    protected int outputMode;

    private ConversionOptions.TextMode textMode;

    protected float scale2;
    private String scaleSpec;

    protected boolean embedImagesAsBase64, compressSVG;

    private boolean convertSpacesToNbsp, convertExternalFiles;

    protected String formTag;

    private boolean keepGlyphsSeparate, separateToWords, generateThumbnails;

    protected boolean disableLinkGeneration;

    private boolean useLegacyImageType;

    private boolean compressImages;

    protected boolean inlineCss;

    protected boolean keepWhitespace;

    protected boolean useAbsolutePaths;

    private String firstPageName;

    private IDRViewerOptions.ViewerUI viewerUi;

    protected String contentPrefix;

    private float imageScale;

    protected boolean applyBranding;

    protected boolean disableOutboundLinks;

    private Integer[] pageNumbers;

    protected String fileName = "";
    protected String documentTitle = "";

    private Document outlineDocument;

    private DocumentInfo documentInfo;

    private PdfDictionary languageInfo;

    private PageLabels pageLabels;

    protected SvgClassRegistry graphicsState;

    protected TextStyleRegistry styleWriter;

    private int imageDrawCount;
    private boolean redecodeLocked;
    private boolean aborted;

    private ShapeRenderer primaryRenderer;
    private ShapeRenderer secondaryRenderer;

    /**
     * Constructor for writing graphics objects out.
     *
     * @param renderType         The render type.
     * @param outputDir          The directory to which all drawings will be
     *                           written, needs to exist.
     * @param startOperator      The operator id to start from (starts at
     *                           currentPage)
     * @param pageCount          The number of pages in this PDF.
     * @param pageData           The page data.
     * @param conversionOptions  The conversion options.
     * @param outputOptions      The output mode options.
     * @param resourceStore      The resource store.
     */
    protected AbstractPageWriter(final int renderType, final String outputDir, final int startOperator, final int pageCount, final PageData pageData,
                                 final ConversionOptions conversionOptions, final OutputModeOptions outputOptions, final ResourceStore resourceStore) {
        // Starts in render mode 4; finishPage and the image paths below compare renderMode with 4,
        // 5 and 7 to choose file names and output forms.
        renderMode = 4;
        this.outputDir = outputDir;
        this.pageCount = pageCount;
        lastPage = this.pageCount;
        this.pageData = pageData;
        fontResources = pageData.getResources();
        operatorCount = startOperator;
        // operatorCount holds the PDF page number passed in; currentPage starts equal to it and
        // resolvePageList remaps it to the output index for logical ranges.
        currentPage = operatorCount;
        gState = resourceStore;

        fillEnabled = false;

        final ConversionOptions convOptions = conversionOptions;

        final PageRanges logicalPageRange = convOptions.getLogicalPageRange();

        final OutputModeOptions modeOptions = outputOptions;

        // A logical range takes priority and makes output pages count from 1 over the selected
        // pages; otherwise real PDF page numbers are kept.
        if (logicalPageRange != null) {
            useRealPageNumbers = false;
            pageRanges = logicalPageRange;
        } else {
            useRealPageNumbers = true;
            pageRanges = convOptions.getRealPageRange();
        }
        if (pageRanges == null) { // No logical or real pageRange specified return all pages of file.
            // For a 12-page PDF this builds the range "1 - 12".
            pageRanges = new PageRanges("1 - " + this.pageCount);
        }

        outputMode = modeOptions.getOutputMode();

        textMode = convOptions.getTextMode();

        // Encodes the scaling mode as a string that computeScale parses, for example "fitwidth800"
        // or "800x600"; an unhandled mode leaves scaleSpec null, which gives the default scale.
        switch (convOptions.getScalingMode()) {
            case SCALE:
                scaleSpec = String.valueOf(convOptions.getScaling());
                break;
            case FITWIDTH:
                scaleSpec = "fitwidth" + convOptions.getScalingFitWidth();
                break;
            case FITHEIGHT:
                scaleSpec = "fitheight" + convOptions.getScalingFitHeight();
                break;
            case FITWIDTHHEIGHT:
                final int[] wh = convOptions.getScalingFitWidthHeight();
                scaleSpec = wh[0] + "x" + wh[1];
                break;
            default:
                break;
        }

        // Scale for this page; computeScale returns -1 when the spec does not parse.
        scale2 = computeScale(scaleSpec, operatorCount);

        embedImagesAsBase64 = convOptions.getEmbedImagesAsBase64Stream();
        convertSpacesToNbsp = convOptions.getConvertSpacesToNbsp();
        convertExternalFiles = convOptions.getConvertPDFExternalFileToOutputType();
        formTag = convOptions.getFormTag();
        keepGlyphsSeparate = convOptions.getKeepGlyfsSeparate();
        separateToWords = convOptions.getSeparateToWords();

        disableLinkGeneration = convOptions.getDisableLinkGeneration();
        useLegacyImageType = convOptions.getUseLegacyImageFileType();
        compressImages = convOptions.getCompressImages();
        compressSVG = convOptions.getCompressSVG();
        // Extra resolution factor for raster output, clamped so it is never below 1.
        imageScale = Math.max(1, convOptions.getImageScale());

        applyBranding = convOptions.getApplyBranding();
        disableOutboundLinks = convOptions.getDisableOutboundLinks();

        generateThumbnails = modeOptions.getOutputThumbnails();
        searchEnabled = modeOptions.getGenerateSearchFile();
        // Mode 0 reads ContentOptions and mode 12 reads IDRViewerOptions; the casts assume
        // modeOptions has the matching type for those modes.
        switch (outputMode) {
            case 0:
                final ContentOptions contentOptions = (ContentOptions) modeOptions;
                inlineCss = contentOptions.getInlineCss();
                firstPageName = contentOptions.getFirstPageName();
                contentPrefix = contentOptions.getContentPrefix();
                break;
            case 12:
                viewerUi = ((IDRViewerOptions) modeOptions).getViewerUI();
                // The Complete viewer layout always produces the search file, even when it was not
                // requested.
                searchEnabled |= viewerUi == IDRViewerOptions.ViewerUI.Complete;
                break;
            default:
                break;
        }
        final ConversionOptions.Font[] includedFonts = convOptions.getIncludedFonts();
        final String fontsToRasterizeInTextMode = convOptions.getFontsToRasterizeInTextMode();
        boolean preserveExtractionValues = convOptions.getPreserveExtractionValues();
        fontManager = new FontManager(operatorCount, includedFonts, preserveExtractionValues, fontsToRasterizeInTextMode, fontResources);

        // Must run before fileBaseName and pageScales, because it can shrink pageCount and remap
        // currentPage for logical ranges.
        resolvePageList();
        fileBaseName = currentPage == 1 && firstPageName != null ? firstPageName : String.valueOf(currentPage);

        // One scale per output page, each computed from the crop box and rotation of the PDF page
        // it shows, so pages of different sizes can each fit a target width.
        pageScales = new float[this.pageCount];

        for (int i = 1; i <= this.pageCount; i++) {
            pageScales[i - 1] = computeScale(scaleSpec, pdfPage(i));
        }

        float cx = pageData.getCropBoxX(operatorCount);
        float cy = pageData.getCropBoxY(operatorCount);
        float cw = pageData.getCropBoxWidth(operatorCount);
        float ch = pageData.getCropBoxHeight(operatorCount);

        pageRotation = pageData.getRotation(operatorCount);

        pageBounds = new Rectangle2D.Double(cx, cy, cw, ch);

        // Example: a 612 x 792 crop box at scale 1.5277778 gives 935 x 1210 pixels, or 1210 x 935
        // when the page is rotated 90 or 270 degrees.
        if (pageRotation == 90 || pageRotation == 270) {
            pageWidthPx = (int) (ch * scale2);
            pageHeightPx = (int) (cw * scale2);
        } else {
            pageHeightPx = (int) (ch * scale2);
            pageWidthPx = (int) (cw * scale2);
        }

        textRects = new IntArrayStore(100);
        clipRects = new IntArrayStore(100);
        textBlockBuffer = new TextBlockQueue(convertSpacesToNbsp, separateToWords, keepGlyphsSeparate);

        // The second argument tells the SVG content whether this is the last output page.
        svgWriter = new SvgContent(currentPage, currentPage == this.pageCount);
        // The style registry is told whether the document has only one page.
        styleWriter = new TextStyleRegistry(this.pageCount == 1);

        // search.json is built as one JSON array of strings across all page writers: the first
        // page opens it with '[', later pages add ',', and finishPage closes each string and, on
        // the last page, the array.
        if (searchEnabled) {
            searchText = new StringBuilder();
            if (currentPage == firstPage) {
                searchText.append('[');
            } else {
                searchText.append(',');
            }
            searchText.append('\"');
        }

        // Shared across all page writers through the conversion resources, so the last page can
        // write the annotations of every page.
        annotationsByPage = fontResources.getAnnotationsByPage();
        // Output mode 13 produces form output: pages are appended to form.html and no annotation
        // file is written.
        isFormOutput = outputOptions.getOutputMode() == 13;
    }

    /**
     * Expands pageRanges into pageNumbers by calling next until it returns -1 or passes the PDF's
     * page count. For range 3-5 of a 10-page PDF the list is [3, 4, 5]; with real numbers
     * firstPage is 3 and lastPage 5, while a logical range sets pageCount to 3, firstPage to 1,
     * lastPage to 3 and maps PDF page 4 to currentPage 2. It also derives the three text flags
     * from the text mode.
     */
    private void resolvePageList() {
        final ArrayList<Integer> list = new ArrayList<>();
        int pageNo = pageRanges.next(0);
        while (pageNo != -1) {
            list.add(pageNo);
            pageNo = pageRanges.next(pageNo);
            if (pageNo > pageCount) {
                break;
            }
        }
        pageNumbers = list.toArray(new Integer[0]);
        // Assumes the range yields at least one page; an empty list would fail here.
        firstPage = pageNumbers[0];
        lastPage = pageNumbers[pageNumbers.length - 1];

        if (!useRealPageNumbers) {
            pageCount = pageNumbers.length;
            firstPage = 1;
            lastPage = pageCount;
            currentPage = findPageIndex(operatorCount);
        }

        if (experimentalTextMode) {
            textMode = ConversionOptions.TextMode.SVG_REALTEXT;
        }

        // Each text mode sets three independent flags: SVG text or image background, selectable or
        // not, and real text or glyph shapes.
        switch (textMode) {
            case SVG_REALTEXT:
                svgTextEnabled = true;
                selectableText = true;
                realText = true;
                break;
            case SVG_SHAPETEXT_SELECTABLE:
                svgTextEnabled = true;
                selectableText = true;
                realText = false;
                break;
            case SVG_SHAPETEXT_NONSELECTABLE:
                svgTextEnabled = true;
                selectableText = false;
                realText = false;
                break;
            case IMAGE_REALTEXT:
                svgTextEnabled = false;
                selectableText = true;
                realText = true;
                break;
            case IMAGE_SHAPETEXT_SELECTABLE:
                svgTextEnabled = false;
                selectableText = true;
                realText = false;
                break;
            case IMAGE_SHAPETEXT_NONSELECTABLE:
                svgTextEnabled = false;
                selectableText = false;
                realText = false;
                break;
            default:
                break;
        }

        // The Complete viewer layout needs thumbnails, so outside output mode 0 they are turned on
        // regardless of the option.
        if (outputMode != 0 && viewerUi == IDRViewerOptions.ViewerUI.Complete) {
            generateThumbnails = true;
        }
    }

    /**
     * Turns a scaling spec into a factor for the given PDF page, using the crop box with width and
     * height swapped on 90 and 270 degree pages. "800x600" on a 612 x 792 page gives
     * min(800.99/612, 600.99/792), about 0.759; "fitwidth800" gives 800.99/612, about 1.309;
     * "none" gives 1; a plain number is multiplied by 1.5277778, so "1.5" gives about 2.292; null
     * gives 1.5277778. A parse failure is logged and returns -1.
     */
    private float computeScale(final String scalingValue, final int pageNumber) {
        try {

            float width, height;
            width = pageData.getCropBoxWidth(pageNumber);
            height = pageData.getCropBoxHeight(pageNumber);
            int rotation = pageData.getRotation(pageNumber);
            if (rotation == 90 || rotation == 270) {
                final float t = width;
                width = height;
                height = t;
            }

            final float scale;
            if (scalingValue != null) {
                // The "x" form is tested first; neither "fitwidth" nor "fitheight" contains an x,
                // so the tests cannot overlap.
                if (scalingValue.contains("x")) {
                    final String[] wh = scalingValue.split("x");
                    final float targetW = Integer.parseInt(wh[0]);
                    final float targetH = Integer.parseInt(wh[1]);
                    final float scaleW = (targetW + 0.99f) / width;
                    final float scaleH = (targetH + 0.99f) / height;
                    // Takes the smaller of the two scales so the page fits inside both target
                    // dimensions.
                    scale = scaleW > scaleH ? scaleH : scaleW;

                } else if (scalingValue.contains("fitwidth")) {
                    // The digits follow the eight-character "fitwidth" prefix; fitheight below
                    // skips nine characters for the same reason.
                    final int targetW = Integer.parseInt(scalingValue.substring(8));
                    scale = (targetW + 0.99f) / width;

                } else if (scalingValue.contains("fitheight")) {
                    final int targetH = Integer.parseInt(scalingValue.substring(9));
                    scale = (targetH + 0.99f) / height;

                } else if ("none".equals(scalingValue)) {
                    scale = 1;

                } else {
                    scale = 1.5277778f * Float.parseFloat(scalingValue);
                }
            } else {
                scale = 1.5277778f;
            }

            return scale;

        } catch (final NumberFormatException e) {
            LogWriter.writeLog("Exception in handling scaling value " + e);
            return -1;
        }
    }

    public final Object getIO() {
        return outputIO;
    }

    @Override
    public final boolean hasFlag(final int flag) {
        // Answers the output-specific flag ids from this writer's own settings and passes every
        // other id to the base renderer.
        switch (flag) {
            case 45:
                return selectableText;
            case 46:
                return realText;
            case 56:
                return keepWhitespace;
            case 58:
                return embedImagesAsBase64;

            case 38:
                return convertExternalFiles;
            case 64:
                return disableOutboundLinks;
            case 32:
                return forceTextLayer;
            default:
                return super.hasFlag(flag);
        }
    }

    @Override
    public final void fillBox(final int width, final int height, final Color col) {

        fillColor = col;

        if (outputIO == null) {
            outputIO = new DefaultIO(false, useLegacyImageType);
        }
        // Compression is forced on unless images are pre-clipped.
        outputIO.setCompressImages(compressImages || !preClipImages);

        // ensure we have an image for this page - saves having to check on every get
        if (!svgTextEnabled || forceImageOutput || forceRaster) {
            secondaryRenderer = createRenderer(operatorCount, gState);
            backgroundImage = renderPageImage(operatorCount, secondaryRenderer, pageData, scale2 * imageScale);
        }

        if (generateThumbnails) {
            primaryRenderer = createRenderer(operatorCount, gState);
            final float thumbScale = computeThumbnailScale(operatorCount, pageData);
            turnImage = renderPageImage(operatorCount, primaryRenderer, pageData, thumbScale);
        }
    }

    /**
     * Receives memory objects passed back from io
     */
    @Override
    synchronized public void setParameter(int valueType, final Object value) {
        // Synchronized because the IO layer can call back with content. Value type 0 adds a line
        // to the page content, 14 adds a line of definitions (glyph paths arrive this way from
        // drawFontGlyphs), 10 passes font bytes to the font manager, and 19 finishes the page.
        switch (valueType) {
            case 0:
                pageContent.append(value).append('\n');
                break;
            case 5:
                bufferT.append(value);
                break;
            case 6:
                // Marks the open struct element as having content so case 42 closes it instead of
                // removing it.
                hasStructText = true;
                structLines.add(value.toString());
                break;
            case 10:
                Object[] objects = (Object[]) value;
                PdfFont font = (PdfFont) objects[0];
                byte[] data = (byte[]) objects[1];
                String fontID = (String) objects[2];
                fontManager.addFontData(font, data, fontID);
                break;
            case 14:
                contentBuffer.append(value).append('\n');
                break;
            case 19:
                finishPage();
                break;
            case 29:
                outlineDocument = (Document) value;
                break;
            case 30:
                documentInfo = (DocumentInfo) value;
                break;
            case 32:
                forceTextLayer = (Boolean) value;
                break;
            case 33:
                pageLabels = (PageLabels) value;
                break;
            case 34:
                fileName = value.toString();
                break;
            case 35:
                documentTitle = value.toString();
                break;
            case 37:
                languageInfo = (PdfDictionary) value;
                break;
            case 40:
                // Opening a struct element: pending text is flushed first so it lands before the
                // new div, and the flag is reset to track whether this element gets text.
                hasStructText = false;
                structType = value.toString();
                flushText2(true);
                structLines.add("<div data-struct=\"" + structType + "\">");
                break;
            case 42:
                flushText2(true);
                final String endType = value.toString();
                // An element that got no text and ends with the type that opened it is dropped by
                // removing its opening div, which is assumed to be the last struct line; otherwise
                // the div is closed.
                if (hasStructText || !structType.equals(endType)) {
                    structLines.add("</div>");
                } else {
                    structLines.remove(structLines.size() - 1);
                }
                structType = "";
                break;
            default:
                super.setParameter(valueType, value);
        }
    }

    /**
     * Writes everything for the page in order: flush pending text, close the search string,
     * background image, thumbnail, annotations, fonts, then closePage followed by the page file.
     * When the page was aborted, most of these are skipped and the IO is asked to cancel what was
     * written under the page's base name.
     */
    synchronized private void finishPage() {

        flushText2(true);

        // In redecode testing, every page that is not locked is cancelled.
        if (testRedecodes && !redecodeLocked) {
            aborted = true;
        }

        if (!aborted && searchEnabled) {
            searchText.append('"');
            if (currentPage == lastPage) {
                searchText.append(']');
            }
            // Appends to search.json for every page after the first, so the first page starts the
            // file fresh.
            outputIO.writePlainTextAppendedFile(outputDir, "search.json", searchText, currentPage != firstPage);
        }

        // Without base64 embedding, the background goes to <base>/<page> unless only forceRaster
        // is set; forceRaster also writes it as <base>/img/1, matching the numbering of the first
        // image file.
        if (!embedImagesAsBase64 && (!svgTextEnabled || forceImageOutput || forceRaster)) {
            if (!forceRaster || forceImageOutput) {
                outputIO.writeImage(outputDir, fileBaseName + '/' + currentPage, backgroundImage, ImageType.BACKGROUND);
            }
            if (forceRaster) {
                outputIO.writeImage(outputDir, fileBaseName + "/img/" + 1, backgroundImage, ImageType.SVG_ALPHA_NOT_REQUIRED);
            }
        }

        if (turnImage != null) {
            writeImage(outputDir, operatorCount, pageData, turnImage, currentPage);
        }

        // With the display class present, each page in render mode 5 writes its own annotation
        // file; otherwise one combined file is written when the last page finishes, which relies
        // on every earlier page having added to the shared map.
        if (!isFormOutput && (eposDisplayPresent ? renderMode == 5 : currentPage == lastPage)) {
            final StringBuilder annotationData = new StringBuilder();
            if (eposDisplayPresent) {
                annotationData.append("{\"annotations\":[").append(String.join(",", annotationsByPage.getOrDefault(findPageIndex(currentPage), new LinkedHashSet<>()))).append("]}");
            } else {
                annotationData.append("{\"pages\":[");
                // Builds {"pages":[{"page":N,"annotations":[...]},...]} from every output page in
                // the map; annotation strings are inserted as they are, assuming each is already
                // JSON.
                annotationData.append(annotationsByPage.entrySet().stream()
                        .map(entry -> "{\"page\":" + entry.getKey()
                                + ',' + "\"annotations\":["
                                + String.join(",\n", entry.getValue()) + "]}")
                        .collect(Collectors.joining(",")));
                annotationData.append("]}");
            }
            final String name = eposDisplayPresent ? ("/annotations/" + currentPage + ".json") : "/annotations.json";
            outputIO.writePlainTextFile(outputDir, name, annotationData);
        }

        if (!aborted && outputIO != null) {
            fontManager.writeFonts(outputDir, outputIO);
            closePage();

            // write out the data
            if (renderMode == 4 && outputMode == 13) {
                outputIO.writePlainTextAppendedFile(outputDir, "form.html", pageContent, currentPage != firstPage);
            } else if (renderMode == 5 && compressSVG) {
                final String gzName = fileBaseName + ".svgz";
                outputIO.writeGZIPCompressedFile(outputDir, gzName, pageContent);
            } else if (renderMode != 7) {
                final String fileName = fileBaseName + (renderMode == 4 ? ".html" : ".svg");
                outputIO.writePlainTextFile(outputDir, fileName, pageContent);
            }
        }

        if (aborted) {
            outputIO.cancelPage(outputDir + fileBaseName);
        }
    }

    /**
     * Hook for subclasses to finish the page content before finishPage writes it out.
     */
    protected abstract void closePage();

    /**
     * Writes the thumbnail. In output mode 11 the image, rendered at half size, is scaled so its
     * longer side is 200 pixels and is written to thumbnails/<page>, while the full image goes to
     * turnImages/<page>. For a 612 x 792 page, tw is 306 and th is 396, so the thumbnail is 153 x
     * 200. In other modes the image was already rendered at thumbnail scale and is written
     * unchanged.
     */
    private void writeImage(final String outputDir, final int operatorCount, final PageData pageData, final BufferedImage image, final int currentPage) {

        String name = "thumbnails/" + currentPage;
        if (outputMode == 11) {
            int tw = (int) (pageData.getCropBoxWidthInt(operatorCount) * 0.5f);
            int th = (int) (pageData.getCropBoxHeightInt(operatorCount) * 0.5f);

            final float F = computeThumbnailScale(operatorCount, pageData);
            int targetWidth, targetHeight;

            if (tw > th) {
                targetWidth = 200;
                targetHeight = (int) (th * F);
            } else {
                targetHeight = 200;
                targetWidth = (int) (tw * F);
            }

            if (pageData.getRotation(operatorCount) == 90 || pageData.getRotation(operatorCount) == 270) {
                int tmp = targetWidth;
                targetWidth = targetHeight;
                targetHeight = tmp;
            }

            // A dimension that rounds to zero is raised to 1, because getScaledInstance needs a
            // positive size.
            final Image scaledImage = image.getScaledInstance((targetWidth == 0) ? 1 : targetWidth, (targetHeight == 0) ? 1 : targetHeight, Image.SCALE_SMOOTH);
            final BufferedImage scaledBufImage;
            scaledBufImage = new BufferedImage(scaledImage.getWidth(null), scaledImage.getHeight(null), BufferedImage.TYPE_INT_RGB);
            final Graphics2D g = scaledBufImage.createGraphics();
            g.drawImage(scaledImage, 0, 0, null);

            outputIO.writeImage(outputDir, name, scaledBufImage, ImageType.THUMBNAIL);

            name = "turnImages/" + currentPage;
            outputIO.writeImage(this.outputDir, name, image, ImageType.THUMBNAIL);
        } else {
            outputIO.writeImage(this.outputDir, name, image, ImageType.THUMBNAIL);
        }
    }

    /**
     * Where we hold the last full page image for thumbnails
     */
    private BufferedImage turnImage;
    protected BufferedImage backgroundImage;

    @Override
    public final int drawImage2(final int currentCommand, final BufferedImage image, final GraphicsState gs,
                                final boolean alreadyCached, final String name, final int previousCommand) {
        if (aborted) {
            return -1;
        }
        flushText2(true);

        if (primaryRenderer != null) {
            primaryRenderer.drawImage2(currentCommand, image, gs, alreadyCached, name, previousCommand);
        }
        if (secondaryRenderer != null && previousCommand != -3) {
            secondaryRenderer.drawImage2(currentCommand, image, gs, alreadyCached, name, previousCommand);
        }

        if (!svgTextEnabled || forceRaster) {
            return -1;
        }

        if (previousCommand == -3) {
            return -1;
        }

        String imageName = name;
        if (imageName == null) {
            imageName = "XFA_IM" + xfaImageCount;
            xfaImageCount++;
        }

        final Area currentClip = gs.getClippingShape();

        // A clip with zero width or height hides the image completely, so nothing is written.
        if (currentClip != null && (currentClip.getBounds2D().getWidth() == 0 || currentClip.getBounds2D().getHeight() == 0)) {
            return -1;
        }

        // draw image
        final float[] ar = SvgValues.getImageBounds(gs.CTM);
        final float rectX = ar[0], rectY = ar[1], rectWidth = ar[2], rectHeight = ar[3];

        final Rectangle2D rect2D = new Rectangle2D.Double(rectX, rectY, rectWidth, rectHeight);

        final double[] coords = new double[]{rectX, rectY};
        toDeviceCoords(coords);
        // After toDeviceCoords the y value is the bottom edge measured from the top; subtracting
        // the height gives the top edge.
        coords[1] -= rectHeight;

        coords[0] *= scale2;
        coords[1] *= scale2;

        float rWidth = rectWidth * scale2;
        float rHeight = rectHeight * scale2;

        // Both edges are rounded and the size is taken as their difference, so images that share
        // an edge get the same pixel boundary. For x 10.3 and width 20.4, x1 is 10, x2 is 31 and
        // the width is 21.
        int x1 = (int) (coords[0] + 0.5f);
        int y1 = (int) (coords[1] + 0.5f);
        int x2 = (int) (coords[0] + rWidth + 0.5f);
        int y2 = (int) (coords[1] + rHeight + 0.5f);

        int localWidth = x2 - x1;
        int localHeight = y2 - y1;

        if (localWidth == 0 || localHeight == 0) {
            return -1;
        }

        if (pageBounds.intersects(rect2D)) {

            // limit how many per page
            imageDrawCount++;
            // Images and rasterised shapes share this counter. Past 200 on one page the page is
            // aborted, unless redecode testing or forceRaster is active; later drawing calls then
            // return at once and finishPage cancels the page.
            if (!testRedecodes && !forceRaster && imageDrawCount > 200) {
                aborted = true;
                return -1;
            }

            // swap values if we have a rotation to deal with
            if (pageRotation == 90 || pageRotation == 270) {
                final int w = localWidth;
                localWidth = localHeight;
                localHeight = w;
                final float rW = rWidth;
                rWidth = rHeight;
                rHeight = rW;
            }

            x2 = x1;
            y2 = y1;
            // Maps the unrotated box onto the rotated page. For 180 degrees on a 935-pixel-wide
            // page, x1 100 with width 50 becomes 935 - 100 - 50 = 785.
            switch (pageRotation) {
                case 90:
                    x2 = pageWidthPx - y1 - localWidth;
                    y2 = x1;
                    break;
                case 180:
                    x2 = pageWidthPx - x1 - localWidth;
                    y2 = pageHeightPx - y1 - localHeight;
                    break;
                case 270:
                    x2 = y1;
                    y2 = pageHeightPx - x1 - localHeight;
                    break;
                case 0:
                default:
                    break;
            }

            // Returns null when there is nothing to draw, in which case no file is written and the
            // image counter is not advanced.
            final ImageHolder imageHolder = ImageClipper.createImage(scale2, pageRotation, image, imageName, gs, localWidth, localHeight, localWidth / rWidth, localHeight / rHeight, imageScale, preClipImages);
            if (imageHolder != null) {
                imageCount++;

                final int[] rectsUsed = new int[]{x2, y2, localWidth, localHeight};

                // generate path
                final BufferedImage imageR = imageHolder.getImage();

                final ImageType type;
                // Opaque images are written with a type that needs no alpha channel.
                type = !imageHolder.isOpaque() ? ImageType.SVG_ALPHA_REQUIRED : ImageType.SVG_ALPHA_NOT_REQUIRED;
                final ImageFileType ft = outputIO.getImageTypeUsed(type);

                final String filename;
                if (embedImagesAsBase64) {
                    filename = outputIO.createBase64ImageStream(imageR, ft);
                } else {
                    outputIO.writeImage(outputDir, fileBaseName + "/img/" + imageCount, imageR, type);
                    // In render mode 4 without absolute paths the link is relative as img/N,
                    // otherwise it is <base>/img/N; both use the extension the IO chose for that
                    // type.
                    filename = renderMode == 4 && !useAbsolutePaths ?
                            "img/" + imageCount + ft.getFileExtension() :
                            fileBaseName + "/img/" + imageCount + ft.getFileExtension();
                }

                final float alpha = gs.getAlpha(2);
                String alphaText = "";
                // An opacity attribute is only added when the fill alpha is not 1.
                if (alpha != 1) {
                    alphaText = "opacity=\"" + alpha + "\" ";
                }
                final int mixType = gs.getBlendMode();
                String blendMode = "";
                // Any blend mode other than 1111314299 adds a CSS mix-blend-mode style, named
                // through SvgValues.
                if (mixType != 1111314299) {
                    blendMode = "style=\"mix-blend-mode: " + SvgValues.blendModeName(mixType) + ";\" ";
                }

                // With pre-clipping the image carries no clip path reference.
                final String clipPath = preClipImages ? null : svgWriter.getClipPath();

                svgWriter.addImage("preserveAspectRatio=\"none\" x=\"" + rectsUsed[0] + "\" y=\"" + rectsUsed[1] + "\" width=\"" + rectsUsed[2] +
                        "\" height=\"" + rectsUsed[3] + "\" " + alphaText + blendMode + "xlink:href=\"" + filename + "\"/>", clipPath, blendMode);
            }
        }
        return -1;
    }

    @Override
    public final void clipShape(final GraphicsState gs, final Shape shape, final boolean evenOdd) {

        if (primaryRenderer != null) {
            primaryRenderer.clipShape(gs, shape, evenOdd);
        }

        if (secondaryRenderer != null) {
            secondaryRenderer.clipShape(gs, shape, evenOdd);
        }

        final Area currentClip = gs.getClippingShape();
        if (currentClip != null) {
            final PathRenderer pr = new PathRenderer(110, scale2, currentClip,
                    gs, pageBounds, pageRotation, operatorCount, graphicsState, 1);
            final String path = pr.toSvgElement();
            svgWriter.setClip(path);
        } else {
            svgWriter.setClip(null);
        }
    }

    protected final SvgContent svgWriter;

    private final boolean isFormOutput;

    @Override
    public final void drawFontGlyphs(float[][] textCTM, int charGID, StreamReader glyphData, Object fontObj, int glyphRenderMode,
                                     GraphicsState gs, double[] wh, String cid, PdfFont currentFontData, float hScaling) {

        if (aborted) {
            return;
        }

        // A glyph with neither glyph data nor a font object is ignored, except a space, which
        // still reaches the text queue for spacing.
        if (glyphData == null && fontObj == null && !" ".equals(cid)) {
            return;
        }

        // Check for HHEA hack
        final boolean isHHEA = currentFontData.getFontType() == 1228944679;
        // Don't draw zero width characters - except a HHEA hack
        if (!isHHEA && "\t".equals(cid)) {
            // A tab is skipped unless its glyph has a shape of positive width; fonts of type
            // 1228944679 bypass this check.
            boolean doSkip = true;
            final Area shape;
            if (glyphData != null && (shape = glyphData.getShape()) != null && shape.getBounds().width > 0) {
                doSkip = false;
            }
            if (doSkip) {
                return;
            }
        }

        // In SVG text mode a font of that type aborts the whole page, unless redecode testing or
        // forceRaster is active.
        if (!testRedecodes && svgTextEnabled && !forceRaster && isHHEA) {
            aborted = true;
            return;
        }

        if (primaryRenderer != null) {
            primaryRenderer.drawFontGlyphs(textCTM, charGID, glyphData, fontObj, glyphRenderMode, gs, wh, cid, currentFontData, hScaling);
        }

        // With real text the background renderer only gets glyphs of render type 7 here, since
        // live text shows the rest; glyphs treated as images reach it further down.
        if (secondaryRenderer != null && (!realText || gs.getTextRenderType() == 7)) {
            secondaryRenderer.drawFontGlyphs(textCTM, charGID, glyphData, fontObj, glyphRenderMode, gs, wh, cid, currentFontData, hScaling);
        }

        // Render type 7 produces no text or glyph output.
        if (gs.getTextRenderType() == 7) {
            return;
        }

        // -100 is a sentinel for an unknown advance and is replaced by the font's width for -1.
        if (hScaling == -100.0f) {
            hScaling = currentFontData.getWidth(-1);
        }


        // work out space to next char on as flag for spacing
        final GlyphMetrics mhm = new GlyphMetrics(textCTM, hScaling);

        // A glyph outside the page or clip flushes the pending text so visible runs on either side
        // do not merge, and then nothing is written for it.
        if (mhm.isOutside(pageBounds, gs.getClippingShape())) {
            flushText2(true);
            return;
        }

        // get width in font
        GlyphMetrics spaceWidthMarker = null;
        final FontDescriptor descriptor = currentFontData.getFontDescriptor();
        if (descriptor != null && glyphData != null) {
            // Widths come from a bundled table indexed by glyph id minus 1 and are divided by the
            // descriptor size; when there is no table or the index is out of range, no space-width
            // marker is set.
            final Integer[] widths = loadCharWidths(descriptor);

            final int i = glyphData.getID() - 1;
            if (widths != null && i >= 0 && i < widths.length) {
                final float a = widths[i];
                final float W = a / descriptor.getSize();
                spaceWidthMarker = new GlyphMetrics(textCTM, W);
            }
        }

        // track rect as clips later
        if (textCTM[2][0] > 0 && textCTM[2][1] > 0 &&
                (textCTM[0][0] > 0 && textCTM[0][1] == 0 && textCTM[1][0] == 0 && textCTM[1][1] > 0
                        ||
                        textCTM[1][0] < 0 && textCTM[0][0] == 0 && textCTM[1][1] == 0 && textCTM[0][1] > 0)) {
            // Only glyphs at positive positions that are upright, or turned a quarter turn with a
            // positive direction, are recorded as text rectangles for the clip tracking in the
            // public drawShape.
            final float[] rect = mhm.getBounds();
            textRects.add(new int[]{(int) rect[0], (int) rect[1], (int) rect[2], (int) rect[3]});
        }

        final int textRenderingMode = gs.getTextRenderType();

        final boolean hasFill;
        // Text render types 2 and 3 with a pattern or shading fill cannot be expressed as a plain
        // colour, so the glyph is drawn as a raster shape and its text is still queued.
        hasFill = (textRenderingMode == 2 || textRenderingMode == 3) && (gs.nonstrokeColorSpace.getColor().isPattern() || gs.nonstrokeColorSpace.getColor().isShading());

        // Example of the size test: |charGID| 1500 at scale 1.5277778 gives about 2292, which is
        // above the default 2000, so the glyph is rasterised.
        final boolean isImage = fontManager.isRasterized(currentFontData) ||
                Math.abs(charGID) * scale2 > fontRasterizeTolerance ||
                hScaling == -1 ||
                isHHEA ||
                !currentFontData.isVectorFont() ||
                hasFill ||
                !currentFontData.getGlyphData().hasOutlines();

        if (isImage || textComparisonEnabled || !realText && svgTextEnabled && !forceRaster) {

            if (svgTextEnabled && !forceRaster) {

                if (glyphData != null && glyphData.getShape() != null && !glyphData.getShape().isEmpty() && glyphData.getID() != -1) {

                    if (!gs.nonstrokeColorSpace.getColor().isPattern() && !gs.nonstrokeColorSpace.getColor().isShading()) {

                        // add def and reference to shape
                        final HashMap fontIds = ((SharedResources) fontResources.getSharedResources()).getFontIds();
                        // Font indexes come from a map in the shared resources and are assigned in
                        // order of first use, so the same font keeps the same index on every page.
                        final int fontID = (Integer) fontIds.computeIfAbsent(String.valueOf(currentFontData.getFontID()), key -> fontIds.size());

                        // The id is "f", the font index in base 36, "_", then the glyph id in base
                        // 36; font 11 and glyph 100 give "fb_2s".
                        final String glyphRef = "f" + Integer.toString(fontID, 36) + '_' +
                                Integer.toString(glyphData.getID(), 36);

                        gs.setLastTextRenderType(gs.getTextRenderType());

                        // write out reference
                        svgWriter.addGlyph(glyphRef, computeTransform(textCTM, true, renderMode == 5), gs, scale2);

                        // Each glyph path is written once per writer as a definition through value
                        // type 14; later uses only add a reference to it.
                        if (!emittedPathIds.contains(glyphRef)) {
                            final Area shape = (Area) glyphData.getShape().clone();
                            if (currentFontData.fontMatrix[2] != 0) {
                                // A non-zero third font matrix entry is applied as a horizontal
                                // skew in glyph units, scaled by 1000.
                                shape.transform(new AffineTransform(1, 0, (float) (1000 * currentFontData.fontMatrix[2]), 1, 0, 0));
                            }

                            float pathScale = scale2;
                            if (glyphData.isScaled()) {
                                // Scaled glyph data is stored 100 times larger, so the path scale
                                // is reduced to match.
                                pathScale = pathScale / 100f;
                            }
                            final PathRenderer pr = new PathRenderer(21610, pathScale, shape, gs, pageBounds, pageRotation, operatorCount, graphicsState, 0);

                            if (!pr.isNotFillable()) {
                                final float fontDividor = (float) (1.0 / currentFontData.fontMatrix[0]);
                                setParameter(14, "<path " + pr.toSvgElement());
                                setParameter(14, "id=\"" + glyphRef + '"');
                                // 1/fontDividor equals fontMatrix[0], so a matrix of 0.001 gives
                                // scale(0.001,-0.001), which also flips the glyph for y-down SVG.
                                setParameter(14, "transform=\"scale(" + (1 / fontDividor) + ',' + (-1 / fontDividor) + ")\"/>\n");
                            }

                            emittedPathIds.add(glyphRef);
                        }
                    } else {
                        // pattern or shading fill so draw glyph as shape
                        gs.setLastTextRenderType(gs.getTextRenderType());

                        float scale = (float) currentFontData.fontMatrix[0];
                        if (glyphData.isScaled()) {
                            scale = scale / 100f;
                        }

                        // The glyph is placed at the text origin and scaled uniformly by the
                        // vertical text scale; the line width is scaled the same way for the call
                        // and then restored.
                        final float glyphScale = scale * textCTM[1][1];

                        final Shape rawShape = (Shape) glyphData.getShape().clone();
                        final AffineTransform glyphAf = new AffineTransform();
                        glyphAf.translate(textCTM[2][0], textCTM[2][1]);
                        glyphAf.scale(glyphScale, glyphScale);
                        final Shape transformedShape = glyphAf.createTransformedShape(rawShape);

                        final float lineWidth = gs.getLineWidth();
                        gs.setLineWidth(lineWidth * glyphScale);
                        drawShape(transformedShape, gs);
                        gs.setLineWidth(lineWidth);
                    }
                }
            }

            if (secondaryRenderer != null && realText) {
                secondaryRenderer.drawFontGlyphs(textCTM, charGID, glyphData, fontObj, glyphRenderMode, gs, wh, cid, currentFontData, hScaling);
            }
        }

        // Live text is queued unless the glyph was rasterised, except for pattern or shading
        // fills, whose glyph became a shape above.
        if (selectableText && (!isImage || hasFill)) {

            final String textOnly = fontManager.getText(cid, currentFontData, glyphData, realText, hScaling);
            if (textOnly.isEmpty()) {
                return;
            }

            // apply scaling and convert for export
            BasicStroke stroke = null;
            if (textRenderingMode == 1 || textRenderingMode == 3) {
                final BasicStroke defaultStrole = (BasicStroke) gs.getStroke();
                // For the stroking render types the stroke width is converted into text space
                // through the font matrix.
                stroke = new BasicStroke(defaultStrole.getLineWidth() * (float) currentFontData.fontMatrix[0],
                        defaultStrole.getEndCap(), defaultStrole.getLineJoin(),
                        defaultStrole.getMiterLimit(), defaultStrole.getDashArray(), defaultStrole.getDashPhase());
            }

            final int fill, stroked;
            // Colours are packed as ARGB with the alpha in the top byte: red at alpha 0.5 gives
            // 0x7FFF0000. 0xFFFFFF has a zero top byte, which writeOutTextBlock2 reads as no
            // stroke.
            if (hasFill) {
                fill = 0;
            } else if (textRenderingMode == 2 || textRenderingMode == 3) {
                final int alphaFill = ((int) (255 * gs.getAlpha(2)));
                fill = (0xFFFFFF & gs.nonstrokeColorSpace.getColor().getRGB()) | (alphaFill << 24);
            } else {
                fill = 0xFFFFFF;
            }

            if (textRenderingMode == 1 || textRenderingMode == 3) {
                final int alphaStroke = ((int) (255 * gs.getAlpha(1)));
                stroked = (0xFFFFFF & gs.strokeColorSpace.getColor().getRGB()) | (alphaStroke << 24);
            } else {
                stroked = 0xFFFFFF;
            }

            final float boldLine = currentFontData.getBoldLineWidth();

            if (renderMode == 7) {
                // Render mode 7 turns off bold on the font object itself, so later uses of this
                // font see it off too.
                currentFontData.allowBold = false;
            }

            final TextStyle font = FontManager.getFontStyle(currentFontData);

            int charId = glyphData == null ? -1 : glyphData.getID();
            TextRun textRun = new TextRun(textOnly, cid, textDisplayMode, textRenderingMode,
                    fill, stroked, font, mhm, spaceWidthMarker, boldLine, stroke, charId,
                    svgWriter.getClipPath());

            // generate rendering as text for this chunk if space
            if (textBlockBuffer.addRun(textRun)) {
                // A true result from addRun means a block has completed; it is written without
                // forcing out the run still being built.
                flushText2(false);
            }

            // flush if Vertical Text
            if (currentFontData.isVertical()) {
                // Vertical text is written glyph by glyph and never joined into runs.
                flushText2(true);
            }
        }
    }

    /**
     * Loads the width table for a descriptor from a bundled resource of newline-separated integers
     * and caches it in a static map shared by all writers and threads. An empty or missing
     * resource returns null and is not cached, so the lookup is tried again on each call; read or
     * parse errors are logged.
     */
    private static Integer[] loadCharWidths(final FontDescriptor descriptor) {
        Integer[] widths = widthsCache.get(descriptor.getLookupKey());
        if (widths == null) {
            final String path = "/org/jpedal/res/" + descriptor.getFileName() + '/' + descriptor.getLookupKey() + ".widths";
            try {
                final String lines = org.jpedal.fonts.io.StreamReader.readString(AbstractPageWriter.class.getResourceAsStream(path));
                if (!lines.isEmpty()) {
                    widths = Arrays.stream(lines.split("\n")).map(Integer::parseInt).toArray(Integer[]::new);
                    widthsCache.put(descriptor.getLookupKey(), widths);
                }
            } catch (final Exception e) {
                LogWriter.writeLog(e);
            }
        }
        return widths;
    }

    private static final Map<String, Integer[]> widthsCache = new ConcurrentHashMap<>();

    /**
     * A blend mode other than the two listed sets a BlendComposite that carries the alpha;
     * otherwise a translucent SRC_OVER alpha composite is set only when the alpha is below 1. The
     * colorSpace parameter receives the blend mode.
     */
    private static void applyAlpha(final float blend, final int colorSpace, final Graphics2D g2) {

        if (colorSpace != 1111314299 && colorSpace != 1987215544) {
            g2.setComposite(new BlendComposite(colorSpace, blend));
        } else if (blend != 1.0f) { // just set alpha
            final int rule = AlphaComposite.SRC_OVER;
            final AlphaComposite ac = AlphaComposite.getInstance(rule, blend);
            g2.setComposite(ac);
        }
    }

    @Override
    public final void drawShape(final Shape shape, final GraphicsState gs, final int dX, final boolean isRegion) {

        float[] vx = {(float) shape.getBounds2D().getWidth(), 0f, 1f};
        float[] vy = {0f, (float) shape.getBounds2D().getHeight(), 1f};
        float[] vo = {(float) shape.getBounds2D().getX(), (float) shape.getBounds2D().getY(), 0f};

        // see if shape overlaps any current text rects
        int ox = (int) vo[0];
        int oy = (int) vo[1];
        int sx = (int) vx[0];
        if (sx == 0) {
            sx = (int) vx[1];
        }
        int sy = (int) vy[1];
        if (sy == 0) {
            sy = (int) vy[0];
        }

        if (sy < 0) {
            oy += sy;
        }
        if (sx < 0) {
            ox += sx;
            sx = ox - sx;
        }

        boolean saveShape = false;
        // With no text rectangles tracked, every shape counts as overlapping.
        if (textRects == null) {
            saveShape = true;
        } else {
            final int[][] rects = textRects.get();
            final int count = rects.length;
            for (int ii = 0; ii < count; ii++) {
                if (rects[ii] == null) {
                    continue;
                }
                final int x2 = rects[ii][0];
                final int y2 = rects[ii][1];
                final int w2 = rects[ii][2];
                final int h2 = rects[ii][3];

                // Two ranges overlap when either start lies inside the other range; both axes must
                // overlap.
                saveShape = SvgValues.isBetween(ox, x2, x2 + w2) || SvgValues.isBetween(x2, ox, ox + sx);
                if (saveShape) {
                    saveShape = SvgValues.isBetween(oy, y2, y2 + h2) || SvgValues.isBetween(y2, oy, oy + sy);
                    if (saveShape) {
                        // if any rect matches, break out
                        ii = count;
                    }
                }
            }
        }

        if (saveShape) {

            final Area currentClip = gs.getClippingShape();

            boolean isClipShape = true;

            if (currentClip != null && !OutputHelper.isInsideClip(shape, currentClip)) {
                isClipShape = false;
            }

            if (isClipShape && OutputHelper.isLargeEnough(shape)) {

                final boolean isValidClip = isRegion || ((dX == 9 ||
                        dX == 6 ||
                        dX == 7) &&
                        (gs.CTM[0][1] == 0 && gs.CTM[1][0] == 0));

                if (isValidClip) {

                    int x1 = shape.getBounds().x;
                    int y1 = shape.getBounds().y;
                    int x2 = x1 + shape.getBounds().width;
                    int y2 = y1 + shape.getBounds().height;

                    if (currentClip != null) {
                        final int x1b = currentClip.getBounds().x;
                        final int y1b = currentClip.getBounds().y;
                        final int x2b = x1b + currentClip.getBounds().width;
                        final int y2b = y1b + currentClip.getBounds().height;
                        // Cuts the shape's bounds to the clip bounds.
                        if (x1b > x1) {
                            x1 = x1b;
                        }
                        if (y1b > y1) {
                            y1 = y1b;
                        }
                        if (x2b < x2) {
                            x2 = x2b;
                        }
                        if (y2b < y2) {
                            y2 = y2b;
                        }
                    }

                    final int w = x2 - x1;
                    final int h = y2 - y1;

                    // reverse offset so in correct place
                    if (!isRegion) {
                        // A negative scale in the CTM means the bounds extend the other way from
                        // the origin, so the corner is moved back by the size.
                        if (gs.CTM[0][0] < 0) {
                            x1 -= w;
                        }
                        if (gs.CTM[1][1] < 0) {
                            y1 -= h;
                        }
                    }

                    final float[][] rawClip;
                    if (gs.transformMatrix != null) {
                        final float[][] offsetClip = new float[][]{{w, 0, 0}, {0, h, 0}, {x1, y1, 1}};

                        // The offset is taken relative to the CTM translation before the transform
                        // matrix is applied.
                        offsetClip[2][0] = x1 - gs.CTM[2][0];
                        offsetClip[2][1] = y1 - gs.CTM[2][1];

                        rawClip = Matrix.multiply(offsetClip, gs.transformMatrix);
                    } else if (isRegion) {
                        rawClip = new float[][]{{w, 0, 0}, {0, h, 0}, {x1, y1, 1}};
                    } else {
                        final float[][] newClip = {{w, 0, 0}, {0, h, 0}, {x1 - gs.CTM[2][0], y1 - gs.CTM[2][1], 1}};
                        rawClip = Matrix.multiply(newClip, gs.CTM);
                    }

                    // convert bounds
                    final float x = rawClip[2][0];
                    final float y = rawClip[2][1];
                    final int width = (int) rawClip[0][0];
                    final int height = (int) rawClip[1][1];

                    clipRects.add(new int[]{(int) x, (int) y, width, height});
                    clipCount++;
                }
            }
        }
    }

    /**
     * draw path to page
     */
    @Override
    public final void drawPath(final PathObject pathObject, final GraphicsState gs, final int drawType) {

        if (aborted) {
            return;
        }

        final Shape shape = pathObject.getShape();

        if (primaryRenderer != null) {
            primaryRenderer.drawPath(pathObject, gs, drawType);
        }

        if (secondaryRenderer != null) {
            secondaryRenderer.drawPath(pathObject, gs, drawType);
        }

        flushText2(true);

        if (!forceRaster && svgTextEnabled) {

            final Rectangle bounds = shape.getBounds();
            final Area currentClip = gs.getClippingShape();
            final Rectangle clipBounds = currentClip != null ? currentClip.getBounds() : null;

            final int x1 = bounds.x;
            final int y1 = bounds.y;
            final int x2 = bounds.width + x1;
            final int y2 = bounds.height + y1;

            // ignore if off page or outside clip
            final boolean isVisible;
            // Only bounding boxes are tested, so a path counts as visible when its box touches the
            // visible area at all.
            if (pageBounds != null && (x2 < pageBounds.getX() || x1 > pageBounds.getWidth() + pageBounds.getX()
                    || y2 < pageBounds.getY() || y1 > pageBounds.getHeight() + pageBounds.getY())) {
                isVisible = false;
            } else if (clipBounds != null) {
                isVisible = x2 >= clipBounds.x && x1 <= clipBounds.width + clipBounds.x
                        && y2 >= clipBounds.y && y1 <= clipBounds.height + clipBounds.y;
            } else {
                isVisible = true;
            }

            if (isVisible) {
                final int fillType = gs.getFillType();

                // patterns and shadings are drawn as images
                if (fillType == 3 || fillType == 1) {
                    if (gs.strokeColorSpace.getColor().isPattern() || gs.strokeColorSpace.getColor().isShading()
                            || gs.strokeColorSpace.getID() == 1146450818) {
                        drawShape(shape, gs);
                        return;
                    }
                }

                if (fillType == 3 || fillType == 2) {
                    if (gs.nonstrokeColorSpace.getColor().isPattern() || gs.nonstrokeColorSpace.getColor().isShading()
                            || gs.nonstrokeColorSpace.getID() == 1146450818) {
                        drawShape(shape, gs);
                        return;
                    }
                }

                svgWriter.addPath(drawType, scale2, shape, gs, pageBounds, pageRotation, operatorCount, graphicsState);
            }
        }
    }

    /**
     * Rasterises a shape that SVG cannot express into a transparent image sized to its bounds plus
     * the line width, at scale2 times imageScale. It writes the image as shade/N and adds an SVG
     * image at the shape's pixel position. It counts towards the same 200-per-page cap as images.
     */
    private void drawShape(final Shape shape, final GraphicsState gs) {

        // allow for soft edge (ie 0.001 pdf block does not render black)
        final double width = shape.getBounds2D().getWidth() + gs.getLineWidth();
        final double height = shape.getBounds2D().getHeight() + gs.getLineWidth();

        // allow for soft edge moving origin out if needed
        final double x = shape.getBounds2D().getX() - gs.getLineWidth() / 2;
        final double y = shape.getBounds2D().getY() - gs.getLineWidth() / 2;

        //get area for x and y co-ordinates of the box
        final double[] xy = {x, y};
        toDeviceCoords(xy);

        // points are top left update y coords
        int ox = (int) (xy[0] * scale2);
        // Sizes are measured from the truncated origin and one pixel is added, so fractional edges
        // are not cut off.
        int w = (int) ((xy[0] + width - (int) xy[0]) * scale2 + 1);
        int oy = (int) ((xy[1] - height) * scale2); //-h as zero is top of page
        int h = (int) ((xy[1] + height - (int) xy[1]) * scale2 + 1);

        //ensure shape completely out of bounds is ignored
        if (w <= 0 || h <= 0) {
            return;
        }

        // get image and paint with shape
        BufferedImage image = new BufferedImage((int) (w * imageScale), (int) (h * imageScale), BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g2 = image.createGraphics();
        final AffineTransform shapesAf = new AffineTransform();

        // turn on quality hints
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);

        //reverse scaling in image so snaps to exact shape
        shapesAf.scale(imageScale, imageScale);

        //reverse scaling in image so snaps to exact shape
        shapesAf.scale(scale2, scale2);

        //reverse scaling in image so snaps to exact shape
        shapesAf.scale(1.0f, -1.0f);

        //reverse translation in image so snaps to exact shape
        shapesAf.translate(0, -height);

        //reverse translation in image so snaps to exact shape
        shapesAf.translate(-x, -y);

        g2.setTransform(shapesAf);

        final int fillType = gs.getFillType();

        // The crop box height is what is passed to the colour's setScaling along with the page
        // scale.
        final int pageNumber = pageData.getCropBoxHeightInt(operatorCount);

        if (fillType == 2 || fillType == 3) {
            //set opacity/transparency
            applyAlpha(gs.getAlpha(2), gs.getBlendMode(), g2);
            PdfColor color = gs.nonstrokeColorSpace.getColor();
            color.setScaling(pageNumber, scale2);
            g2.setPaint(color);

            g2.fill(shape);
        }

        // Fill type 3 also draws the outline with the fill paint before the stroke pass.
        if (fillType == 3) { //extra
            g2.draw(shape);
        }

        if (fillType == 1 || fillType == 3) {
            //set opacity/transparency
            applyAlpha(gs.getAlpha(1), gs.getBlendMode(), g2);

            PdfColor color = gs.strokeColorSpace.getColor();
            color.setScaling(pageNumber, scale2);
            g2.setPaint(color);
            g2.setStroke(gs.getStroke());

            g2.draw(shape);
        }

        //only add to image shape if visble
        final Rectangle shapePosition = new Rectangle(ox, oy, w, h);

        // The visibility test uses the unrotated scaled page at origin 0,0, before any rotation is
        // applied to the position.
        final Rectangle2D pageBounds = new Rectangle2D.Double(0, 0, this.pageBounds.getWidth() * scale2, this.pageBounds.getHeight() * scale2);

        if (pageBounds.intersects(shapePosition)) {

            // limit how many per page
            imageDrawCount++;
            if (!testRedecodes && !forceRaster && imageDrawCount > 200) {
                aborted = true;
                return;
            }

            shadeCount++;

            if (pageRotation == 90 || pageRotation == 270) {
                // For 90 and 270 degree pages the box is turned a quarter turn within the page and
                // the image is rotated to match.
                final int nx = (int) (pageBounds.getHeight() - oy - h);
                final int nh = w;
                w = h;
                h = nh;
                final int ny = ox;
                ox = nx;
                oy = ny;

                //rotate image
                image = OutputHelper.rotateImage(image, pageRotation);
            }

            final ImageFileType ft = outputIO.getImageTypeUsed(ImageType.SHADE);

            final String filename;
            if (embedImagesAsBase64) {
                filename = outputIO.createBase64ImageStream(image, ft);
            } else {
                outputIO.writeImage(outputDir, fileBaseName + "/shade/" + shadeCount, image, ImageType.SHADE);
                filename = renderMode == 4 && !useAbsolutePaths ?
                        "shade/" + shadeCount + ft.getFileExtension() :
                        fileBaseName + "/shade/" + shadeCount + ft.getFileExtension();
            }

            // generate path
            final String path = "x=\"" + ox + "\" y=\"" + oy + "\" width=\"" + w +
                    "\" height=\"" + h + "\" xlink:href=\"" + filename + "\"/>";

            svgWriter.addImage(path, null, null);
        }
    }

    /**
     * convert x,y from pdf into image coords as DrawFontGlyphs called before
     * we flush text blocks
     */
    private void toDeviceCoords(final double[] xy) {

        xy[0] -= pageBounds.getX();
        xy[1] = pageBounds.getHeight() - (xy[1] - pageBounds.getY());
    }

    /**
     * we call this at end of page and other times to break up text and ensure
     * correct Ordering
     */
    private void flushText2(final boolean isEndOfPage) {

        // if end of page we need to flush out all text sections

        if (isEndOfPage) {
            textBlockBuffer.flush();
        }

        // write out all free blocks
        while (textBlockBuffer.hasBlocks()) {
            final TextBlock block = textBlockBuffer.nextBlock();

            appendSearchText(block);
            writeText(block);
        }
    }

    private boolean searchEnabled;
    private StringBuilder searchText;

    /**
     * Removes quotes, backslashes and control characters so the text can sit inside a JSON string,
     * and adds a space unless the block ends in a space or hyphen, so hyphenated words stay
     * joined.
     */
    private void appendSearchText(final TextBlock block) {
        if (searchEnabled) {
            final String blockText = block.getText(false, false);
            searchText.append(blockText.replace("\"", "").replace("\\", "").replaceAll("[\0-\u001F]", ""))
                    .append((!blockText.endsWith(" ") && !blockText.endsWith("-")) ? " " : "");
        }
    }

    /**
     * Subclasses decide how a finished block is written, typically through writeOutTextBlock2.
     */
    protected abstract void writeText(TextBlock tb);

    /**
     * write out information stored in a text block
     */
    protected final void writeOutTextBlock2(final TextBlock tb) {

        if (tb == null) {
            throw new RuntimeException("writeOutTextBlock() called incorrectly.  Attempted to write out text with empty text block use flushText().");
        }

        final float size = tb.getBaseHeight();

        if (size < 1) {
            return;
        }

        final StringBuilder content = new StringBuilder();

        final float[][] trm = tb.getMatrix();
        final float[][] tfs = computeTransform(trm, false, true);

        // Plain x and y attributes are used when the block is upright and its x and y scales match
        // to two decimals relative to its size. For size 12, 12.0 and 12.004 both give 1.00, so no
        // matrix is needed.
        final boolean useX = tfs[0][0] > 0 && tfs[1][1] > 0 && tfs[0][1] == 0 && tfs[1][0] == 0
                && (int) ((tfs[0][0] / size) * 100 + 0.5f) / 100f == (int) ((tfs[1][1] / size) * 100 + 0.5f) / 100f;

        if (useX) {
            content.append("x=\"").append(SvgValues.formatCoordinate(tfs[2][0])).
                    append('"');

            content.append(" y=\"").append(SvgValues.formatCoordinate(tfs[2][1])).
                    append('"');
        } else {
            content.append("transform=\"matrix(").append(SvgValues.formatNumber((double) (tfs[0][0] / size))).append(',').
                    append(SvgValues.formatNumber((double) (tfs[0][1] / size))).
                    append(',').append(SvgValues.formatNumber((double) (tfs[1][0] / size))).append(',').
                    append(SvgValues.formatNumber((double) (tfs[1][1] / size))).
                    append(',').append(SvgValues.formatCoordinate(tfs[2][0])).
                    append(',').append(SvgValues.formatCoordinate(tfs[2][1])).
                    append(")\"");
        }

        // When hasNewLine is true the block is written right to left and no spacing attribute is
        // added.
        boolean rtl = tb.hasNewLine();
        if (!rtl) {
            // A non-zero indent becomes word-spacing in pixels, omitted when it formats as "0";
            // otherwise the spacing comes from the block's average spacing.
            if (tb.getIndent() != 0 && !Float.isNaN(tb.getIndent())) {
                String sp = SvgValues.formatNumber((double) (tb.getIndent() * scale2));
                if (!"0".equals(sp)) {
                    content.append(" word-spacing=\"").append(sp).append('"');
                }
            } else {
                content.append(SvgValues.formatSpacing(tb.getAverageSpacing(), scale2));
            }
        }

        final StringBuilder classContent = content.append(" class=\"");

        // Formatted with a US locale so the decimal point is always '.', which Float.parseFloat
        // below needs; "12.35" becomes style key 1235.
        final String fontSize = String.format(Locale.US, "%.02f", tb.getBaseHeight() * scale2);
        final TextStyle fontStyle = tb.getFontMetrics();
        final String style = fontStyle.getStyle();
        final String weight = fontStyle.getWeight();
        final String family = fontStyle.getFamily(tb, fontManager);
        fontManager.markUsed(family);

        final int fillColor;
        final int strokeColor;
        // Shape text uses 0xFFFFFF for both colours; its zero alpha means no stroke.
        if (realText) {
            fillColor = tb.getStyleIndex();
            strokeColor = tb.getStyleFlags();
        } else {
            fillColor = 0xFFFFFF;
            strokeColor = 0xFFFFFF;
        }

        final int[] rgba = SvgValues.argbComponents(strokeColor);
        String strokeText = null;
        String strokeWidth = null;
        // A stroke is written only with non-zero alpha and a width that does not format as "0":
        // rgba() when translucent, a hex colour when opaque.
        if (rgba[3] != 0) {
            final BasicStroke stroke = (BasicStroke) tb.getStroke();
            strokeWidth = SvgValues.formatCoordinate(stroke.getLineWidth() * tb.getBaseHeight() * scale2);
            if ("0".equals(strokeWidth)) {
                strokeWidth = null;
            } else if (rgba[3] < 255) {
                strokeText = "rgba(" + rgba[0] + ", " + rgba[1] + ", " + rgba[2] + ", "
                        + SvgValues.formatNumber((double) (rgba[3] / 255f)) + ')';
            } else {
                strokeText = SvgValues.toHexColor(strokeColor);
            }
        }

        classContent.append(styleWriter.getOrCreateId(family, weight, Math.round(Float.parseFloat(fontSize) * 100), strokeText, SvgValues.toHexColor(fillColor), style, strokeWidth, currentPage)).
                append('"');

        final String blockText = tb.getText(true, true);

        if (rtl) {
            // The text is reversed and anchored at its end so it reads right to left from the x
            // position.
            content.append(" direction=\"rtl\" unicode-bidi=\"bidi-override\" text-anchor=\"end\">").append(new StringBuilder(blockText).reverse()).append("</text>");

        } else {
            content.append('>').append(blockText).append("</text>");
        }

        svgWriter.addText(content.toString(), tb.getFontName(), useX);
        // Only render mode 5 counts text elements.
        if (renderMode == 5) {
            svgTextCount++;
        }
    }

    @Override
    public final void drawTextRun(final int textType, final String text, final int maxLength) {
        fontManager.addTextRun(textType, text, maxLength);
    }

    /**
     * Given a CTM and flags convert to equivalent SVG Matrix
     */
    protected final float[][] computeTransform(final float[][] CTM, final boolean embedInDef, final boolean isEPOS) {

        //get start x,y
        final double[] xy = {CTM[2][0], CTM[2][1]};
        toDeviceCoords(xy);

        double dx;
        double dy;

        final float[][] rotation;
        switch (pageRotation) {
            case 90:
                dx = pageBounds.getHeight() - xy[1];
                dy = xy[0];
                rotation = new float[][]{{0, -1, 0}, {1, 0, 0}, {0, 0, 1}};
                break;
            case 180:
                dx = pageBounds.getWidth() - xy[0];
                dy = pageBounds.getHeight() - xy[1];
                rotation = new float[][]{{-1, 0, 0}, {0, -1, 0}, {0, 0, 1}};
                break;
            case 270:
                dx = xy[1];
                dy = pageBounds.getWidth() - xy[0];
                rotation = new float[][]{{0, 1, 0}, {-1, 0, 0}, {0, 0, 1}};
                break;
            default:
                dx = xy[0];
                dy = xy[1];
                rotation = new float[][]{{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
                break;
        }

        // Applies the page rotation to the linear part; the translation row is replaced below.
        final float[][] CTM_DEF = Matrix.multiply(CTM, rotation);

        if (!embedInDef && !isEPOS) {
            //apply rotation and modify trm to work with
            final float[][] twist = {{CTM_DEF[0][0], -CTM_DEF[0][1], 0}, {-CTM_DEF[1][0], CTM_DEF[1][1], 0}, {0, 0, 1}};

            final float[][] firstShift = Matrix.multiply(new float[][]{{1, 0, 0}, {0, 1, 0}, {0, -0.2f, 1}}, twist);
            final double ndx = dx - firstShift[2][0];
            final double ndy = dy - firstShift[2][1];
            final float[][] secondShift = Matrix.multiply(new float[][]{{1, 0, 0}, {0, 1, 0}, {0, -0.25f, 1}}, twist);
            dx = ndx - secondShift[2][0];
            dy = ndy - secondShift[2][1];
        }

        double scaleX, scaleY;
        scaleX = dx * scale2;
        scaleY = dy * scale2;

        if (!embedInDef && !isEPOS) {
            scaleY = pageHeightPx - scaleY;
        }
        CTM_DEF[0][1] = -CTM_DEF[0][1];
        CTM_DEF[1][0] = -CTM_DEF[1][0];

        //avoid -0 in export
        final int count = CTM_DEF.length - 1;
        for (int j = 0; j < count; j++) {
            for (int k = 0; k < count; k++) {
                // The comparison is also true for +0.0, so setting 0 turns every zero into
                // positive zero and no "-0" appears in the output.
                if (CTM_DEF[j][k] == -0.0) {
                    CTM_DEF[j][k] = 0;
                }
            }
        }

        //write out co-ords
        CTM_DEF[2][0] = (float) scaleX;
        CTM_DEF[2][1] = (float) scaleY;

        return CTM_DEF;
    }

    @Override
    public final boolean hasPendingOutput() {
        // Always true, so the caller always treats this writer as holding output to write.
        return true;
    }

    public final float getScale() {
        return scale2;
    }

    private final float[] pageScales;

    /**
     * Pages are output page numbers; one outside 1..pageCount falls back to this page's scale.
     */
    public final float getPageScale(final int page) {
        return page > 0 && page <= pageCount ? pageScales[page - 1] : scale2;
    }

    public final int getPageRotation(final int page) {
        // Maps the output page to its PDF page; out-of-range pages give this page's rotation.
        return page > 0 && page <= pageCount ? pageData.getRotation(pdfPage(page)) : pageRotation;
    }

    public final Rectangle2D getPageBounds(final int page) {
        if (page <= 0 || page > pageCount) {
            return pageBounds;
        }
        final int p = pdfPage(page);
        // Builds a new crop box each call; out-of-range pages return this page's own bounds
        // object.
        return new Rectangle2D.Double(pageData.getCropBoxX(p), pageData.getCropBoxY(p), pageData.getCropBoxWidth(p), pageData.getCropBoxHeight(p));
    }

    /**
     * Writes the page information as plain JSON to properties.json.
     */
    protected final void writeProperties() {
        final StringBuilder propertiesFile = new StringBuilder();
        appendPageInfo(propertiesFile);
        outputIO.writePlainTextFile(outputDir, "/properties.json", propertiesFile);
    }

    /**
     * Writes the same JSON assigned to "<name>.config" as a script, to config.js.
     */
    protected final void writeConfig(final String name) {
        final StringBuilder config = new StringBuilder();
        config.append(name).append(".config = ");
        appendPageInfo(config);
        config.append(';');
        outputIO.writePlainTextFile(outputDir, "/config.js", config);
    }

    /**
     * Appends one JSON object: page count, document info fields under lower-cased names, file
     * name, each output page's pixel size, bookmarks, thumbnail extension, page file type, page
     * labels, and an isR2L flag when the language info names R2L. A 612 x 792 page rotated 90
     * degrees at scale 1.5277778 gives bounds [1210,935].
     */
    private void appendPageInfo(final StringBuilder config) {
        config.append('{');

        config.append("\"pagecount\":").append(pageCount);

        if (documentInfo != null) {
            final String[] data = documentInfo.getFieldValues();
            final String[] names = DocumentInfo.getFieldNames();
            for (int i = 0; i < names.length; i++) {
                config.append(",\"").append(names[i].toLowerCase()).append("\":\"").append(OutputHelper.escape(data[i])).append('"');
            }
        }

        config.append(",\"fileName\":\"").append(OutputHelper.escape(fileName)).append('"');

        // pages
        config.append(",\"bounds\":");
        config.append('[');
        // A local flag that marks whether a bounds entry has been written yet; it hides the
        // firstPage field.
        boolean firstPage = false;
        for (int i = 1; i <= pageCount; i++) {
            if (firstPage) {
                config.append(',');
            } else {
                firstPage = true;
            }
            final int p = pdfPage(i);
            final int rotation = pageData.getRotation(p);
            config.append('[');
            config.append((int) (pageScales[i - 1] * ((rotation == 0 || rotation == 180) ? pageData.getCropBoxWidth(p) : pageData.getCropBoxHeight(p))));
            config.append(',');
            config.append((int) (pageScales[i - 1] * ((rotation == 0 || rotation == 180) ? pageData.getCropBoxHeight(p) : pageData.getCropBoxWidth(p))));
            config.append(']');
        }
        config.append(']');

        config.append(",\"bookmarks\":");
        if (OutputHelper.hasBookmarks(outlineDocument)) {
            OutputHelper.appendBookmarks(config, outlineDocument, this);
        } else {
            config.append("[]");
        }

        // The extension's leading dot is dropped, and the value is empty when thumbnails are off.
        config.append(",\"thumbnailType\":\"").append(generateThumbnails ? outputIO.getImageTypeUsed(ImageType.THUMBNAIL).getFileExtension().substring(1) : "").append('"');

        final String pageType = renderMode == 4 ? "html" : compressSVG ? "svgz" : "svg";
        config.append(",\"pageType\":\"").append(pageType).append('"');

        // page labels
        config.append(",\"pageLabels\":");
        if (pageLabels != null && !pageLabels.isEmpty()) {
            config.append('[');
            // Labels are listed per output page, looked up by the PDF page each one shows.
            config.append('"').append(OutputHelper.escape(String.valueOf(pageLabels.get(pdfPage(1))))).append('"');
            for (int i = 2; i <= pageCount; i++) {
                config.append(",\"").append(OutputHelper.escape(String.valueOf(pageLabels.get(pdfPage(i))))).append('"');
            }
            config.append(']');
        } else {
            config.append("[]");
        }

        // if right to left
        if (languageInfo != null && "R2L".equals(languageInfo.getName(2105242757))) {
            config.append(",\"isR2L\":true");
        }
        config.append('}');
    }

    /**
     * The PDF page shown as output page i (they differ for logical page ranges).
     */
    private int pdfPage(final int i) {
        // Example: with pageNumbers [3, 4, 5] from a logical range, output page 2 shows PDF page
        // 4.
        return useRealPageNumbers ? i : pageNumbers[i - 1];
    }

    /**
     * The output page of PDF page p, or -1 when it is not converted (logical page ranges).
     */
    int findPageIndex(final int p) {
        if (useRealPageNumbers) {
            return p;
        }
        // Linear scan of the selected pages; it is only reached for logical ranges.
        for (int i = 0; i < pageCount; i++) {
            if (pageNumbers[i] == p) {
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * Writes config.js and then the viewer files for the chosen layout: an index.html and the
     * scripts that layout uses. The annotations script, the main script and the stylesheet are
     * written for every layout.
     */
    protected final void writeViewerFiles() {

        writeConfig("IDRViewer");

        final IDRViewerOptions.ViewerUI ui = viewerUi;

        switch (ui) {
            case Complete:
                if (applyBranding) {
                    outputIO.writePlainTextFile(outputDir, "/index.html", new StringBuilder(org.jpedal.fonts.io.StreamReader.readString(getClass().getResourceAsStream("/idrviewer/examples/complete/index.html"))
                            .replace("/*~*/", "(function reticulateSplines() {\n            var el = document.createElement(\"div\");\n            el.innerHTML = atob(\"PGRpdiBzdHlsZT0icG9zaXRpb246Zml4ZWQ7cmlnaHQ6MzBweDtib3R0b206MTVweDtib3JkZXItcmFkaXVz\" +\n              \"OjVweDtib3gtc2hhZG93OiAxcHggMXB4IDRweCByZ2JhKDEyMCwxMjAsMTIwLDAuNSk7bGluZS1oZWlnaHQ6MDtvdmVyZmxvdzpoaW\" +\n              \"RkZW47Ij48YSBocmVmPSJodHRwczovL3d3dy5pZHJzb2x1dGlvbnMuY29tL2J1aWxkdnUvIiByZWw9Im5vZm9sbG93IiB0YXJnZXQ9\" +\n              \"Il9ibGFuayI+PGltZyBhbHQ9IkNyZWF0ZWQgd2l0aCBCdWlsZFZ1IiBzdHlsZT0iYm9yZGVyOjA7IiBzcmM9ImRhdGE6aW1hZ2UvcG\" +\n              \"5nO2Jhc2U2NCxpVkJPUncwS0dnb0FBQUFOU1VoRVVnQUFBSllBQUFBdENBTUFBQUI3MG1KbUFBQUNQVkJNVkVYLy8vLysvdjBkSFJ2\" +\n              \"NysvdjgvUHlJaUlmYjI5di9iMG41d3k3MzkvZjR3aXY0d1NscWFtcng4ZkcwdExQNHZ5WGw1ZVhnNE9EQ3dzSjRlSGR1Ym0zVDA5UD\" +\n              \"R3Q2YzdmlQZTN0MnhzYkZnWUYvNHdpMzN2Qi9yNit1aG9hQ0VoSU9CZ1lCeGNYQlpXVmZvNk9oUlVWRkRRMElwS1NqajQrTm9hR2Ri\" +\n              \"VzFvbEpTUDN1Qlh6OC9QS3lzcGRYVjFKU1VjOFBEdjJ0USs2dXJxNHVMZGtaR1JVVkZQL2NFcjJ1aG42K3ZxcXFxcW1wcVpMUzBwQl\" +\n              \"FUODRPRGI1K2ZuMTlmWFgxOWZIeDhlK3ZyMmVucDZhbXBxWGw1ZU9qbzU4Zkh0MWRYVnpjM05XVmxaSFIwWGxueDM0dXh6Ky9mcnQ3\" +\n              \"ZTMrK2V2aTR1TFkyTmpRME5ERnhjV3VycTJVbEpSUFQwNGdJQi9uNStmT3pzN0J3Y0g4NTYraW9xS0tpb241MG12K256ejltVHMwTk\" +\n              \"RMNHdqSDR2aUhub3lIbm9CLzJ1aHZqblJqZ21CUCsvdnorOE16TXpNejk3Y1gvd0svODVxaWpvNk9Sa1pIL2JVcitxajMrcFQzOGp6\" +\n              \"VXRMU3p1cWgvMXNnais5K1RhMnRyLzI5TC8xc3ovekwvNzNJYUdob1g2Mm9INTBGMzV6RTcvYzA3K2wwSDV5RUQ5a1VEK2RrRC9zRH\" +\n              \"ozeER2OGtqbi93RGoxdVNULysvcisrdkgvOU9ycTZ1ci83T2YvNXQvKzg5Zjg2cjM4NDUveDBwai9wby80eTRML2tYVDUwV1AvZzJI\" +\n              \"NXlVVC9uMFQrYjBQL3REdit0emZ5cERMOGhUTDRzaTdycENJYkd4dnlyeGIvOXZQKzZ0ajk4dFAvMWNyNDU4bisyOFgrM2NQOTRxMy\" +\n              \"91cWYvdUtUKzE1di9ycGo3NEpYL25JTDlwNEQ1MVh6NjFXL3N3R3Y3cm1UK3RtUCtrMkg5cDFQbXFUdnpxQzZaVVdMMEFBQUdYVWxF\" +\n              \"UVZSWXcrMlloMTlTVVJUSHo3czg1WUdBVEJOSUJRRVZBeVFRVXlRMTl5cHpsWmxsYXBxMmQ3YjMzbnZ2dmZjZWYxdm52aWRGRmlPcl\" +\n              \"QzMCsrZnZvdS9kdzEvZWRjKzY5ZklCUmplcS9GQU0vcS9nNEVNRWYxbno0SjdFNnB3SXdJOGRpWWd3SU04eUtOdmJDemdYWTRSZThs\" +\n              \"YW53ZXpKeENvYmgvN0Vtck12Q1YzdFdLaTJEVkFVZW9DcjNSM0Q2Sm83cndMNGp4bHBxelRMWFZuNDNmK1BDVU11d05OUzdGWDVITT\" +\n              \"lZTU15RzhPamlPMnpSU2I3R2djSy9EMHNIS1U5U1pvUFNrQUJRN25RQ1Fwbld3WVBGWXFEdWJVM0piRUVPT2RRbEFBeXVCU3ExU1ZH\" +\n              \"VExkRnJDK3VNNDE4TnhXNmVHdGs5aFl2ZVd6Y2w3UU9Lck5hUjZDbVcyaGFETjlhV0Q0cWJiS3ZlaVBRbVdXYXRzMHhGWGJpc0Nsd2\" +\n              \"JhZlpiY1NXM2Q2ZTNLREUzV3hKSndYRk8zY2FnTDN5WVlFeXRXUzdxRUwyZGs2MENIaTgvV1VxdFd6ZFlXbzIyQlpUVmVxd2owTGtB\" +\n              \"djVzaWJNdXdnbTlXY0pkRmlpQXNNREdncmdRMnpTMTV6bk5GbzdGbnlsZWdNWll3TlM1OHJkQ3kxQTB6TE1NWFovVkJRWXk1c2pMZG\" +\n              \"lTbWVZTnJ2OHVXcUFzaG9BeUhlcHFzczFTaXRVVk1UTDBIdWFWQUN6Tit4Q0p4RkxhcFJ5VzRKNzkxVC8va1ZZeG9SVkVwRHo1YlE0\" +\n              \"VEtmcWZDWDZ5enlqTkFkbXpRYUlNNlBOMU1WanJZTE9iWkxGWmNhNVVrSG1VVlBNNlpodk5tWFlkUmIxY0ZLcE5FRnEzTHFXdCs4UE\" +\n              \"RGemYvNGh5UmNkaXdHeFhNVTFPTUhnQnZMWWpUQU5NTDhOc0FuTVplakJnZ1JUUVZrTjdZUXVncW02cXdMNWFCTlltdnd4RWpweEdp\" +\n              \"QThBS214eUdSRXJJVUc2Y3hHYWh6NE9ES3paZitVcFFFeFlZSExKWEV1aDJrSTNmcnFoSE5RK1U1eVptZW5US3FFODNWQUJTb05Nby\" +\n              \"tWZDZ0K01ma3VGaGtwSGsxV1duRm5wQU9leUNDZndPYzZJVkVsSkNVbFNUTEEzOWYwRGZWY3U3emt6SlRvV3o2WFVLVEdmaFdvSnJt\" +\n              \"OVJnVHdmVkNWRnVCR296ZW9hdnZTbDQxZ0o5dEZKV0d3dnlvOXdKejRYc0JJVEU1T1NOcDJxcjYvdjc3OStlYytLZDRlQm50c1JzTD\" +\n              \"dmdVZHMk14T3RRMmpiQXNTaVZHTlFpUWQ2Ni92cSt6L3RXYkZ5em9jN2YrK3FSazNaeXcxaHpSMDdkdTZCTlgxOTlUZFdJRmJYam9l\" +\n              \"d2VNTmZ3NEpPQVl0U1RaNDNlY0thdnQ3ZWxTdm56T2xhdGVybDh1M3JnWW1LeGJBUjRqR3lucWlUUVN5a21qQmgzTGhidmIxWEw4N3\" +\n              \"AycmZxMmlXeE9HL0RuL0FXRTBPQzNlV01OT1hIVUdjaDFmanh0MjVjdmJpamE5KzFTM2xpc1hqN3ZVaFg5YlJBbmRzZE1IalF5S3kx\" +\n              \"NmVnOVpMQ3BBU1JWYmdVdTJWN25VdzVsZXBtdExoREkwVFJqblFGOWhjQlRVSTZQNU0yODRkQU9QN21NMGlFc1NvVWFYTk8xWTllcT\" +\n              \"NjdkZxRHp4UnB6cHgxajVvQ1ZrOVdwQ3lGTDhtQkRrQVZVR2FVV3NRbEtPbzBvSlNlWUhzMUJGU0hZYjlweE5aMnZLS1FLVUtGZVB6\" +\n              \"Mlk3ZnpNMnVPRmJiYUZZWXhCTGNOYmc0T0RldDd2MkJhbkVRYTd2c0xEUUVKZEUzbVFsMC9HbE04Z2tpaldSNkJFcm5hVGlJRFhKVm\" +\n              \"cxaHBSR1hNcjdVVEVnWm9HUUtRT25TK1djV2p5WFBHWWExaE9POUZZemhnVmNuNE1FdXBCS3dVSXVSS3h5V2pGNkpwQzRHTEJva0hE\" +\n              \"RHhDSTJlZHVncXpRK1BkWHluVVFnaUpueFA1eUo2dmg5K0w4N0x5K094cUI0alZ4Z3NlNHBGN1c2YkZRT1dqRTVpSWNSSkU5R2dRc3\" +\n              \"VIRVE2UHhXemxwSWcxZC9MZXpvN2duWE5zdzhiRlQ1NmRQdjNpN05uejU3ZFRmNFhCNHFXRjJMQ3dZVFh4MHJJR1g2UWxGeUlFY1Fw\" +\n              \"c3dTZ21KblIyclAzQmpqMTQrK2pSWSt2WEh3eUg1YTZjcmMwbWFSUkw4RU1Vckd5aXBxWGV6RUoxUVNTcytYQ0M2em5YY1NqeU1SSU\" +\n              \"9pNzZ4aDVCbWlxV0dJbWpzSnQ1UXJHUVFNUXlQaGFzejRDVnQ4ZnhRWDNLeElWUEFzdlB6eVF1SG4yMVRsNnlGYUlxVThpMkV6SVFV\" +\n              \"RzZtbXlVemFra094TEVKUHhESmo2ZXdtTXNFMnRlcXJnRmRqSVQrZHNpN01tVHNDckJveU1jMms2U1lCQjBBbDVsaVpLWVBZYWF4OH\" +\n              \"BBem5uVWxJYmE3Qkpac0JZQ0xkTlZvN0lXNTZ2dUpmaVYzVENvS3lwZ0hLcElIaFhQT1pFV0pWRTE3dWRseW9PSXV2MXpWU3JGcVN5\" +\n              \"bU1KV2dmb0xhbzJXVXJRQzRWV09RaEt0bFo1RldhREE2SXJ4bStudWxhRlFxOVlLQmhRYWpKWDZWbHFzSk5hVlZpa0tIaDVjTVVTUF\" +\n              \"ZaS0crQ0xkTTRnSUJUN1RTWjAzYTlqeFJKK0p2UkdaaUwvTUlINmpWakFzRlJNMEJMbGk5alFyekRNMTNhK2huUS9KR1ZGb21HTS8r\" +\n              \"WVBTU1BRdXJSL0VrdFpBQ3lNYWxTaitqMzZESlBYRlVmWVU0NDFBQUFBQUVsRlRrU3VRbUNDIiAvPjwvYT48L2Rpdj4=\");\n            document.body[atob(\"YXBwZW5kQ2hpbGQ=\")](el.firstChild);\n        })();")));
                } else {
                    outputIO.writeFileFromStream(outputDir, "/index.html", getClass().getResourceAsStream("/idrviewer/examples/complete/index.html"));
                }
                outputIO.writeFileFromStream(outputDir, "/assets/idrviewer.fullscreen.js", getClass().getResourceAsStream("/idrviewer/js/idrviewer.fullscreen.js"));
                outputIO.writeFileFromStream(outputDir, "/assets/idrviewer.querystring-navigation.js", getClass().getResourceAsStream("/idrviewer/js/idrviewer.querystring-navigation.js"));
                outputIO.writeFileFromStream(outputDir, "/assets/idrviewer.search.js", getClass().getResourceAsStream("/idrviewer/js/idrviewer.search.js"));
                break;
            case Clean:
                outputIO.writeFileFromStream(outputDir, "/index.html", getClass().getResourceAsStream("/idrviewer/examples/clean/index.html"));
                outputIO.writeFileFromStream(outputDir, "/assets/idrviewer.fullscreen.js", getClass().getResourceAsStream("/idrviewer/js/idrviewer.fullscreen.js"));
                outputIO.writeFileFromStream(outputDir, "/assets/idrviewer.querystring-navigation.js", getClass().getResourceAsStream("/idrviewer/js/idrviewer.querystring-navigation.js"));
                break;
            case Simple:
                outputIO.writeFileFromStream(outputDir, "/index.html", getClass().getResourceAsStream("/idrviewer/examples/simple/index.html"));
                outputIO.writeFileFromStream(outputDir, "/assets/idrviewer.querystring-navigation.js", getClass().getResourceAsStream("/idrviewer/js/idrviewer.querystring-navigation.js"));
                break;
            case SlideShow:
                outputIO.writeFileFromStream(outputDir, "/index.html", getClass().getResourceAsStream("/idrviewer/examples/slideshow/index.html"));
                outputIO.writeFileFromStream(outputDir, "/assets/idrviewer.fullscreen.js", getClass().getResourceAsStream("/idrviewer/js/idrviewer.fullscreen.js"));
                outputIO.writeFileFromStream(outputDir, "/assets/idrviewer.querystring-navigation.js", getClass().getResourceAsStream("/idrviewer/js/idrviewer.querystring-navigation.js"));
                break;
            default:
                break;
        }

        // optionally symlink the annotations script from the working directory instead of copying it
        if ("true".equalsIgnoreCase(System.getProperty("symlinkAnnotationsJs"))) {
            // Links to the script in the source tree under the working directory; nothing is done
            // when the link already exists, and file-system errors are only logged.
            final Path destination = Paths.get(outputDir + "/assets/idrviewer.annotations.js");
            final Path source = Paths.get(System.getProperty("user.dir") + "/idrviewer/src/main/resources/idrviewer/js/idrviewer.annotations.js");
            try {
                if (!Files.exists(destination)) {
                    Files.createDirectories(Paths.get(outputDir + "/assets/"));
                    Files.createSymbolicLink(destination, source);
                }
            } catch (final IOException | UnsupportedOperationException e) {
                LogWriter.writeLog(e);
            }
        } else {
            outputIO.writeFileFromStream(outputDir, "/assets/idrviewer.annotations.js", getClass().getResourceAsStream("/idrviewer/js/idrviewer.annotations.js"));
        }
        outputIO.writeFileFromStream(outputDir, "/assets/idrviewer.js", getClass().getResourceAsStream("/idrviewer/js/idrviewer.min.js"));

        outputIO.writeFileFromStream(outputDir, "/assets/idrviewer.css", getClass().getResourceAsStream("/idrviewer/css/idrviewer.css"));
    }

    /**
     * Creates a renderer that records drawing calls for later painting; flag 11 is set except on
     * OpenJDK 1.8.0, as read from the system properties.
     */
    private static ShapeRenderer createRenderer(final int operatorCount, ResourceStore resourceStore) {
        final int factor = 5000;
        final ShapeRenderer renderer = new ShapeRenderer(operatorCount, true, factor, resourceStore);
        if (!System.getProperty("java.vm.name").startsWith("OpenJDK") || !System.getProperty("java.version").startsWith("1.8.0")) {
            renderer.setFlag(11, 1);
        }
        return renderer;
    }

    /**
     * Paints the recorded page into a white RGB image the size of the crop box at the given scale,
     * with width and height swapped for 90 and 270 degrees. The page transform is applied first;
     * 180 degree pages get an extra translation by twice the media box origin, and 90 and 270
     * degree pages an extra offset built from the transform and the media box origin.
     */
    private static BufferedImage renderPageImage(final int operatorCount, final ShapeRenderer render, final PageData pageData, final float scale) {

        final AffineTransform af = PageTransforms.getPageTransform(scale, operatorCount, pageData);

        final int image_height = (int) (scale * pageData.getMediaBoxHeight(operatorCount));
        final int rotation = pageData.getRotation(operatorCount);
        final float pageWidth = scale * pageData.getCropBoxWidth(operatorCount);
        final float pageHeight = scale * pageData.getCropBoxHeight(operatorCount);
        final float x = scale * pageData.getMediaBoxX(operatorCount);
        final float y = scale * pageData.getMediaBoxY(operatorCount);

        final int w;
        final int h;
        boolean swapTransformHeightWidth = false;

        // swap h and w if needed
        if (rotation == 90 || rotation == 270) {
            h = (int) pageWidth;
            w = (int) pageHeight;
            swapTransformHeightWidth = true;

        } else { // otherwise leave the same but crop to page size
            w = (int) pageWidth;
            h = (int) pageHeight;
        }

        final BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g2 = (Graphics2D) image.getGraphics();

        g2.setColor(Color.white);
        g2.fillRect(0, 0, w, h);

        if (rotation == 180) { // allow for +ve difference when on 180
            g2.translate(x * 2, -(y * 2));
        }

        // The renderer is given the scaled crop box height plus the media box y, with the scale.
        render.setScale(pageHeight + y, scale * 1f);

        g2.setRenderingHints(RenderSettings.HINTS);
        g2.transform(af);

        if (swapTransformHeightWidth) {
            if (rotation == 90) {
                g2.translate(-((float) (af.getTranslateY() + x) / scale), -((float) (af.getTranslateX() + y) / scale));

            } else { // 270
                if (y < 0) {
                    g2.translate((-x), image_height - pageHeight + y);
                } else {
                    g2.translate((-x / scale), (image_height - pageHeight - y) / scale);
                }
            }
        }

        render.paint(g2);
        return image;
    }

    /**
     * Output mode 11 always uses half size. Other modes scale the longer crop box side to 200
     * pixels: a 612 x 792 page gives 200/792, about 0.253.
     */
    private float computeThumbnailScale(final int operatorCount, final PageData pageData) {
        float thumbScale = 0.5f;
        if (outputMode != 11) {
            final int tw = pageData.getCropBoxWidthInt(operatorCount);
            final int th = pageData.getCropBoxHeightInt(operatorCount);
            if (tw > th) {
                thumbScale = 200f / tw;
            } else {
                thumbScale = 200f / th;
            }
        }
        return thumbScale;
    }

    /**
     * Sets the IO used for every write; if it is not set before fillBox, a DefaultIO is created
     * there.
     */
    public final void setIO(final CustomIO io) {
        this.outputIO = io;
    }

    public final void addAnnotation(final String annotation, final int page) {
        // Keys by output page index and keeps insertion order; a set drops exact duplicates, and a
        // PDF page outside a logical range is stored under -1.
        annotationsByPage.computeIfAbsent(findPageIndex(page), p -> new LinkedHashSet<>()).add(annotation);
    }

    /**
     * forceRaster is read in fillBox and by every drawing call, so it must be set before fillBox;
     * redecodeLocked only matters under redecode testing in finishPage.
     */
    public final void setPageFlags(final boolean forceRaster, final boolean redecodeLocked) {
        this.forceRaster = forceRaster;
        this.redecodeLocked = redecodeLocked;
    }

    /**
     * True once the page was aborted by the image cap, a font of the HHEA type, or redecode
     * testing.
     */
    public final boolean isCancelled() {
        return aborted;
    }
}
